/*
 * Base for question fragments. onAttach pulls the position, the question and the mission id from
 * the arguments set by a subclass factory, then loads any saved answer for that question from
 * MissionDbHelper into mSavedAnswer. Subclasses report through isQuestionCompleted whether their
 * question has been answered.
 */
package com.evvenix.app.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.pojo.MissionQuestion;

public abstract class BaseQuestionItemFragment extends Fragment {

    private static final String TAG = "BaseQuestionItemFragment";

    protected static final String EXTRA_QUESTION_ITEM_DATA = "extra_question_item_data";
    protected static final String EXTRA_MISSION_ID = "extra_mission_id";

    protected static final String EXTRA_QUESTION_POSITION = "extra_question_position";
    protected int mPosition;
    protected MissionQuestion mQuestionItem;
    protected String mSavedAnswer;
    protected String mMissionId;

    protected View mRootView;
    protected Activity mAct;

    public abstract boolean isQuestionCompleted();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAct = activity;
        mPosition = getArguments().getInt(EXTRA_QUESTION_POSITION);
        mQuestionItem = getArguments().getParcelable(EXTRA_QUESTION_ITEM_DATA);
        mMissionId = getArguments().getString(EXTRA_MISSION_ID);
        // The arguments must hold a question, since its id is read here. The lookup runs on each
        // attach, so a reattached fragment picks up the answer stored at that moment.
        mSavedAnswer = MissionDbHelper.getInstance(mAct).getAnswerOfQuestion(mMissionId, mQuestionItem.getQuestionId());
    }

}
