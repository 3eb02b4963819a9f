/*
 * Open-question page for one task. It shows the question name in the header and an edit box
 * prefilled with any saved answer. confirmAnswer then either saves a changed answer and hands it
 * to the hosting MissionTaskItemActivity, or finishes that activity when the answer is unchanged.
 * getInstance stores the mission id and question under the inherited argument keys. The answer
 * box, header and input-method manager are set up only in onCreateView, so confirmAnswer must not
 * run before it.
 */
package com.evvenix.app.fragment;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.app.MissionTaskItemActivity;
import com.evvenix.app.R;
import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.pojo.MissionQuestion;

/**
 * 开放式问答页面
 */
public class QAQTaskItemFragment extends BaseTaskItemFragment {

    private static final String TAG = "QAQTaskItemFragment";

    private View mHeaderView;
    private TextView mTaskNameTxt;
    private EditText mTaskAnswerEdit;

    private InputMethodManager imm;

    public static QAQTaskItemFragment getInstance(String missionId, MissionQuestion questionItem) {
        QAQTaskItemFragment f = new QAQTaskItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MISSION_ID, missionId);
        bundle.putParcelable(EXTRA_QUESTION_ITEM_DATA, questionItem);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            // Everything below runs once, because the root view is cached across view re-creation.
            mRootView = inflater.inflate(R.layout.task_item_fragment_qa, container, false);
            // 设置界面的头部分
            mHeaderView = mRootView.findViewById(R.id.header);
            setHeader();

            mTaskNameTxt = (TextView) mRootView.findViewById(R.id.task_question_name);
            // The body question label is hidden because setHeader already shows the name.
            mTaskNameTxt.setVisibility(View.GONE);

            mTaskAnswerEdit = (EditText) mRootView.findViewById(R.id.task_question_answer);
            if (mQuestionItem.getAnswer() != null) {
                mTaskAnswerEdit.setText(mQuestionItem.getAnswer());
                // The cursor is placed after the prefilled text; for an answer of "abc", the
                // selection goes to index 3.
                mTaskAnswerEdit.setSelection(mQuestionItem.getAnswer().length());
            }

            // The input-method manager is kept so that confirmAnswer can hide the soft keyboard.
            imm = (InputMethodManager) mAct.getSystemService(Context.INPUT_METHOD_SERVICE);
        }

        final ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
    }

    /**
     * The back key is left unhandled by this page.
     */
    @Override
    public void onBackPressed() {
        // 返回键不做处理
    }


    /**
     * 设置头部分
     */
    @Override
    protected void setHeader() {
        mHeaderView.findViewById(R.id.task_item_desc_layout).setBackgroundResource(
                R.drawable.mission_tasks_item_bg_orange);
        mHeaderView.findViewById(R.id.task_item_state).setVisibility(View.GONE);
        TextView headerName = (TextView) mHeaderView.findViewById(R.id.task_item_name);
        headerName.setText(mQuestionItem.getName());
        ImageView headerTask = (ImageView) mHeaderView.findViewById(R.id.task_item_tag);
        headerTask.setBackgroundResource(R.drawable.task_item_tag_open_question);
    }


    @Override
    public void confirmAnswer() {
        String answer = mTaskAnswerEdit.getText().toString();
        // TextUtils.equals treats two nulls as equal, but an empty field against a null saved
        // answer counts as a change, so "" is saved.
        if (!TextUtils.equals(answer, mQuestionItem.getAnswer())) {
            mQuestionItem.setAnswer(answer);
            // The answer is updated in memory first, then stored under the mission and question
            // ids, then the keyboard is hidden, and finally the answer is passed to the activity.
            MissionDbHelper.getInstance(mAct).saveQuestionAnswer(mMissionId, mQuestionItem.getQuestionId(), answer);
            imm.hideSoftInputFromWindow(mTaskAnswerEdit.getWindowToken(),0);
            ( ( MissionTaskItemActivity ) mAct).setResult(answer);
        } else {
            // If the answer is unchanged, the activity closes without being given the answer.
            mAct.finish();
        }
    }

}
