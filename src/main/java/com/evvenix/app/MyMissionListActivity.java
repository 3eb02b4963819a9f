/*
 * Shows one mission category's briefs in a list; the category index, title and list arrive as
 * intent extras written by trigger. onCreate reads the extras, and onResume builds a
 * MyMissionAdapter over them the first time only. A missing or empty list instead turns the retry
 * text into a "no mission" message and hides the op layout. The bottom-bar handlers open the other
 * screens, and home finishes with ACTIVITY_NAVI.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.app.adapter.MyMissionAdapter;
import com.evvenix.app.pojo.MyMissionBrief;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class MyMissionListActivity extends OptionBaseActivity {

	private static final String TAG = MyMissionListActivity.class.getSimpleName();

	private static final String EXTRA_MISSION_POSITION = "extra_mission_position";
	private static final String EXTRA_MISSION_TYPE = "extra_mission_type";
	private static final String EXTRA_DATA = "extra_data";

	public static void trigger(Activity act, int position, String missionType, List<MyMissionBrief> missionBriefData, int requestCode) {
		Intent i = new Intent(act, MyMissionListActivity.class);
		i.putExtra(EXTRA_MISSION_POSITION, position);
		i.putExtra(EXTRA_MISSION_TYPE, missionType);
		// The cast requires the list passed in to be an ArrayList at runtime, otherwise it throws
		// ClassCastException; the briefs travel as Parcelables.
		i.putParcelableArrayListExtra(EXTRA_DATA, (ArrayList<MyMissionBrief>) missionBriefData);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		act.startActivityForResult(i, requestCode);
	}

	private int mPosition;
	private String mMissionType;
	private List<MyMissionBrief> mMissonBriefData;
	private TextView mRetryTxt;
	private ListView mListView;
	private MyMissionAdapter mAdatper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before super.onCreate so the base class can find the option bar
		// views.
		setContentView(R.layout.my_mission_list_layout);
		super.onCreate(savedInstanceState);
		// Defaults to -1 when the extra is missing; the value is handed to the adapter unchanged.
		mPosition = getIntent().getIntExtra(EXTRA_MISSION_POSITION, -1);
		mMissionType = getIntent().getStringExtra(EXTRA_MISSION_TYPE);
		mMissonBriefData = getIntent().getParcelableArrayListExtra(EXTRA_DATA);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		fillData();
		LocationUtils.isLocationDisable(this);
	}

	private void initUI() {
		((TextView) findViewById(R.id.title)).setText(mMissionType);
		mListView = (ListView) findViewById(android.R.id.list);
		// A ColorDrawable with colour 0 is fully transparent, so list rows show no selection
		// highlight.
		mListView.setSelector(new ColorDrawable(0));
		mRetryTxt = (TextView) findViewById(R.id.retry);
		// Clears the retry text's drawables, because this screen uses that view only for the
		// empty-category message.
		mRetryTxt.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
		findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
	}

	private void fillData() {
		// fillData runs on every onResume, and this null check binds the adapter only once; with
		// an empty list the adapter stays null, so each resume simply reapplies the empty message.
		if (mAdatper == null) {
			if (mMissonBriefData == null || mMissonBriefData.isEmpty()) {
				mRetryTxt.setVisibility(View.VISIBLE);
				mRetryTxt.setText(R.string.no_mission_in_this_category);
				findViewById(R.id.op_layout).setVisibility(View.GONE);
				return;
			}
			mAdatper = new MyMissionAdapter(MyMissionListActivity.this, mMissonBriefData, mPosition);
			mListView.setAdapter(mAdatper);
		}
	}

	@Override
	protected void navi2Home() {
		setResult(ACTIVITY_NAVI);
		finish();
	}

	@Override
	protected void navi2MyProfile() {
		UserProfileActivity.triggerOutside(this, null, Constants.REQ_CODE_MY_PROFILE);
	}

	@Override
	protected void navi2MyMoney() {
		MyMoneyActivity.trigger(this, Constants.REQ_CODE_MY_MONEY);
	}

	@Override
	protected void navi2MyMission() {
		MyMissionActivity.trigger(this, Constants.REQ_CODE_MY_MISSION);
	}

	@Override
	protected void navi2Dakers() {
		GetDakerActivity.trigger(this, Constants.REQ_CODE_DAKER);
	}

	@Override
	public void onBackPressed() {
		// Back just closes the screen with no result set.
		finish();
	}
}
