/*
 * Shows the user's missions in four categories (ongoing, under validation, dismissed, validated),
 * fetched by a background GetMyMissionsTsk, and opens a list screen for the tapped category.
 * onCreate starts the task, which reports back through myMissions. That method hides the progress
 * bar and then either binds each category view through fillData and setMissionData or shows the
 * retry text. Each bound category view carries a ViewHolder tag holding its index, title and list,
 * and onClick reads that tag to start MyMissionListActivity. onDestroy cancels a task that is
 * still running and detaches its callback, so no result reaches a destroyed screen.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.pojo.MyMissionBrief;
import com.evvenix.app.task.GetMyMissionsTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class MyMissionActivity extends OptionBaseActivity implements View.OnClickListener, GetMyMissionsTsk.OnMyMissionsResult {

	private static final String TAG = MyMissionActivity.class.getSimpleName();

	/**
	 * Stores the request code under the inherited EXTRA_REQ_CODE key and also uses it to start the
	 * screen for a result, so an ACTIVITY_NAVI result can reach the caller.
	 */
	public static void trigger(Activity act, int requestCode) {
		Intent i = new Intent(act, MyMissionActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		act.startActivityForResult(i, requestCode);
	}

	private ProgressBar mLoadingPb;
	private TextView mRetryTxt;

	private View mOpLayout;
	private View mContentLayout;

	private View mOngoingView;
	private View mUnderValidationView;
	private View mDismissedView;
	private View mValidatedView;

	// task
	private GetMyMissionsTsk mGetMyMissionTsk;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The layout must be set before super.onCreate, because OptionBaseActivity.onCreate looks
		// up the bottom option views; with the order reversed, those lookups would find nothing.
		setContentView(R.layout.my_mission_layout);
		super.onCreate(savedInstanceState);
		initUI();
		getMyMissions();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Only a task that has not finished is cancelled; clearing its callback keeps a late
		// result from touching views of this destroyed screen.
		if (mGetMyMissionTsk != null && mGetMyMissionTsk.getStatus() != AsyncTask.Status.FINISHED) {
			mGetMyMissionTsk.cancel(true);
			mGetMyMissionTsk.setCallback(null);
			mGetMyMissionTsk = null;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(this);
	}

	private void initUI() {
		((TextView) findViewById(R.id.title)).setText(R.string.my_mission_title);
		mLoadingPb = (ProgressBar) findViewById(android.R.id.progress);
		mRetryTxt = (TextView) findViewById(R.id.retry);
		mOpLayout = findViewById(R.id.op_layout);
		mContentLayout = findViewById(R.id.content_layout);
		mOngoingView = findViewById(R.id.my_mission_ongoing);
		mUnderValidationView = findViewById(R.id.my_mission_under_validation);
		mDismissedView = findViewById(R.id.my_mission_dismissed);
		mValidatedView = findViewById(R.id.my_mission_validated);

		// Both layouts stay hidden until fillData succeeds, so after a failed load only the retry
		// text is shown.
		mOpLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.GONE);

		mRetryTxt.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);

		mOngoingView.setOnClickListener(this);
		mUnderValidationView.setOnClickListener(this);
		mDismissedView.setOnClickListener(this);
		mValidatedView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.my_mission_ongoing:
		case R.id.my_mission_under_validation:
		case R.id.my_mission_dismissed:
		case R.id.my_mission_validated:
			// The tag is set only by setMissionData, which runs once data has arrived and made the
			// content layout visible.
			ViewHolder vh = (ViewHolder) v.getTag();
			// position is the category index 0 to 3, in the order ongoing, under validation,
			// dismissed, validated.
			MyMissionListActivity.trigger(this, vh.position, vh.title, vh.briefList, Constants.REQ_CODE_MY_MISSION_LIST);
			break;

		case R.id.retry:
			retry();
			break;

		case R.id.back:
			finish();
			break;
		default:
			break;
		}
	}

	@Override
	public void myMissions(boolean success, List<MyMissionBrief> ongoingList, List<MyMissionBrief> underValidationList, List<MyMissionBrief> dismissedList, List<MyMissionBrief> validatedList) {
		// The progress bar is hidden on both outcomes; on failure, retry shows it again.
		mLoadingPb.setVisibility(View.GONE);
		if (success) {
			fillData(ongoingList, underValidationList, dismissedList, validatedList);
		} else {
			notifyError();
		}
	}

	private void getMyMissions() {
		// A new task is created on every call because an AsyncTask instance can be executed only
		// once, so retry needs a fresh one.
		mGetMyMissionTsk = new GetMyMissionsTsk(this);
		mGetMyMissionTsk.setCallback(this);
		mGetMyMissionTsk.execute();
	}

	private void retry() {
		// Puts the screen back into its loading state before fetching again.
		mLoadingPb.setVisibility(View.VISIBLE);
		mRetryTxt.setVisibility(View.GONE);
		getMyMissions();
	}

	private void fillData(List<MyMissionBrief> ongoingList, List<MyMissionBrief> underValidationList, List<MyMissionBrief> dismissedList, List<MyMissionBrief> validatedList) {
		mContentLayout.setVisibility(View.VISIBLE);
		mOpLayout.setVisibility(View.VISIBLE);
		// Index i ties together the list, titles[i], icons[i] and views[i]; for example, i = 2
		// binds dismissedList to mDismissedView with the dismissed icon. The titles array must
		// therefore have at least four entries.
		List<List<MyMissionBrief>> missionBriefList = new ArrayList<List<MyMissionBrief>>();
		missionBriefList.add(ongoingList);
		missionBriefList.add(underValidationList);
		missionBriefList.add(dismissedList);
		missionBriefList.add(validatedList);
		String[] titles = getResources().getStringArray(R.array.my_mission_titles);
		int[] icons = new int[] { R.drawable.my_missions_ongoing_bg_selector, R.drawable.my_missions_under_validation_bg_selector, R.drawable.my_missions_dismissed_bg_selector, R.drawable.my_missions_validated_bg_selector
		};
		View[] views = new View[] { mOngoingView, mUnderValidationView, mDismissedView, mValidatedView
		};
		int size = missionBriefList.size();
		for (int i = 0; i < size; i++) {
			setMissionData(views[i], i, titles[i], icons[i], missionBriefList.get(i));
		}
	}

	private void notifyError() {
		mRetryTxt.setVisibility(View.VISIBLE);
	}

	private void setMissionData(View view, int position, String titleText, int iconResId, List<MyMissionBrief> missionBriefList) {
		ImageView icon = (ImageView) view.findViewById(R.id.my_mission_item_icon);
		TextView txt = (TextView) view.findViewById(R.id.my_mission_item_txt);
		// Each bind replaces the view's earlier tag, so data from a later successful load replaces
		// what the next tap passes on.
		MyMissionActivity.ViewHolder vh = new ViewHolder();
		vh.position = position;
		vh.title = titleText;
		vh.briefList = missionBriefList;
		view.setTag(vh);
		icon.setBackgroundResource(iconResId);
		txt.setText(titleText);
	}

	@Override
	protected void navi2Home() {
		// ACTIVITY_NAVI makes each OptionBaseActivity caller finish in turn through its
		// onActivityResult.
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

	/**
	 * Left empty because this option points to the screen already shown.
	 */
	@Override
	protected void navi2MyMission() {
		// NA
	}

	@Override
	protected void navi2Dakers() {
		GetDakerActivity.trigger(this, Constants.REQ_CODE_DAKER);
	}

	/**
	 * Per-view payload read back in onClick; it holds the category index, title and briefs.
	 */
	private class ViewHolder {

		private int position;
		private String title;
		private List<MyMissionBrief> briefList;
	}
}
