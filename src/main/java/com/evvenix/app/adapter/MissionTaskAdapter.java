/*
 * Shows a mission's questions as a list, leaving out every question whose visible flag is "N". The
 * constructor and setData both record the full-list indices of hidden questions in ascending
 * order. getCount subtracts those indices, and getRealPos turns a list position into a full-list
 * index for getItem, getView and the click handler. Each row alternates two backgrounds and shows
 * a done or undone state from the stored answer. Tapping a row opens the task item screen with the
 * question's full-list index.
 */
package com.evvenix.app.adapter;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.app.MissionTaskItemActivity;
import com.evvenix.app.R;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.util.Constants;

import java.util.ArrayList;
import java.util.List;

public class MissionTaskAdapter extends BaseAdapter {

	private Activity mContext;
	private List<MissionQuestion> mQuestionList;
	/**
	 * Full-list indices of hidden questions, added in ascending order; getRealPos depends on that
	 * order.
	 */
	private List<Integer> mHiddenQuestionList;
	private String mMissionName;
	private String mMissionId;
	private int mOrangeBg;
	private int mBlueBg;
	private int mDoneStateBg;
	private int mUndoneStateBg;

	public MissionTaskAdapter(Activity context, String missionName,
			String missionId, List<MissionQuestion> questionList) {
		mContext = context;
		mMissionName = missionName;
		mMissionId = missionId;
		mQuestionList = questionList;
		mHiddenQuestionList = new ArrayList<Integer>();
		// Only the exact string "N" hides a question; a null or any other value keeps it shown.
		for (int i = 0; i < mQuestionList.size(); i++) {
			if (mQuestionList.get(i).getVisible() != null
					&& mQuestionList.get(i).getVisible().equals("N")) {
				mHiddenQuestionList.add(i);
				Log.d("duo", "mHiddenQuestionList = "
						+ mQuestionList.get(i).getQuestionId());
			}
		}
		mOrangeBg = R.drawable.mission_tasks_item_bg_orange;
		mBlueBg = R.drawable.mission_tasks_item_bg_blue;
		mDoneStateBg = R.drawable.mission_task_state_done;
		mUndoneStateBg = R.drawable.mission_task_state_undone;
	}

	public void setData(List<MissionQuestion> questionList) {
		mQuestionList = questionList;

		// Rebuilt from scratch so indices from the old list do not carry over before the views
		// refresh.
		mHiddenQuestionList = new ArrayList<Integer>();
		for (int i = 0; i < mQuestionList.size(); i++) {
			if (mQuestionList.get(i).getVisible() != null
					&& mQuestionList.get(i).getVisible().equals("N")) {
				mHiddenQuestionList.add(i);
				Log.d("duo", "mHiddenQuestionList = "
						+ mQuestionList.get(i).getQuestionId());
			}
		}
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		// Counts visible rows only: with 5 questions and 2 hidden, the list shows 3.
		return mQuestionList.size() - mHiddenQuestionList.size();
	}

	@Override
	public Object getItem(int position) {
		return mQuestionList.get(getRealPos(position));
	}

	@Override
	public long getItemId(int position) {
		// The id is the visible position, not the full-list index.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		final int realPos = getRealPos(position);

		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mission_task_list_item, null);

			viewHolder = new ViewHolder();

			viewHolder.descLayout = convertView
					.findViewById(R.id.task_item_desc_layout);
			viewHolder.tag = (ImageView) convertView
					.findViewById(R.id.task_item_tag);
			viewHolder.name = (TextView) convertView
					.findViewById(R.id.task_item_name);
			viewHolder.state = (ImageView) convertView
					.findViewById(R.id.task_item_state);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Stripes follow the visible position, so hiding a question never leaves two rows of one
		// colour next to each other.
		viewHolder.descLayout.setBackgroundResource(position % 2 == 0 ? mOrangeBg
				: mBlueBg);

		final MissionQuestion question = mQuestionList.get(realPos);
		// A question counts as done when its answer is non-null and non-empty.
		if (question.getAnswer() != null && !question.getAnswer().equals("")) {
			viewHolder.state.setBackgroundResource(mDoneStateBg);
		} else {
			viewHolder.state.setBackgroundResource(mUndoneStateBg);
		}

		viewHolder.name.setText(question.getName());

		setItemIcon(viewHolder.tag, question);

		// A new listener is set on every bind, so a recycled row opens the question it now shows,
		// not the one it was first made for.
		convertView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// realPos, not the visible position, is passed, so the next screen gets the
				// question's index in the full list.
				handleTaskClick(realPos, question);
			}
		});

		return convertView;
	}

	private void handleTaskClick(int position, MissionQuestion question) {
		MissionTaskItemActivity.trigger(mContext, position, question,
				mMissionName, mMissionId, Constants.REQ_CODE_MISSION_TASK_ITEM);
	}

	private void setItemIcon(ImageView tag, MissionQuestion question) {
		// Any type other than PHOTO_QUESTION, including null, gets the open-question tag.
		boolean isPhotoQuestion = TextUtils.equals(
				question.getQuestionTypeId(),
				"PHOTO_QUESTION");
		if (isPhotoQuestion) {
			tag.setBackgroundResource(R.drawable.task_item_tag_photo_question);
		} else {
			tag.setBackgroundResource(R.drawable.task_item_tag_open_question);
		}
	}

	private class ViewHolder {
		private View descLayout;
		private ImageView tag;
		private TextView name;
		private ImageView state;
	}

	// Maps a visible position to its index in the full list, skipping hidden questions
	private int getRealPos(int position) {
		// Example: with hidden = [1, 3] and position 2, index 1 <= 2 makes 3, then 3 <= 3 makes 4,
		// so visible row 2 is full index 4. Each hidden index is compared with the already shifted
		// value, which is why the list must be ascending.
		int realPos = position;
		for (Integer mHiddenQuestion : mHiddenQuestionList) {
			if (mHiddenQuestion <= realPos)
				realPos++;
		}
		return realPos;
	}
}
