/*
 * Shows one mission question in a fragment picked by its type string and reports the outcome to
 * the activity that started it for a result. Callers start it with trigger, which packs the
 * position, question, mission name and id into the intent. onCreate reads them back, wires the
 * buttons and adds the fragment, which answers through one of the public setResult overloads.
 * Cancelling the whole mission goes from a confirm dialog to a progress dialog while
 * DropMissionTsk runs, then to dropResult, which finishes with Constants.ACTIVITY_MISSION_CANCEL
 * only on an "OK" status.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.fragment.BaseTaskItemFragment;
import com.evvenix.app.fragment.MultiChoiceTaskItemFragment;
import com.evvenix.app.fragment.PhotoTaskItemFragment;
import com.evvenix.app.fragment.QAQTaskItemFragment;
import com.evvenix.app.fragment.SingleChoiceTaskItemFragment;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.task.DropMissionTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;

public class MissionTaskItemActivity extends BaseActivity implements
		View.OnClickListener, DropMissionTsk.OnDropResult {
	private static final String TAG = "MissionTaskItemActivity";

	private static final String CANCEL_MISSION_CONFIRM_DLG_TAG = "cancel_mission_confirm_dlg";
	private static final String CANCEL_MISSION_DLG_TAG = "cancel_mission_dlg";

	protected static final String EXTRA_TASK_POSITION = "extra_task_position";
	protected static final String EXTRA_TASK_DATA = "extra_task_data";
	protected static final String EXTRA_MISSION_NAME = "extra_mission_name";
	protected static final String EXTRA_MISSION_ID = "extra_mission_id";

	protected int mTaskPostion;
	protected String mMissionName;
	protected String mMissionId;
	protected MissionQuestion mQuestion;

	private BaseTaskItemFragment mFragment;

	/**
	 * Kept so that onDestroy can cancel a drop request that is still running.
	 */
	private DropMissionTsk mCancelMissionTsk;

	/**
	 * The request code is passed to startActivityForResult and also stored in the intent under
	 * EXTRA_REQ_CODE, so the started activity can read it.
	 */
	public static void trigger(Activity act, int taskPosition,
			MissionQuestion question, String missionName, String missionId,
			int requestCode) {
		Intent i = new Intent(act, MissionTaskItemActivity.class);
		i.putExtra(EXTRA_TASK_POSITION, taskPosition);
		i.putExtra(EXTRA_TASK_DATA, question);
		i.putExtra(EXTRA_MISSION_NAME, missionName);
		i.putExtra(EXTRA_MISSION_ID, missionId);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		act.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.mission_task_item_layout);

		super.onCreate(bundle);

		// Defaults to -1 when the extra is absent, and that value is then echoed back unchanged in
		// any result.
		mTaskPostion = getIntent().getIntExtra(EXTRA_TASK_POSITION, -1);
		mMissionName = getIntent().getStringExtra(EXTRA_MISSION_NAME);
		mMissionId = getIntent().getStringExtra(EXTRA_MISSION_ID);
		mQuestion = getIntent().getParcelableExtra(EXTRA_TASK_DATA);

		initUI();
		fillData();
		// A drop dialog restored with the activity stood for a request that onDestroy cancelled.
		MyDialogFragment.removeRestored(getSupportFragmentManager(), CANCEL_MISSION_DLG_TAG);
		
		findViewById(R.id.back).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		// onDestroy时取消未完成的取消任务请求
		if (mCancelMissionTsk != null
				&& mCancelMissionTsk.getStatus() != AsyncTask.Status.FINISHED) {
			// The callback is cleared as well, so the task no longer holds this activity as its
			// listener.
			mCancelMissionTsk.cancel(true);
			mCancelMissionTsk.setCallback(null);
		}

		super.onDestroy();
	}

	@Override
	protected void onResume() {
		super.onResume();
		
		LocationUtils.isLocationDisable(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.back:
			finish();
			break;
		case R.id.cancel_mission_btn:
			// 弹出取消当前任务确认对话框
			showCancelConfirmDialog();
			break;
		case R.id.ok_btn:
			confirmAnswer();
			break;
		}

		super.onClick(v);
	}
	
	

	@Override
	public void onBackPressed() {
		// The fragment is told first, then super.onBackPressed finishes without a result, so the
		// caller sees the default RESULT_CANCELED.
		if (mFragment != null) {
			mFragment.onBackPressed();
		}

		super.onBackPressed();
	}

	/**
	 * Used by the question fragments to return an answer. For example, position 3 and answer "A"
	 * give RESULT_OK with both extras, and the activity closes at once.
	 */
	public void setResult(String answer) {
		Intent data = new Intent();
		data.putExtra(MissionTaskListActivity.EXTRA_QUESTION_LOCATION, mTaskPostion);
		data.putExtra(MissionTaskListActivity.EXTRA_QUESTION_ANSWER, answer);

		setResult(RESULT_OK, data);
		finish();
	}

	/**
	 * Same as setResult(String), but also passes the next question to show, for questions whose
	 * answer decides what follows.
	 */
	public void setResult(String answer, String nextQuestion) {
		Intent data = new Intent();
		data.putExtra(MissionTaskListActivity.EXTRA_QUESTION_LOCATION, mTaskPostion);
		data.putExtra(MissionTaskListActivity.EXTRA_QUESTION_ANSWER, answer);
		data.putExtra(MissionTaskListActivity.EXTRA_NEXT_QUESTION, nextQuestion);

		setResult(RESULT_OK, data);
		finish();
	}

	private void initUI() {
		((TextView) findViewById(R.id.title)).setText(mMissionName);

		findViewById(R.id.back).setOnClickListener(this);
		findViewById(R.id.cancel_mission_btn).setOnClickListener(this);
		findViewById(R.id.ok_btn).setOnClickListener(this);
	}

	private void fillData() {
		// 根据 question_type_id 决定创建什么试题
		String questionTypeId = mQuestion.getQuestionTypeId();

		Log.e(TAG, "questionTypeId : " + questionTypeId);
		// Only these four exact type strings create a fragment. Any other value leaves mFragment
		// null, so the container stays empty and the ok and back buttons do nothing for the
		// question.
		if (TextUtils.equals(questionTypeId, "OPEN_QUESTION")) {
			// 问答题
			mFragment = QAQTaskItemFragment.getInstance(mMissionId, mQuestion);
		} else if (TextUtils.equals(questionTypeId,
				"PHOTO_QUESTION")) {
			// 拍照题
			mFragment = PhotoTaskItemFragment.getInstance(mMissionId, mQuestion);
		} else if (TextUtils.equals(questionTypeId,
				"SC_QUESTION")) {
			// 单选题
			mFragment = SingleChoiceTaskItemFragment.getInstance(mMissionId,
					mQuestion);
		} else if (TextUtils.equals(questionTypeId,
				"MC_QUESTION")) {
			// 多选题
			mFragment = MultiChoiceTaskItemFragment.getInstance(mMissionId,
					mQuestion);
		}

		if (mFragment != null) {
			getSupportFragmentManager().beginTransaction()
					.add(R.id.container, mFragment).commit();
		}
	}

	/**
	 * Validation and submission of the answer are left to the fragment, which reports back through
	 * setResult.
	 */
	private void confirmAnswer() {
		if (mFragment != null) {
			mFragment.confirmAnswer();
		}
	}

	private void cancelMission() {
		// 显示 取消当前任务对话框
		showCancelDialog();

		// The progress dialog is shown before the request starts, so it is already on screen when
		// dropResult tries to remove it.
		mCancelMissionTsk = new DropMissionTsk(this, mMissionId);
		mCancelMissionTsk.setCallback(this);
		mCancelMissionTsk.execute();
	}

	private void showCancelConfirmDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		final MyDialogFragment f = MyDialogFragment.newInstance();
		f.setTitle(getString(R.string.cancel_mission_confirm_dlg_title));
		f.setMessage(getString(R.string.cancel_mission_confirm_dlg_msg));
		f.setCancelable(true);
		f.showProgressBar(false);
		f.setConfirmBtnTxt(getString(R.string.yes));
		f.setCancelBtnTxt(getString(R.string.no));
		f.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Any button in the confirm dialog closes it; only the positive button,
				// android.R.id.button1, goes on to drop the mission.
				getSupportFragmentManager()
						.beginTransaction()
						.remove(getSupportFragmentManager().findFragmentByTag(
								CANCEL_MISSION_CONFIRM_DLG_TAG)).commit();

				switch (v.getId()) {
				case android.R.id.button1:
					cancelMission();
					break;
				}
			}
		});

		f.show(ft, CANCEL_MISSION_CONFIRM_DLG_TAG);
	}

	private void showCancelDialog() {
		FragmentTransaction ft = getSupportFragmentManager()
				.beginTransaction();

		MyDialogFragment f = MyDialogFragment.newInstance();
		f.setTitle(getString(R.string.cancel_mission_dlg_title));
		f.setMessage(getString(R.string.cancel_mission_dlg_msg));
		// Not cancelable, so the user cannot dismiss it while the drop request is running; only
		// dropResult removes it.
		f.setCancelable(false);
		f.showProgressBar(true);
		f.show(ft, CANCEL_MISSION_DLG_TAG);
	}

	@Override
	public void dropResult(String status, String desc) {
		// commitAllowingStateLoss is used because this callback comes from the async task and can
		// arrive after the activity state was saved, when a plain commit would throw.
		getSupportFragmentManager()
				.beginTransaction()
				.remove(getSupportFragmentManager().findFragmentByTag(
						CANCEL_MISSION_DLG_TAG)).commitAllowingStateLoss();

		// Only the exact status "OK" counts as success. Null or any other status shows the failure
		// toast and leaves the activity open, so the user can try again.
		if (status != null && TextUtils.equals(status, "OK")) {
			Toast.makeText(this, R.string.cancel_mission_success_toast,
					Toast.LENGTH_SHORT).show();

			// The custom result code is sent with no data intent, so the caller must tell it apart
			// from RESULT_OK answers by the code alone.
			setResult(Constants.ACTIVITY_MISSION_CANCEL);
			finish();
		} else {
			Toast.makeText(this, R.string.cancel_mission_fail_toast,
					Toast.LENGTH_SHORT).show();
		}
	}

}
