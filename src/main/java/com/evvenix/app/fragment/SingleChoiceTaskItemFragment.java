/*
 * Single-choice question page for one task. It lists the choices in a single-choice ListView,
 * pre-checks the choice whose id matches the saved answer, and records each tapped row.
 * confirmAnswer saves the chosen choice id to the database and hands it to
 * MissionTaskItemActivity, adding the choice's next id when one is set. If the selection is
 * unchanged, it just finishes the activity. onCreateView must run findOldSelectedPosition before
 * fillData, because fillData checks the row it found.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.app.MissionTaskItemActivity;
import com.evvenix.app.R;
import com.evvenix.app.adapter.SingleChoiceTaskAdapter;
import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.pojo.MissionQuestionChoice;

import java.util.List;

/**
 * 单选选择题页面
 *
 */
public class SingleChoiceTaskItemFragment extends BaseTaskItemFragment implements
        AdapterView.OnItemClickListener {

    private static final String TAG = "SingleChoiceTaskItemFragment";

    private View mHeaderView;
    private TextView mTaskNameTxt;
    private ListView mListView;

    /**
     * The saved selection's index, or -1 when nothing was saved; confirmAnswer compares
     * mSelectedPosition against it.
     */
    private int mOldSelectedPosition;
    private int mSelectedPosition;


    public static SingleChoiceTaskItemFragment getInstance(String missionId, MissionQuestion questionItem) {
        SingleChoiceTaskItemFragment f = new SingleChoiceTaskItemFragment();
        Bundle bundle = new Bundle();
        bundle.putString(EXTRA_MISSION_ID, missionId);
        bundle.putParcelable(EXTRA_QUESTION_ITEM_DATA, questionItem);
        f.setArguments(bundle);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.task_item_fragment_choice, container, false);

            mTaskNameTxt = (TextView) mRootView.findViewById(R.id.task_question_name);
            mTaskNameTxt.setVisibility(View.GONE);

            // 设置界面的头部分
            mHeaderView = mRootView.findViewById(R.id.header);
            setHeader();

            // This must run before fillData, which checks the row at mOldSelectedPosition.
            findOldSelectedPosition();

            mListView = (ListView) mRootView.findViewById(android.R.id.list);
            mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
            mListView.setOnItemClickListener(this);

            fillData();
        }

        final ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }

        return mRootView;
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
        // The header uses the same orange background and tag image as the open-question page.
        headerTask.setBackgroundResource(R.drawable.task_item_tag_open_question);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Log.e(TAG, "position : " + position + ",view : " + view);
        // Only the tapped index is recorded; nothing is saved until confirmAnswer.
        if (mSelectedPosition != position) {
            mSelectedPosition = position;
        }
    }

    @Override
    public void confirmAnswer() {
        // Equal positions mean no new choice: either nothing was saved and nothing tapped (both
        // -1), or the saved row was tapped again. With a saved index of 1 and a tap on row 3, the
        // id of choice 3 is saved.
        if (mOldSelectedPosition != mSelectedPosition) {
            String ansId = mQuestionItem.getChoiceList().get(mSelectedPosition).getChoiceId();
            String nextID = mQuestionItem.getChoiceList().get(mSelectedPosition).getNextId();
            mQuestionItem.setAnswer(ansId);

            // 存数据到数据库
            MissionDbHelper.getInstance(mAct).saveQuestionAnswer(mMissionId, mQuestionItem.getQuestionId(), ansId);

            // A choice with no next id returns only the answer; otherwise the next id is returned
            // with it.
            if (null == nextID) {
                ((MissionTaskItemActivity)mAct).setResult(ansId);
            } else {
                ((MissionTaskItemActivity)mAct).setResult(ansId, nextID);
            }
        } else {
            mAct.finish();
        }
    }

    /**
     * The back key is left unhandled by this page.
     */
    @Override
    public void onBackPressed() {
        // 返回键不做处理
    }

    /**
     * 查找已经选中了的选项
     */
    private void findOldSelectedPosition() {
        // 退出再次回来的时候已经选中了
        int selectedPosition = -1;
        // A null or empty saved answer leaves the index at -1.
        if ((mQuestionItem.getAnswer() != null)
                && (!TextUtils.equals(mQuestionItem.getAnswer(), ""))) {
            final List<MissionQuestionChoice> choiceList = mQuestionItem.getChoiceList();

            // The first choice whose id matches wins; if none matches, the index stays -1.
            for (int i = 0; i < choiceList.size(); i++) {
                if (TextUtils.equals(mQuestionItem.getAnswer(), choiceList.get(i).getChoiceId())) {
                    selectedPosition = i;
                    break;
                }
            }
        }

        mOldSelectedPosition = selectedPosition;
        // 未重新选择时保持原来的选项
        mSelectedPosition = selectedPosition;
    }

    /**
     * 向界面填充数据
     */
    private void fillData() {
        mListView.setAdapter(new SingleChoiceTaskAdapter(mAct, mQuestionItem.getChoiceList()));
        // The row found for the saved answer is shown checked when the page opens.
        mListView.setItemChecked(mOldSelectedPosition, true);
    }

}
