/*
 * Shows and replaces the photo answer of one mission task, where the answer is a file path.
 * onCreateView decodes that file if it exists and otherwise shows a placeholder. Tapping the image
 * launches the camera, asking first when an answer already exists. A successful result previews
 * the new file, saves its path to the database and deletes the previous file on a background task,
 * then sets the path as the answer. mChanged is saved with mPhotoUri across recreation and decides
 * in confirmAnswer whether the host receives the new path or just finishes.
 */
package com.evvenix.app.fragment;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.app.MissionTaskItemActivity;
import com.evvenix.app.R;
import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.ExifUtil;
import com.evvenix.app.util.Utils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.assist.ImageScaleType;

import java.io.File;

public class PhotoTaskItemFragment extends BaseTaskItemFragment implements View.OnClickListener {

    private static final String TAG = "PhotoTaskItemFragment";
    private View mHeaderView;
    private ImageView mPhotoView;
    /**
     * Target file of the latest camera launch; it becomes the answer only after a successful
     * result.
     */
    private Uri mPhotoUri;
    DisplayImageOptions options;
    /**
     * Set to true only by a successful capture; confirmAnswer reads it.
     */
    private boolean mChanged;
    private static final String DLG_RETAKE_PHOTO_TAG = "dlg_retake_photo_tag";

    /**
     * Arguments go into a Bundle, so they are restored when the system recreates the fragment.
     */
    public static PhotoTaskItemFragment getInstance(String missionId, MissionQuestion mq) {
        PhotoTaskItemFragment fragment = new PhotoTaskItemFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MISSION_ID, missionId); 
        args.putParcelable(EXTRA_QUESTION_ITEM_DATA, mq);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        options = new DisplayImageOptions.Builder()
        .bitmapConfig(Bitmap.Config.RGB_565)
        .cacheInMemory(true)
        .cacheOnDisc(true)
        .imageScaleType(ImageScaleType.IN_SAMPLE_INT)
        .considerExifParams(true)
        .build();
        mChanged = false;
        // The camera may outlive this instance; the file it writes to comes back from saved state.
        if (savedInstanceState != null) {
            mPhotoUri = savedInstanceState.getParcelable("photo_uri");
            mChanged = savedInstanceState.getBoolean("photo_changed");
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // These keys must match the ones read in onCreate.
        outState.putParcelable("photo_uri", mPhotoUri);
        outState.putBoolean("photo_changed", mChanged);
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The root view is built once and reused; later calls only detach it from its old parent
        // below, since a view can have only one parent.
        if (mRootView==null) {
            mRootView = inflater.inflate(R.layout.task_item_fragment_photo, container, false);
            mHeaderView = mRootView.findViewById(R.id.header);
            setHeader();
            mPhotoView = (ImageView) mRootView.findViewById(R.id.take_photo);
            mPhotoView.setOnClickListener(this);
            String answer = mQuestionItem.getAnswer();
            // A null answer, an empty one, or a path to a missing file shows the placeholder; only
            // an existing file is decoded.
            if (answer!=null && !TextUtils.equals(answer, "")) {
                if (!(new File(answer)).exists()) {
                    mPhotoView.setBackgroundResource(R.drawable.mission_task_take_photo_holder);
                } else {
                    Log.i(TAG, "Uri.fromFile(new File(answer)).toString() = " + Uri.fromFile(new File(answer)).toString());
                    Log.i(TAG, "new File(answer).getAbsolutePath() = " + new File(answer).getAbsolutePath());
                    Bitmap bitmap = getCorrectBitmap(new File(answer).getAbsolutePath());
                    mPhotoView.setImageBitmap(bitmap);
                    mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
                    mPhotoView.setBackgroundColor(Color.WHITE);
                }
            } else {
                mPhotoView.setBackgroundResource(R.drawable.mission_task_take_photo_holder);
            }
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent!=null) parent.removeView(mRootView);
        return mRootView;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResult,mPhotoUri : "+mPhotoUri);
        // A cancelled capture, or any other request code, changes nothing here.
        if (requestCode==Constants.REQ_CODE_FROM_TAKE_PHOTO && resultCode==Activity.RESULT_OK) {
            mChanged = true;
            Bitmap bitmap = getCorrectBitmap(mPhotoUri.getPath());
            mPhotoView.setImageBitmap(bitmap);
            mPhotoView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
            mPhotoView.setBackgroundColor(Color.WHITE);
            // The old answer must be read before setAnswer replaces it, or the task would delete
            // the photo just taken.
            String oldAnswer = mQuestionItem.getAnswer();
            // The database write and the old file's deletion run off the main thread.
            new DeleteOldDataTsk(mQuestionItem.getQuestionId(), oldAnswer, mPhotoUri.getPath()).execute();
            mQuestionItem.setAnswer(mPhotoUri.getPath());
        }
    }

    /**
     * Decodes with inSampleSize 2, so each side is halved: a 4000 by 3000 photo becomes 2000 by
     * 1500, a quarter of the pixels. The bitmap and its path then go to ExifUtil.rotateBitmap,
     * whose result is returned; the width and height read back are only logged.
     */
    private static Bitmap getCorrectBitmap(String url) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = 2;
        Log.i(TAG, "url = " + url);
        Bitmap bitmap = BitmapFactory.decodeFile(url, opts);
        float realWidth = opts.outWidth;
        float realHeight = opts.outHeight;
        Log.i(TAG, "realWidth = " + realWidth);
        Log.i(TAG, "realHeight = " + realHeight);
        bitmap = ExifUtil.rotateBitmap(url, bitmap);
        return bitmap;
    }

    /**
     * Applies the fixed styling for photo questions: orange background, hidden state indicator,
     * the question name and a photo tag icon.
     */
    protected void setHeader() {
        mHeaderView.findViewById(R.id.task_item_desc_layout).setBackgroundResource(R.drawable.mission_tasks_item_bg_orange);
        mHeaderView.findViewById(R.id.task_item_state).setVisibility(View.GONE);
        ((TextView)mHeaderView.findViewById(R.id.task_item_name)).setText(mQuestionItem.getName());
        ((ImageView)mHeaderView.findViewById(R.id.task_item_tag)).setBackgroundResource(R.drawable.task_item_tag_photo_question);
    }

    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.take_photo:
            takePhoto();
            break;
        default:
            break;
        }
    }

    /**
     * An unchanged photo closes the activity without passing a path. Only a new capture hands its
     * path to the host: the answer, which a later cancelled capture leaves as it was.
     */
    public void confirmAnswer() {
        if (mChanged) {
            ((MissionTaskItemActivity)mAct).setResult(mQuestionItem.getAnswer());
        } else {
            mAct.finish();
        }
    }

    public void onBackPressed() {
    }

    private void takePhoto() {
        // An answer of only whitespace counts as none, so the camera opens without asking.
        if (mQuestionItem.getAnswer()!=null && !TextUtils.equals(mQuestionItem.getAnswer().trim(), "")) {
            showRetakeDialog();
        } else {
            triggerTakePhoto();
        }
    }

    /**
     * Yes (button1) dismisses the dialog and starts the camera; No (button2) only dismisses it and
     * keeps the current photo. The cast requires the host to be a FragmentActivity.
     */
    private void showRetakeDialog() {
        FragmentTransaction ft = ((FragmentActivity)mAct).getSupportFragmentManager().beginTransaction();
        final MyDialogFragment f = MyDialogFragment.newInstance();
        f.setTitle(getString(R.string.retake_photo_dlg_title));
        f.setMessage(getString(R.string.retake_photo_dlg_msg));
        f.setConfirmBtnTxt(getString(R.string.yes));
        f.setCancelBtnTxt(getString(R.string.no));
        f.showProgressBar(false);
        f.setCancelable(true);
        f.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                switch (v.getId()) {
                case android.R.id.button1: // yes
                    f.dismiss();
                    triggerTakePhoto();
                    break;
                case android.R.id.button2: // no
                    f.dismiss();
                    break;
                default:
                    break;
                }
            }
        });
        f.show(ft, DLG_RETAKE_PHOTO_TAG);
    }

    private void triggerTakePhoto() {
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        // A millisecond timestamp names each capture's file, so the previous photo remains on disk
        // until the background task deletes it.
        mPhotoUri = Utils.createPhotoFie(System.currentTimeMillis()+".jpg");
        intent.putExtra(MediaStore.EXTRA_OUTPUT, mPhotoUri);
        // REQ_CODE_FROM_TAKE_PHOTO must match the check in onActivityResult.
        startActivityForResult(intent, Constants.REQ_CODE_FROM_TAKE_PHOTO);
    }

    /**
     * Does the database write and the file deletion through AsyncTask's background thread, using
     * the question id and the two paths captured when the task was created.
     */
    private class DeleteOldDataTsk extends AsyncTask<Void, Void, Void> {
        private String mQuestionId;
        private String mOldAnswer;
        private String mNewAnswer;

        public DeleteOldDataTsk(String questionId, String oldAnswer, String newAnswer) {
            mQuestionId = questionId;
            mOldAnswer = oldAnswer;
            mNewAnswer = newAnswer;
        }

        protected Void doInBackground(Void... params) {
            Log.e(TAG, "mQuestionId : "+mQuestionId+",mOldAnswer : "+mOldAnswer+",mNewAnswer : "+mNewAnswer);
            // The new path is saved before the old file is removed.
            MissionDbHelper.getInstance(mAct).saveQuestionAnswer(mMissionId, mQuestionId, mNewAnswer);
            // Nothing is deleted when there was no previous answer; a failed delete is only logged
            // and leaves the file in place.
            if (mOldAnswer!=null && !TextUtils.equals(mOldAnswer, "")) {
                File oldFile = new File(mOldAnswer);
                boolean result = oldFile.delete();
                Log.e(TAG, "delete result : "+result);
            }
            return null;
        }

    }

}
