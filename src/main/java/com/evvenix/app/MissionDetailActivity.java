/*
 * Shows one mission's details and lets the user claim it. On the first resume a
 * GetMissionDetailTsk fetches the mission; its callback stores the result in mDetailData, drops
 * the locally cached copy if its time limit has run out, then loads the web description. Only when
 * that page finishes are the description, the operation bar and the status-dependent button shown.
 * Tapping the button on an opened mission starts a TakeMissionTsk behind a non-cancelable progress
 * dialog, and that task's callback either replaces the dialog with an error dialog or marks the
 * mission started.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.MissionDetail;
import com.evvenix.app.task.GetMissionDetailTsk;
import com.evvenix.app.task.TakeMissionTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.widget.MyWebView;

public class MissionDetailActivity extends OptionBaseActivity implements MyWebView.OnPageLoadListener {

	private static final String TAG = "MissionDetailActivity";

	private static final String EXTRA_MISSION_ID = "extra_mission_id";

	/**
	 * One tag is shared by the progress dialog and the failure dialog, so showing either one
	 * replaces whichever is on screen.
	 */
	private static final String TAKE_MISSION_DLG_TAG = "take_mission_dlg";

	/**
	 * Set by the detail callback, and null after a failed fetch. setButtonText and
	 * handleButtonClick read it, and a successful take changes its status to MS_STARTED.
	 */
	private MissionDetail mDetailData;

	private String mMissionId;

	// 以下是控件们
	private ProgressBar mLoadingPb;

	private Button mTakeMissionBtn;

	private MyWebView mWebView;

	private TextView mRetryTxt;

	private View mOpLayout;

	// 以上是控件们

	private GetMissionDetailTsk mMissionDetailTsk;

	private TakeMissionTsk mTakeMissionTsk;

	/**
	 * Makes onResume fetch the detail only once per instance; retry() fetches again explicitly.
	 */
	private boolean mDetailRequested;

	private GetMissionDetailTsk.OnMissionDetailResult mOnMissionDetailCallback = new GetMissionDetailTsk.OnMissionDetailResult() {

		@Override
		public void missionDetail(MissionDetail mission) {
			Log.e(TAG, "missionDetail,mission : " + mission);
			mDetailData = mission;
			// A null result means the fetch failed, so the retry text is shown instead of the web
			// description.
			if (mission == null) {
				notifyError();
			} else {
				// 第一步先和数据库probe是否存在,是否超时
				Cursor mcsr = MissionDbHelper.getInstance(
						MissionDetailActivity.this).getMissionTimeRelate(
						mission.getMissionId());
				if (mcsr != null) {
					boolean sqlOk = mcsr.moveToFirst();
					if (sqlOk) {

						// 1,取存进数据库的时间---------------------
						Long mTimeLimit = mcsr.getLong(0);
						// Column 0 is the time limit in seconds and column 1 is the take time in
						// milliseconds, as the arithmetic below treats them.
						Long mTakeTime = mcsr.getLong(1);
						Log.i(TAG, "mTimeLimit = " + mTimeLimit);
						Log.i(TAG, "mTakeTime = " + mTakeTime);
						Log.i(TAG, "PRESENT = " + System.currentTimeMillis());
						// 2,取当前时间----------------------------------------------

						long now = System.currentTimeMillis();
						//3,计算消逝时间
						// 计算消逝
						long timeConsumed = (now - mTakeTime) / 1000;
						// 计算剩余时间
						long mTimeLeft = mTimeLimit - timeConsumed;
						// For example, a limit of 3600 with a take time 4,000,000 ms ago gives
						// 4000 s consumed and -400 left, so the cached row is deleted; at
						// 1,000,000 ms ago 2600 s remain and it is kept.
						Log.i(TAG, "mTimeLeft = " + mTimeLeft);
						// 超时计算完毕-----------------------------------------------

						// 4,判断超时
						if (mTimeLeft <= 0) {
							// 数据库里删去
							MissionDbHelper.getInstance(MissionDetailActivity.this)
									.deleteMission(mission.getMissionId());
						}
						// The cursor is closed on both branches once moveToFirst has been tried.
						mcsr.close();
					}else{
						//probe空的
						mcsr.close();
					}
				}
				
				// 最后加载web端的验证描述
				loadWebData();
			}
		}
	};

	private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.take_mission:
				handleButtonClick();
				break;
			case R.id.retry:
				retry();
				break;
			case R.id.back:
				MissionDetailActivity.this.finish();
				break;
			default:
				break;
			}
		}
	};

	private TakeMissionTsk.OnTakeMissionResult mTakeMissionCallback = new TakeMissionTsk.OnTakeMissionResult() {

		@Override
		public void takeMission(String takeStatus, String desc) {
			Log.e(TAG, "takeMission,takeStatus : " + takeStatus);
			// Closes the progress dialog first, whatever the outcome.
			getSupportFragmentManager().beginTransaction()
					.remove(getSupportFragmentManager().findFragmentByTag(TAKE_MISSION_DLG_TAG))
					.commitAllowingStateLoss();
			// A null status counts as a failure, the same as "FAIL", and the server's desc becomes
			// the dialog message.
			if (takeStatus == null || takeStatus.equals("FAIL")) {// 任务认领失败
				FragmentTransaction ft = getSupportFragmentManager()
						.beginTransaction();
				Fragment prev = getSupportFragmentManager()
						.findFragmentByTag(TAKE_MISSION_DLG_TAG);
				if (prev != null) {
					ft.remove(prev);
				}
				MyDialogFragment f = MyDialogFragment.newInstance();
				f.setTitle(getString(R.string.submit_mission_dlg_title));
				f.setMessage(desc);
				f.setConfirmBtnTxt(getString(R.string.ok));
				f.showProgressBar(false);
				f.setCancelable(true);
				f.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						switch (v.getId()) {
						// Only the confirm button acts, and it leads to the main menu.
						case android.R.id.button1:
							MainMenuActivity.enter(MissionDetailActivity.this);
							break;
						default:
							break;
						}
					}
				});
				f.show(ft, TAKE_MISSION_DLG_TAG);
			} else { // 任务认领成功
				Toast.makeText(getApplicationContext(),
						R.string.take_mission_success_toast, Toast.LENGTH_SHORT)
						.show();
				// 去进行
				mDetailData.setStatusId("MS_STARTED");

				setButtonText();
			}
		}
	};

	/**
	 * The request code goes both into the intent extra and into startActivityForResult.
	 */
	public static void trigger(Activity act, String missionId, int requestCode) {
		Intent i = new Intent(act, MissionDetailActivity.class);
		i.putExtra(EXTRA_MISSION_ID, missionId);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		act.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setContentView(R.layout.mission_detail_layout);
		super.onCreate(savedInstanceState);
		mMissionId = getIntent().getStringExtra(EXTRA_MISSION_ID);
		mDetailRequested = false;
		initUI();
		// A take dialog restored with the activity has no request behind it any more.
		MyDialogFragment.removeRestored(getSupportFragmentManager(), TAKE_MISSION_DLG_TAG);
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (!mDetailRequested) {
			// Flips the flag to true so later resumes skip the fetch.
			mDetailRequested = !mDetailRequested;
			getMissionDetail();
		}
		// Runs on every resume, not only the first.
		LocationUtils.isLocationDisable(this);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mMissionDetailTsk != null) {
			// The callback is cleared before cancelling so a late result never reaches this
			// destroyed activity.
			mMissionDetailTsk.setCallback(null);
			if (mMissionDetailTsk.getStatus() != AsyncTask.Status.FINISHED) {
				mMissionDetailTsk.cancel(true);
			}
		}
		// The take request goes on, but its result no longer reaches this activity; a new one
		// fetches the mission's status again.
		if (mTakeMissionTsk != null) {
			mTakeMissionTsk.setCallback(null);
		}
	}

	private void getMissionDetail() {
		// A new task is built on each call because an AsyncTask runs only once; retry() relies on
		// this.
		mMissionDetailTsk = new GetMissionDetailTsk(this, mMissionId);
		mMissionDetailTsk.setCallback(mOnMissionDetailCallback);
		mMissionDetailTsk.execute();
	}

	private void initUI() {
		mLoadingPb = (ProgressBar) findViewById(android.R.id.progress);
		mTakeMissionBtn = (Button) findViewById(R.id.take_mission);
		mRetryTxt = (TextView) findViewById(R.id.retry);
		mWebView = (MyWebView) findViewById(R.id.mission_desc_web);
		mOpLayout = findViewById(R.id.op_layout);

		// 将一些界面弄成fade_out
		mTakeMissionBtn.setVisibility(View.GONE);

		mTakeMissionBtn.setOnClickListener(mViewOnClickListener);
		mRetryTxt.setOnClickListener(mViewOnClickListener);

		mWebView.setVisibility(View.GONE);
		mOpLayout.setVisibility(View.GONE);

		mWebView.setCallback(this);
		findViewById(R.id.back).setOnClickListener(mViewOnClickListener);
	}

	private void loadWebData() {
		// The URL comes from the intent's mission id, not from mDetailData.
		mWebView.setUrl(HttpUtils.fixMissionDetailWebUrl(mMissionId));
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		mLoadingPb.setVisibility(View.GONE);
		// This is the only path that reveals the description and the button after a successful
		// load.
		fillData();
	}

	@Override
	public void onReceivedError(WebView view, int errorCode,
			String description, String failingUrl) {
		mLoadingPb.setVisibility(View.GONE);
		// The retry text that appears leads back to a full detail fetch, not just a page reload.
		notifyError();
	}

	private void fillData() {
		mWebView.setVisibility(View.VISIBLE);
		setButtonText();
		mOpLayout.setVisibility(View.VISIBLE);
	}

	private void setButtonText() {
		// The button is made visible first and hidden again only for MS_FINISHED; any other
		// unlisted status keeps whatever text it already had.
		mTakeMissionBtn.setVisibility(View.VISIBLE);
		String statusId = mDetailData.getStatusId();
		Log.e(TAG, "statusId : " + statusId);
		if (TextUtils.equals(statusId, "MS_OPENED")) {
			mTakeMissionBtn.setText(R.string.mission_state_opened_string);

		} else if (TextUtils.equals(statusId, "MS_STARTED")) {
			mTakeMissionBtn.setText(R.string.mission_state_started_string);

			// 同时保存入sql
			if (!MissionDbHelper.getInstance(this).isMissionCached(mDetailData)) {
				MissionDbHelper.getInstance(this).saveMission(mDetailData);
			}
		} else if (TextUtils.equals(statusId, "MS_VERIFYING")) {
			mTakeMissionBtn.setText(R.string.mission_state_verifying_string);

		} else if (TextUtils.equals(statusId, "MS_FINISHED")) {
			mTakeMissionBtn.setVisibility(View.GONE);
		}
	}

	private void notifyError() {
		mLoadingPb.setVisibility(View.GONE);
		mWebView.setVisibility(View.GONE);
		mRetryTxt.setVisibility(View.VISIBLE);
	}

	private void retry() {
		mRetryTxt.setVisibility(View.GONE);
		mLoadingPb.setVisibility(View.VISIBLE);
		// Refetches the whole detail; a successful fetch loads the page again through the
		// callback.
		getMissionDetail();
	}

	private void handleButtonClick() {
		// Only MS_OPENED and MS_STARTED act; a verifying or unknown status does nothing on tap.
		String statusId = mDetailData.getStatusId();
		if (TextUtils.equals(statusId, "MS_OPENED")) {
			takeMission();
		} else if (TextUtils.equals(statusId, "MS_STARTED")) {
			// A started mission opens its question list instead of claiming it again.
			MissionTaskListActivity.trigger(this, mDetailData.getMissionName(),
					mDetailData.getMissionId(), mDetailData.getQuestionList(),
					Constants.REQ_CODE_MISSION_TASK);
		}

	}

	private void takeMission() {
		// 检测是否已经登陆,没有登录则先去register
		if (UserInfoDbHelper.getInstance(this).getSessionId() == null) {
			// 去登录
			RegisterNaviActivity.triggerByRequest(this, Constants.REQ_CODE_FROM_TAKE_MISSION);
		} else {
			// 去认领,先显示一个对话框
			showTakeDialog();

			mTakeMissionTsk = new TakeMissionTsk(this, mDetailData);
			mTakeMissionTsk.setCallback(mTakeMissionCallback);
			mTakeMissionTsk.execute();
		}
	}

	private void showTakeDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();
		Fragment prev = getSupportFragmentManager().findFragmentByTag(
				TAKE_MISSION_DLG_TAG);
		if (prev != null) {
			ft.remove(prev);
		}
		MyDialogFragment f = MyDialogFragment
				.newInstance();
		f.setTitle(getString(R.string.take_mission_dlg_title));
		f.setMessage(getString(R.string.take_mission_dlg_msg));
		f.showProgressBar(true);
		// Not cancelable, so the user waits until the take callback dismisses it.
		f.setCancelable(false);
		f.show(ft, TAKE_MISSION_DLG_TAG);
	}

	// 菜单导航
	@Override
	protected void navi2Home() {
		// Returns ACTIVITY_NAVI to the starting activity, then closes.
		setResult(ACTIVITY_NAVI);
		finish();
	}

	@Override
	protected void navi2MyProfile() {
		// Passes null for the second argument when opening the current user's profile.
		UserProfileActivity.triggerOutside(this, null,
				Constants.REQ_CODE_MY_PROFILE);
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
}
