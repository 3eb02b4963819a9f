/*
 * One page of open questions within a paged question set. It shows the question name and prefills
 * the answer box with the inherited saved answer. isQuestionCompleted treats any non-blank text as
 * an answer and stores it on the question item. newInstance stores the page position, question and
 * mission id under the inherited argument keys.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.evvenix.app.R;
import com.evvenix.app.pojo.MissionQuestion;

public class QAQuestionItemFragment extends BaseQuestionItemFragment {

    private static final String TAG = "QAQuestionItemFragment";

    private TextView mQuestionTxt;
    private EditText mAnswerEdit;

    /**
     * @param postion 当前页的索引
     * @param item 当前问题数据
     */
    public static QAQuestionItemFragment newInstance(int postion, MissionQuestion item, String missionId) {
        QAQuestionItemFragment f = new QAQuestionItemFragment();
        Bundle args = new Bundle();
        args.putInt(EXTRA_QUESTION_POSITION, postion);
        args.putParcelable(EXTRA_QUESTION_ITEM_DATA, item);
        args.putString(EXTRA_MISSION_ID, missionId);
        f.setArguments(args);

        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        if (mRootView == null) {
            // Views are inflated and filled only on the first call, because the root view is
            // cached.
            mRootView = inflater.inflate(R.layout.question_fragment_item_qa, container, false);
            mQuestionTxt = (TextView) mRootView.findViewById(R.id.question);
            mAnswerEdit = (EditText) mRootView.findViewById(R.id.answer);

            mQuestionTxt.setText(mQuestionItem.getName());

            // The answer box stays empty unless a saved answer exists.
            if (mSavedAnswer != null) {
                mAnswerEdit.setText(mSavedAnswer);
            }
        }

        final ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();

        String answer = mAnswerEdit.getText().toString();
        if (answer != null) {
            TextUtils.equals(answer, mSavedAnswer);
        }
    }

    @Override
    public boolean isQuestionCompleted() {
        // Blank input such as "  " returns false and leaves the item untouched; non-blank input is
        // stored untrimmed, so " x " is saved as " x ".
        String answer = mAnswerEdit.getText().toString();
        Log.e(TAG, "answer : " + answer);
        if (answer != null && !TextUtils.equals(answer.trim(), "")) {
            setAnswer(answer);
            return true;
        }

        return false;
    }

    /**
     * 设置当前问题的答案
     * @param answer 回答的内容
     */
    private void setAnswer(String answer) {
        // This updates only the in-memory question item.
        mQuestionItem.setAnswer(answer);
    }


}
