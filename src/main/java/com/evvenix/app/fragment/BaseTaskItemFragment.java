/*
 * Base for task fragments. onAttach reads the mission id and the question from the arguments, and
 * subclasses supply the header, back handling and confirmAnswer, which decides whether the edited
 * answer is saved. Unlike the question base, this class loads no stored answer from the database.
 */
package com.evvenix.app.fragment;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.view.View;

import com.evvenix.app.pojo.MissionQuestion;

public abstract class BaseTaskItemFragment extends Fragment {

    protected static final String EXTRA_QUESTION_ITEM_DATA = "extra_question_item_data";
    protected static final String EXTRA_MISSION_ID = "extra_mission_id";

    protected MissionQuestion mQuestionItem;
    protected String mMissionId;

    protected View mRootView;
    protected Activity mAct;

    public abstract void confirmAnswer();

    public abstract void onBackPressed();

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mAct = activity;
        mMissionId = getArguments().getString(EXTRA_MISSION_ID);
        mQuestionItem = getArguments().getParcelable(EXTRA_QUESTION_ITEM_DATA);
    }

    protected abstract void setHeader();

}
