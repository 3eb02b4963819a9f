/*
 * Shows missions as alternating orange and blue rows, each giving the name, the address and two
 * reward lines, and opens MissionDetailActivity for the tapped mission. The root view and its
 * adapter are built only on the first onCreateView and reused afterwards, detached from any old
 * parent before being returned.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.app.MissionDetailActivity;
import com.evvenix.app.R;
import com.evvenix.app.pojo.Mission;
import com.evvenix.app.util.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * The list is passed in the arguments, so an instance the system rebuilds with the empty
 * constructor still has it.
 */
public class MissionListFragment extends Fragment {

    private static final String TAG = "MissionListFragment";
    private static final String EXTRA_MISSION_LIST = "extra_mission_list";

    private List<Mission> mMissionList;

    private View mRootView;
    private ListView mListView;

    public static MissionListFragment newInstance(List<Mission> missionList) {
        MissionListFragment f = new MissionListFragment();
        Bundle args = new Bundle();
        // The list is copied into an ArrayList because putSerializable needs a Serializable value.
        // Later changes to the caller's list therefore do not reach the fragment.
        args.putSerializable(EXTRA_MISSION_LIST, new ArrayList<Mission>(missionList));
        f.setArguments(args);
        return f;
    }

    @SuppressWarnings("unchecked")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The first call builds everything. Later calls, such as when the fragment comes back from
        // the back stack, reuse the same view and list.
        if (mRootView == null) {
            mMissionList = (List<Mission>) getArguments().getSerializable(EXTRA_MISSION_LIST);
            mRootView = inflater.inflate(R.layout.mission_list_fragment, container, false);
            mListView = (ListView) mRootView.findViewById(android.R.id.list);
            fillData();
        }
        // A view that still has a parent cannot be added to a new container, so it is detached
        // from the old one first.
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent != null) {
            parent.removeView(mRootView);
        }
        return mRootView;
    }

    private void fillData() {
        mListView.setAdapter(new MissionAdapter());
    }

    private class MissionAdapter extends BaseAdapter {
        private int mOrangeBg = R.drawable.mission_tasks_item_bg_orange;
        private int mBlueBg = R.drawable.mission_tasks_item_bg_blue;

        public MissionAdapter() {
        }

        @Override
        public int getCount() {
            return mMissionList.size();
        }

        @Override
        public Object getItem(int position) {
            return mMissionList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Row ids are simply the positions.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder viewHolder;
            String space = " ";
            if (convertView == null) {
                // Inflating with a null parent ignores the layout parameters of the item's root
                // element.
                convertView = getActivity().getLayoutInflater().inflate(R.layout.mission_list_fragment_item, null);
                viewHolder = new ViewHolder();
                viewHolder.missionName = (TextView) convertView.findViewById(R.id.item_mission_name);
                viewHolder.missionLocation = (TextView) convertView.findViewById(R.id.item_mission_location);
                viewHolder.missionReward = (TextView) convertView.findViewById(R.id.item_mission_reward);
                viewHolder.missionReward2 = (TextView) convertView.findViewById(R.id.item_mission_reward2);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Mission item = mMissionList.get(position);

            viewHolder.missionName.setText(item.getMissionName());
            viewHolder.missionLocation.setText(item.getAddress());
            // Joins the reward uom id, a space and the reward, so uom id 3 and reward 50 show as
            // "3 50".
            viewHolder.missionReward.setText(new StringBuilder(String.valueOf(item.getRewardUomId())).append(space).append(item.getReward()).toString());
            // The second reward line always carries the fixed "DAK" prefix, for example "DAK 20".
            viewHolder.missionReward2.setText("DAK" + space + item.getReward2());

            // A fresh listener is set on every bind, so a recycled row opens the mission it now
            // shows and not the one it showed before.
            convertView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Started with a request code, so the result comes back to the host activity's
                    // onActivityResult.
                    MissionDetailActivity.trigger(getActivity(), item.getMissionId(), Constants.REQ_CODE_MISSION_DETAIL);
                }
            });

            // Even positions get orange and odd ones blue (0 orange, 1 blue, 2 orange). Setting
            // the background on every bind overwrites the colour a recycled row carried.
            convertView.setBackgroundResource(position % 2 == 0 ? mOrangeBg : mBlueBg);

            return convertView;
        }

    }

    /**
     * Kept in each row's tag so that recycled rows skip the findViewById lookups.
     */
    private class ViewHolder {
        private TextView missionName;
        private TextView missionLocation;
        private TextView missionReward;
        private TextView missionReward2;
    }

}
