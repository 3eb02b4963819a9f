/*
 * Lists the user's missions with name, address and two reward lines on alternating orange and blue
 * backgrounds. Rows are recycled through a ViewHolder kept in the view's tag. Tapping a row opens
 * mission detail only when the adapter was built with position 0.
 */
package com.evvenix.app.adapter;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.evvenix.app.MissionDetailActivity;
import com.evvenix.app.R;
import com.evvenix.app.pojo.MyMissionBrief;
import com.evvenix.app.util.Constants;

import java.util.List;

public class MyMissionAdapter extends BaseAdapter {

	private Activity mContext;
	private List<MyMissionBrief> mMissionBriefData;
	private int mOrangeBg;
	private int mBlueBg;
	// 我的任务中的位置，仅位置 0 的任务可点击
	private int mMyMissionPosition;

	/**
	 * Sets no fields; the context, list and backgrounds stay at their defaults.
	 */
	public MyMissionAdapter() {
	}

	public MyMissionAdapter(Activity context,
			List<MyMissionBrief> missionBriefData, int myMissionPosition) {
		this.mContext = context;
		this.mMissionBriefData = missionBriefData;
		this.mOrangeBg = R.drawable.mission_tasks_item_bg_orange;
		this.mBlueBg = R.drawable.mission_tasks_item_bg_blue;
		this.mMyMissionPosition = myMissionPosition;
	}

	@Override
	public int getCount() {
		return mMissionBriefData.size();
	}

	@Override
	public Object getItem(int position) {
		return mMissionBriefData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.mission_list_fragment_item, null);
			viewHolder = new ViewHolder();

			viewHolder.missionName = (TextView) convertView
					.findViewById(R.id.item_mission_name);
			viewHolder.missionLocation = (TextView) convertView
					.findViewById(R.id.item_mission_location);
			viewHolder.missionReward = (TextView) convertView
					.findViewById(R.id.item_mission_reward);
			viewHolder.missionReward2 = (TextView) convertView
					.findViewById(R.id.item_mission_reward2);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// Example: uom "X" and reward "5" give "X 5"; the second line always prefixes getReward2
		// with "DAK ".
		final MyMissionBrief item = mMissionBriefData.get(position);
		viewHolder.missionName.setText(item.getMissionName());
		viewHolder.missionLocation.setText(item.getAddress());
		viewHolder.missionReward.setText(item.getUomId() + " "
				+ item.getReward());
		viewHolder.missionReward2.setText("DAK " + item.getReward2());
		// The colour is set on every bind because a recycled row keeps the background of the
		// position it last showed.
		convertView.setBackgroundResource(position % 2 == 0 ? mOrangeBg
				: mBlueBg);

		// mMyMissionPosition is fixed for the adapter, so either every row gets a detail listener
		// or none is given one here.
		if (mMyMissionPosition == 0) {
			convertView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// The mission id comes from the item captured for this row, and
					// REQ_CODE_MISSION_DETAIL is the request code.
					MissionDetailActivity.trigger(mContext,
							item.getMissionId(),
							Constants.REQ_CODE_MISSION_DETAIL);
				}
			});
		}

		return convertView;
	}

	private class ViewHolder {
		private TextView missionName;
		private TextView missionLocation;
		private TextView missionReward;
		private TextView missionReward2;
	}

}
