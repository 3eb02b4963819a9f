/*
 * Lets the user tick any number of choices for one question, where an answer is stored as the
 * choice ids joined by commas. On the first onCreateView the stored answer is parsed back into
 * list positions and those rows are checked; from then on the list, in multiple-choice mode,
 * tracks the ticks itself. confirmAnswer turns the checked positions into a new id string. Only if
 * it differs from the old one is it written to the question and MissionDbHelper and handed to
 * MissionTaskItemActivity; otherwise the activity just finishes.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.app.MissionTaskItemActivity;
import com.evvenix.app.R;
import com.evvenix.app.adapter.MultiChoiceTaskAdapter;
import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.pojo.MissionQuestionChoice;

import java.util.List;

public class MultiChoiceTaskItemFragment extends BaseTaskItemFragment implements AdapterView.OnItemClickListener {

    private static final String TAG = "MultiChoiceTaskItemFragment";

    private TextView mTaskNameTxt;
    private ListView mListView;
    private View mHeaderView;

    private String mOldAnswer;
    private int[] mOldSelectedPositions;

    private SparseBooleanArray mNewSelectedMap;

    /**
     * The arguments set here are read back in the base class's onAttach.
     */
    public static MultiChoiceTaskItemFragment getInstance(String missionId, MissionQuestion questionItem) {
        MultiChoiceTaskItemFragment f = new MultiChoiceTaskItemFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_MISSION_ID, missionId);
        args.putParcelable(EXTRA_QUESTION_ITEM_DATA, questionItem);
        f.setArguments(args);
        return f;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (mRootView == null) {
            mRootView = inflater.inflate(R.layout.task_item_fragment_choice, container, false);

            mTaskNameTxt = (TextView) mRootView.findViewById(R.id.task_question_name);
            // The question name is shown in the header instead.
            mTaskNameTxt.setVisibility(View.GONE);

            mListView = (ListView) mRootView.findViewById(android.R.id.list);
            // The list keeps the checked state itself and confirmAnswer reads it back, so item
            // clicks need no handling.
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
            mListView.setOnItemClickListener(this);

            mHeaderView = mRootView.findViewById(R.id.header);
            setHeader();

            // Must run before fillData, which checks the positions found here.
            findOldSelectedPositions();

            fillData();
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    @Override
    protected void setHeader() {
        mHeaderView.findViewById(R.id.task_item_desc_layout).setBackgroundResource(R.drawable.mission_tasks_item_bg_orange);
        mHeaderView.findViewById(R.id.task_item_state).setVisibility(View.GONE);
        ((TextView) mHeaderView.findViewById(R.id.task_item_name)).setText(mQuestionItem.getName());
        ((ImageView) mHeaderView.findViewById(R.id.task_item_tag)).setBackgroundResource(R.drawable.task_item_tag_open_question);
    }

    @Override
    public void confirmAnswer() {
        // The returned array can keep entries whose value is false for rows that were unchecked,
        // and composeNewAnswer skips those.
        mNewSelectedMap = mListView.getCheckedItemPositions();
        String newAnswer = composeNewAnswer();

        // Compares by string, with TextUtils.equals treating two nulls as equal. The new answer
        // lists ids in list order, so a stored "c,a" against a new "a,c" counts as a change and is
        // saved.
        if (newAnswer == null && mOldAnswer != null || newAnswer != null && mOldAnswer == null || !TextUtils.equals(newAnswer, mOldAnswer)) {
            mQuestionItem.setAnswer(newAnswer);
            MissionDbHelper.getInstance(mAct).saveQuestionAnswer(mMissionId, mQuestionItem.getQuestionId(), newAnswer);
            ((MissionTaskItemActivity) mAct).setResult(newAnswer);
        } else {
            // Nothing changed, so the activity closes without saving or setting a result.
            mAct.finish();
        }
    }

    @Override
    public void onBackPressed() {
    }

    private void findOldSelectedPositions() {
        mOldAnswer = mQuestionItem.getAnswer();
        // A null or blank stored answer checks no rows.
        if (mOldAnswer == null || TextUtils.equals(mOldAnswer.trim(), "")) {
            mOldSelectedPositions = null;
            return;
        }

        // The split does not trim, so a stored "a, b" yields " b", which matches no choice id.
        String[] answerOfSplit = mOldAnswer.split(",");
        List<MissionQuestionChoice> choiceList = mQuestionItem.getChoiceList();
        int choiceSize = choiceList.size();
        int splitLength = answerOfSplit.length;
        mOldSelectedPositions = new int[splitLength];
        // Maps each stored id to the index of the choice with that id. An id with no matching
        // choice leaves its entry at -1, which checks nothing.
        java.util.Arrays.fill(mOldSelectedPositions, -1);
        // Each stored id takes the first choice whose id equals it.
        for (int i = 0; i < splitLength; ++i) {
            for (int j = 0; j < choiceSize; ++j) {
                if (choiceList.get(j).getChoiceId().equals(answerOfSplit[i])) {
                    mOldSelectedPositions[i] = j;
                    break;
                }
            }
        }
    }

    private String composeNewAnswer() {
        int selectedSize = 0;
        // A map with no entries at all means no answer, returned as null.
        if (mNewSelectedMap == null || (selectedSize = mNewSelectedMap.size()) <= 0) {
            return null;
        }

        StringBuilder sb = new StringBuilder();
        List<MissionQuestionChoice> choiceList = mQuestionItem.getChoiceList();
        boolean success = false;
        for (int i = 0; i < selectedSize; ++i) {
            // Only true values count, so unchecked entries are skipped.
            boolean value = mNewSelectedMap.valueAt(i);
            if (value) {
                int key = mNewSelectedMap.keyAt(i);
                // The adapter is built from the same choice list, so a checked position indexes it
                // directly. With ids a, b, c and entries {0:true, 1:false, 2:true} this appends
                // "a," then "c,".
                sb.append(choiceList.get(key).getChoiceId());
                sb.append(",");
                success = true;
            }
        }
        // If every entry was false, nothing was appended and the result is null, the same as no
        // selection.
        if (success) {
            // drop the trailing separator
            sb.setLength(sb.length() - 1);
            return sb.toString();
        } else {
            return null;
        }
    }

    private void fillData() {
        mListView.setAdapter(new MultiChoiceTaskAdapter(mAct, mQuestionItem.getChoiceList()));

        if (mOldSelectedPositions != null) {
            for (int i = 0; i < mOldSelectedPositions.length; ++i) {
                int p = mOldSelectedPositions[i];
                // Entries left at -1, for ids with no matching choice, are skipped.
                if (p >= 0) {
                    mListView.setItemChecked(p, true);
                }
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    }

}
