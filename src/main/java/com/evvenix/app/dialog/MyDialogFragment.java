/*
 * A configurable dialog. Callers store texts, visibility flags and listeners through the setters,
 * and onCreateView reads those fields once to inflate and fill the layout, hiding each title,
 * message or button whose text is null. All four buttons send their clicks to one shared listener
 * and then dismiss the dialog. The key and dismiss listeners are attached to the underlying Dialog
 * while the view is built. Settings live only in fields, so setters called after the view exists
 * change nothing on screen, and an instance the system rebuilds comes back blank, which
 * removeRestored deals with.
 */
package com.evvenix.app.dialog;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.R;

public class MyDialogFragment extends DialogFragment implements View.OnClickListener {
    private static final String TAG = "MyDialogFragment";
    private TextView mTitleTxt;
    private TextView mMsgTxt;
    private ProgressBar mProgressBar;
    private Button mConfirmBtn;
    private Button mCancelBtn;
    private String mTitleString;
    private String mMsgString;
    private String mConfirmString;
    private String mCancelString;
    private boolean mProgressbarShown;
    private boolean mConfirmBtnShown;
    private boolean mCancelBtnShown;
    private EditText mEditTxt;
    private boolean mEditTxtShown;
    private boolean mIsCancelable;
    private Button mFacebookBtn;
    private Button mTwitterBtn;
    private String mFacebookString;
    private String mTwitterString;

    private View.OnClickListener mOnClickListener;

    private DialogInterface.OnKeyListener mOnKeyListener;

    private DialogInterface.OnDismissListener mOnDismissListener;

    public static MyDialogFragment newInstance() {
        MyDialogFragment f = new MyDialogFragment();
        return f;
    }

    /**
     * Removes the dialog restored under the tag with a rebuilt activity. Its texts and listeners are
     * not restored, and the request a waiting dialog stood for ended with the old activity.
     */
    public static void removeRestored(FragmentManager fm, String tag) {
        // Looks the fragment up by tag and removes it if present. The commit schedules the removal
        // rather than running it at once.
        Fragment restored = fm.findFragmentByTag(tag);
        if (restored != null) {
            fm.beginTransaction().remove(restored).commit();
        }
    }

    public MyDialogFragment() {
        // The window's own title is removed, and the layout's dlg_title view shows the title
        // instead.
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        mIsCancelable = false;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.waiting_dialog_layout, container, false);
        
        mTitleTxt = (TextView) v.findViewById(R.id.dlg_title);
        mMsgTxt = (TextView) v.findViewById(R.id.dlg_msg);
        mProgressBar = (ProgressBar) v.findViewById(android.R.id.progress);
        mEditTxt=(EditText) v.findViewById(R.id.dlg_edit_text);

        mFacebookBtn = (Button)v.findViewById(R.id.buttonFB);
        mTwitterBtn = (Button)v.findViewById(R.id.buttonTW);
        mFacebookBtn.setOnClickListener(this);
        mTwitterBtn.setOnClickListener(this);

        mConfirmBtn = (Button) v.findViewById(android.R.id.button1);
        mCancelBtn = (Button) v.findViewById(android.R.id.button2);

        mConfirmBtn.setOnClickListener(this);
        mCancelBtn.setOnClickListener(this);

        // Only null hides a view here. An empty string keeps the view visible with no text, and
        // the same rule holds for the message and all four buttons below.
        if (mTitleString != null) {
            mTitleTxt.setText(mTitleString);
        } else {
            mTitleTxt.setVisibility(View.GONE);
        }
        if (mMsgString != null) {
            mMsgTxt.setText(mMsgString);
        } else {
            mMsgTxt.setVisibility(View.GONE);
        }

        if (mConfirmString != null) {
            mConfirmBtn.setText(mConfirmString);
        } else {
            mConfirmBtn.setVisibility(View.GONE);
        }

        if (mCancelString != null) {
            mCancelBtn.setText(mCancelString);
        } else {
            mCancelBtn.setVisibility(View.GONE);
        }

        // The progress bar and the edit field stay hidden unless the matching show method was
        // called before the view was built.
        if (mProgressbarShown) {
            mProgressBar.setVisibility(View.VISIBLE);
        } else {
            mProgressBar.setVisibility(View.GONE);
        }
        
        if(mEditTxtShown){
        	mEditTxt.setVisibility(View.VISIBLE);
        }else{
        	mEditTxt.setVisibility(View.GONE);
        }
        
        if (mFacebookString != null) {
            mFacebookBtn.setText(mFacebookString);
        } else {
            mFacebookBtn.setVisibility(View.GONE);
        }
        if (mTwitterString != null) {
            mTwitterBtn.setText(mTwitterString);
        } else {
            mTwitterBtn.setVisibility(View.GONE);
        }

        // getDialog() is expected to exist at this point, which holds when the fragment is shown
        // as a dialog, since the dialog is created before onCreateView runs.
        if(mOnKeyListener!=null){
        	getDialog().setOnKeyListener(mOnKeyListener);
        }
        
        if(mOnDismissListener!=null){
        	getDialog().setOnDismissListener(mOnDismissListener);
        	Log.e(TAG, "mOnDismissListener : "+mOnDismissListener+",getDialog : "+getDialog());
        }
        
        return v;
    }

    @Override
    public void onClick(View v) {
        // The listener receives the clicked button, so it must tell them apart by id (button1,
        // button2, buttonFB, buttonTW). dismiss runs after it on every click, so no button leaves
        // the dialog open.
        if (mOnClickListener != null) {
            mOnClickListener.onClick(v);
        }
        dismiss();
    }

    /**
     * Like every setter below, this only stores the value, so it must be called before the dialog
     * is shown to take effect.
     */
    public void setTitle(String title) {
        mTitleString = title;
    }

    public void setMessage(String msg) {
        mMsgString = msg;
    }

    public void showProgressBar(boolean show) {
        mProgressbarShown = show;
    }
    
    public void setConfirmBtnTxt(String confirmBtnTxt){
    	mConfirmString = confirmBtnTxt;
    }
    
    public void setCancelBtnTxt(String cancelBtnTxt){
    	mCancelString = cancelBtnTxt;
    }

    public void showConfirmBtn(boolean show) {
        mConfirmBtnShown = show;
    }

    public void showCancelBtn(boolean show) {
        mCancelBtnShown = show;
    }

    /**
     * One listener serves all four buttons.
     */
    public void setOnClickListener(View.OnClickListener l) {
        mOnClickListener = l;
    }
    
    public void setOnKeyListener(DialogInterface.OnKeyListener keyListener){
    	mOnKeyListener = keyListener;
    }
    public void setOnDismissListener(DialogInterface.OnDismissListener dismissListener){
    	mOnDismissListener = dismissListener;
    }
    
    public void showEditText(boolean show){
    	mEditTxtShown = show;
    }
    
    /**
     * Reads the live edit field, so it works only after onCreateView has run; before that mEditTxt
     * is still null.
     */
    public String getEditText(){
    	return mEditTxt.getText().toString();
    }

    public void setFacebookBtnTxt(String facebookBtnTxt){
        mFacebookString = facebookBtnTxt;
    }

    public void setTwitterBtnTxt(String twitterBtnTxt){
        mTwitterString = twitterBtnTxt;
    }


}
