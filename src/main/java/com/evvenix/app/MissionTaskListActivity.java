/*
 * Runs one mission as a list of questions: it loads the questions, shows a countdown and a
 * completion count, and submits the answers with the latest location fix. Questions passed in the
 * launch intent go to GatherTaskInfoTsk, whose onTaskInfo callback supplies the final list, time
 * limit and start time and then builds the screen through fillData. Answers come back through
 * onActivityResult and show or hide follow-up questions through each choice's next id.
 * LocationTraceService keeps mLocation current, and submitMission checks time, location and
 * completion before SubmitMissionTsk reports back through submitMissionResult.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.adapter.MissionTaskAdapter;
import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.pojo.MissionQuestionChoice;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.task.DelCachedPictureTsk;
import com.evvenix.app.task.GatherTaskInfoTsk;
import com.evvenix.app.task.SubmitMissionTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Utils;

import java.util.ArrayList;
import java.util.List;

public class MissionTaskListActivity extends OptionBaseActivity
		implements
			GatherTaskInfoTsk.OnTaskInfoResult,
			LocationTraceService.OnLocationListener,
			SubmitMissionTsk.OnSubmitMissionResult {
	private static final String EXTRA_MISSION_NAME = "extra_mission_name";
	private static final String EXTRA_MISSION_ID = "extra_mission_id";
	private static final String EXTRA_QUESTION_LIST = "extra_question_list";

	/**
	 * Keys for the result intent that a question screen returns, read in onActivityResult.
	 */
	public static final String EXTRA_QUESTION_LOCATION = "extra_question_location";
	public static final String EXTRA_QUESTION_ANSWER = "extra_question_answer";
	public static final String EXTRA_NEXT_QUESTION = "extra_next_question";

	private TextView mCurrentTaskTxt;
	private ProgressBar mCurrentProgress;
	private TextView mTimeTxt;
	private ListView mListView;
	private Button mSubmitBtn;
	private ProgressBar mLoadingPb;
	private View mContentView;
	private View mOptionView;
	private View mProgressLayout;

	private MissionTaskAdapter mAdapter;

	private String mMissionId;
	private String mMissionName;
	private List<MissionQuestion> mQuestionList;
	/**
	 * Allowed duration in seconds; updateTimeLeft subtracts elapsed seconds from it.
	 */
	private long mTimeLimit;
	/**
	 * Start time in epoch milliseconds, compared with System.currentTimeMillis() on the first
	 * countdown tick.
	 */
	private long mTakeTime;
	private GatherTaskInfoTsk mGatherInfoTsk;
	private SubmitMissionTsk mSubmitMissionTsk;

	private static final int MSG_TIME_COUNTING = 1;

	/**
	 * Each MSG_TIME_COUNTING message runs updateTimeLeft, which posts the next one a second later
	 * while time remains, so this handler drives a one-second loop.
	 */
	private Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			int what = msg.what;
			switch (what) {
				case MSG_TIME_COUNTING :
					updateTimeLeft();
					break;
				default :
					break;
			}
		}
	};

	/**
	 * Seconds left; -1 means not yet computed, so the first updateTimeLeft call derives it from
	 * the clock.
	 */
	private long mTimeLeft;
	private Location mLocation;
	private View mSubmitCommentLayout;
	private EditText mCommentEdit;
	private static final String SUBMIT_MISSION_DLG_TAG = "submit_mission_dlg";
	private static final String TAG = "MissionTaskListActivity";

	/**
	 * The list is cast to ArrayList, so callers must pass an ArrayList of Parcelable questions or
	 * the cast throws.
	 */
	public static void trigger(Activity act, String missionName, String missionId, List<MissionQuestion> questionList, int requestCode) {
		Intent i = new Intent(act, MissionTaskListActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		i.putExtra(EXTRA_MISSION_NAME, missionName);
		i.putExtra(EXTRA_MISSION_ID, missionId);
		i.putParcelableArrayListExtra(EXTRA_QUESTION_LIST, (ArrayList<? extends Parcelable>) questionList);
		act.startActivityForResult(i, requestCode);
	}

	@Override
	protected void onCreate(Bundle bundle) {
		setContentView(R.layout.mission_task_list_layout);
		super.onCreate(bundle);

		getData();
		initUI();
		// A dialog restored with the activity has lost its text and buttons, and a submit it stood
		// for was cancelled in onDestroy.
		MyDialogFragment.removeRestored(getSupportFragmentManager(), SUBMIT_MISSION_DLG_TAG);
		gatherTaskInfo();
		LocationTraceService.addListener(this);
		
		findViewById(R.id.back).setVisibility(View.VISIBLE);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Cancels loading so onTaskInfo does not build views for a finished activity.
		if (mGatherInfoTsk != null && mGatherInfoTsk.getStatus() != AsyncTask.Status.FINISHED) {
			mGatherInfoTsk.cancel(true);
		}

		// Dropping the pending tick and the handler ends the countdown loop.
		if (mHandler != null) {
			mHandler.removeMessages(MSG_TIME_COUNTING);
			mHandler = null;
		}

		// Clearing the callback as well as cancelling keeps submitMissionResult from touching this
		// destroyed activity's fragments.
		if (mSubmitMissionTsk != null && mSubmitMissionTsk.getStatus() != AsyncTask.Status.FINISHED) {
			mSubmitMissionTsk.cancel(true);
			mSubmitMissionTsk.setCallback(null);
		}
		LocationTraceService.removeListener(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(this);
	}

	@Override
	public void onLocationChange(int providerType, Location location, Location fineLocation) {
		// A fine fix always wins; a fused fix is kept only when its accuracy is under the
		// deviation limit, otherwise the previous mLocation stays.
		if (fineLocation != null) {
			mLocation = fineLocation;
		} else if (location != null && location.getAccuracy() < LocationUtils.MAX_FUSED_LOCATION_DEVIATION) {
			mLocation = location;
		}
	}

	private void getData() {
		Intent i = getIntent();
		mMissionName = i.getStringExtra(EXTRA_MISSION_NAME);
		mMissionId = i.getStringExtra(EXTRA_MISSION_ID);
		mQuestionList = i.getParcelableArrayListExtra(EXTRA_QUESTION_LIST);
		// Marks the countdown as not started; see updateTimeLeft.
		mTimeLeft = -1;
		Log.d("duo", "debug");
	}

	private void initUI() {
		((TextView) findViewById(R.id.title)).setText(mMissionName);

		mLoadingPb = (ProgressBar) findViewById(android.R.id.progress);
		mContentView = findViewById(R.id.content_layout);
		mOptionView = findViewById(R.id.op_layout);
		mProgressLayout = findViewById(R.id.progress_layout);

		mCurrentTaskTxt = (TextView) findViewById(R.id.current_task_txt);
		mCurrentProgress = (ProgressBar) findViewById(R.id.current_task_progress);
		mTimeTxt = (TextView) findViewById(R.id.time_txt);
		
		mListView = (ListView) findViewById(android.R.id.list);
		// A transparent selector hides the list's press highlight.
		mListView.setSelector(new ColorDrawable(0));
		
		mSubmitBtn = (Button) findViewById(R.id.submit_mission_btn);
		mSubmitBtn.setOnClickListener(this);
		findViewById(R.id.back).setOnClickListener(this);
		
		mSubmitCommentLayout = findViewById(R.id.submit_mission_comment_layout);
		// The comment box stays hidden until a submit finds unanswered questions.
		mSubmitCommentLayout.setVisibility(View.GONE);
		mCommentEdit = (EditText) findViewById(R.id.comment_content);
	}

	private void gatherTaskInfo() {
		mLoadingPb.setVisibility(View.VISIBLE);
		mContentView.setVisibility(View.GONE);
		mOptionView.setVisibility(View.GONE);
		// Content, options and submit stay hidden until onTaskInfo arrives and fillData shows
		// them.
		mSubmitBtn.setVisibility(View.GONE);

		Log.d("duo", "mQuestionList");
		mGatherInfoTsk = new GatherTaskInfoTsk(this, mMissionId, mQuestionList);
		mGatherInfoTsk.setCallback(this);
		mGatherInfoTsk.execute();
	}

	@Override
	public void onTaskInfo(List<MissionQuestion> questionList, long timeLimit, long takeTime) {
		mQuestionList = questionList;
		int numOfQuestion = mQuestionList.size();
		for(int i=0; i<numOfQuestion; ++i) {
			if(mQuestionList.get(i).getVisible().equals("Y")) {
				setQuestionVisible(i);
			}
		}
		mTimeLimit = timeLimit;
		mTakeTime = takeTime;
		Log.e(TAG, "mTimeLimit : " + mTimeLimit);
		fillData();
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
			case R.id.submit_mission_btn :
				submitMission();
				break;
			case R.id.back :
				finish();
				break;
			default :
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d("duo", "MissionTaskListActivity.onActivityResult Started with requestCode = " + requestCode + " , resultCode = " + resultCode);
		
		super.onActivityResult(requestCode, resultCode, data);
		if(resultCode == RESULT_OK) {
			// Position -1 means the question screen returned no question index, and nothing is
			// changed.
			int position = data.getIntExtra(EXTRA_QUESTION_LOCATION, -1);
			if(position > -1) {
				String answer = data.getStringExtra(EXTRA_QUESTION_ANSWER);
				mQuestionList.get(position).setAnswer(answer);
				
				String nextID = data.getStringExtra(EXTRA_NEXT_QUESTION);
				// All follow-ups of the answered question are hidden first and then only the chain
				// picked by the new answer is revealed again, so a changed answer drops the old
				// branch. For example, if Q1 switches from a choice leading to Q3 to one leading
				// to Q5, Q3 and its descendants become "N" and Q5 becomes "Y".
				setQuestionInvisible(position);
				if(nextID != null) {
					setQuestionVisible(position);	//set output questions visible, with answer as input
				}
				mAdapter.setData(mQuestionList);
				updateTaskProgress();
			}
		} else if(resultCode == Constants.ACTIVITY_MISSION_CANCEL) {
			new DelCachedPictureTsk(mQuestionList).execute();			
			setResult(ACTIVITY_NAVI);
			finish();
		}
	}
	
	/**
	 * Marks the question visible and, when it has a non-empty answer, finds the choice whose id
	 * equals that answer and recursively reveals the question whose id equals the choice's next
	 * id. If Q1 is answered "c2" and choice c2 has next id "Q4", Q4 becomes visible, and Q4's own
	 * answer continues the chain.
	 */
	private void setQuestionVisible(int position) {
		mQuestionList.get(position).setVisible("Y");
		String answer = mQuestionList.get(position).getAnswer();
		if(answer != null && !TextUtils.equals(answer, "")){
			List<MissionQuestionChoice> choiceList = mQuestionList.get(position).getChoiceList();
			// A question without choices has no follow-ups to reveal.
			if(choiceList == null) {
				return;
			}

			int numOfChoice = choiceList.size();
			for(int i=0; i<numOfChoice; ++i) {
				if(TextUtils.equals(answer, choiceList.get(i).getChoiceId())) {
					String nextQ = choiceList.get(i).getNextId(); 
					int numOfQuestion = mQuestionList.size();
					for(int j=0; j<numOfQuestion; ++j){
						if(mQuestionList.get(j).getQuestionId().equals(nextQ)) {
							setQuestionVisible(j);
							break;
						}
					}
				}
			}
		}
	}
	
	/**
	 * Hides, recursively, every question reachable through any choice of this question, whatever
	 * the current answer; the question at position itself keeps its visibility.
	 */
	private void setQuestionInvisible(int position) {
		List<MissionQuestionChoice> choiceList = mQuestionList.get(position).getChoiceList();
		if(choiceList == null) {
			return;
		}
		int numOfChoice = choiceList.size();
		for(int i=0; i<numOfChoice; ++i) {
			String nextQ = choiceList.get(i).getNextId(); 
			int numOfQuestion = mQuestionList.size();
			for(int j=0; j<numOfQuestion; ++j){
				if(mQuestionList.get(j).getQuestionId().equals(nextQ)) {
					mQuestionList.get(j).setVisible("N");
					setQuestionInvisible(j);
					break;
				}
			}
		}
	}

	private void fillData() {
		mLoadingPb.setVisibility(View.GONE);
		mContentView.setVisibility(View.VISIBLE);
		mOptionView.setVisibility(View.VISIBLE);
		mSubmitBtn.setVisibility(View.VISIBLE);

		// The adapter is built only here, after loading, so updateTaskProgress and submitMission
		// rely on onTaskInfo having run.
		mAdapter = new MissionTaskAdapter(this, mMissionName, mMissionId, mQuestionList);
		mListView.setAdapter(mAdapter);

		updateTimeLeft();
		updateTaskProgress();
	}

	/**
	 * Shows answered over total and a percentage; for 3 of 8, the text is "3/8" and the bar is set
	 * to 37 (37.5 truncated).
	 */
	private void updateTaskProgress() {
		int count = getTaskCompletedCount();
		int total = mAdapter.getCount();
		mCurrentTaskTxt.setText(new StringBuilder().append(count).append("/").append(total).toString());
		mCurrentProgress.setProgress((int) (count * 100.0 / total));
	}

	private void updateTimeLeft() {
		// 1 second
		if(mTimeLeft == -1) {
			long now = System.currentTimeMillis();
			long timeConsumed = (now - mTakeTime) / 1000;
			mTimeLeft = mTimeLimit - timeConsumed;
		} else {
			mTimeLeft -= 1;
		}

		// At zero or below the label shows 0 and no further tick is posted, which ends the loop.
		if (mTimeLeft > 0) {
			mTimeTxt.setText(Utils.formatTimeLeft(mTimeLeft));
			mHandler.sendMessageDelayed(mHandler.obtainMessage(MSG_TIME_COUNTING), 1000);
		} else {
			mTimeTxt.setText(Utils.formatTimeLeft(0));
		}
	}

	/**
	 * Counts only questions that are visible and have a non-empty answer, so answers on hidden
	 * branches are not counted.
	 */
	private int getTaskCompletedCount() {
		int count = 0;
		for (MissionQuestion question : mQuestionList) {
			if (question.getAnswer() != null && !TextUtils.equals(question.getAnswer(), "") && question.getVisible().equals("Y")) {
				count++;
			}
		}
		return count;
	}

	/**
	 * Any photo question makes a location fix required before submit.
	 */
	private boolean isGpsNeeded() {
		for (MissionQuestion question : mQuestionList) {
			if (TextUtils.equals(question.getQuestionTypeId(), "PHOTO_QUESTION")) {
				return true;
			}
		}
		return false;
	}

	private void submitMission() {
		// Submitting after time runs out only shows the out-of-time dialog, whose OK button opens
		// the main menu.
		if (mTimeLeft > 0) {
			// The checks below run only while the comment is empty. When questions are unanswered,
			// the comment box is revealed and a dialog is shown; entering a comment and pressing
			// submit again skips both the location and the completion checks.
			if(TextUtils.equals(mCommentEdit.getText().toString().trim(), "")) {
				if (isGpsNeeded() && mLocation == null) {
					Toast.makeText(this, R.string.submit_without_gps_toast, Toast.LENGTH_SHORT).show();
					return;
				}
	
				if (mAdapter.getCount() > getTaskCompletedCount()) {
					mSubmitCommentLayout.setVisibility(View.VISIBLE);
                    
                    // The old dialog with the same tag is removed in the same transaction, so only
                    // one dialog under this tag is shown at a time.
                    FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                    Fragment dialog = getSupportFragmentManager().findFragmentByTag(SUBMIT_MISSION_DLG_TAG);
                    if (dialog != null) {
                        ft.remove(dialog);
                    }
                    MyDialogFragment f = MyDialogFragment.newInstance();
                    f.setTitle(getString(R.string.submit_mission_dlg_title));
                    f.setMessage(getString(R.string.uncompleted_dlg_msg));
                    f.setConfirmBtnTxt(getString(R.string.ok));
                    f.showProgressBar(false);
                    f.setCancelable(true);
                    // listener will be null
                    f.setOnClickListener(null);
                    f.show(ft, SUBMIT_MISSION_DLG_TAG);
                    
					return;
				}
			}

			// The progress dialog is shown before the task starts, and submitMissionResult removes
			// it by tag.
			showSubmitDialog();

			// Without a fix the position is left out of the request.
			mSubmitMissionTsk = new SubmitMissionTsk(this, mMissionId, mLocation == null ? null : String.valueOf(mLocation.getLatitude()),
					mLocation == null ? null : String.valueOf(mLocation.getLongitude()), mQuestionList, mCommentEdit.getText().toString());
			mSubmitMissionTsk.setCallback(this);
			mSubmitMissionTsk.execute();
		} else {
			// Same remove-then-show pattern as above; this dialog cannot be cancelled, so OK is
			// the only way out.
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(SUBMIT_MISSION_DLG_TAG);
            if (dialog != null) {
                ft.remove(dialog);
            }
            MyDialogFragment f = MyDialogFragment.newInstance();
            f.setTitle(getString(R.string.out_of_time_title));
            f.setMessage(getString(R.string.out_of_time_dlg_msg));
            f.setConfirmBtnTxt(getString(R.string.ok));
            f.showProgressBar(false);
            f.setCancelable(false);
            f.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
                    	case android.R.id.button1:
                            MainMenuActivity.enter(MissionTaskListActivity.this);
                            break;
                    	default:
                    		break;
                    }
                }
            });
            f.show(ft, SUBMIT_MISSION_DLG_TAG);
		}
	}

	/**
	 * Non-cancelable progress dialog shown while SubmitMissionTsk runs; it has no confirm button
	 * and no listener.
	 */
	private void showSubmitDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();

		MyDialogFragment f = MyDialogFragment.newInstance();
		f.setTitle(getString(R.string.submit_mission_dlg_title));
		f.setMessage(getString(R.string.submit_mission_dlg_msg));
		f.setCancelable(false);
		f.showProgressBar(true);
		f.show(ft, SUBMIT_MISSION_DLG_TAG);
	}

	@Override
	public void submitMissionResult(String mSubmitStatus) {
		// commitAllowingStateLoss lets the progress dialog be removed even if the task finishes
		// after the activity state was saved.
		getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(SUBMIT_MISSION_DLG_TAG)).commitAllowingStateLoss();
		// Only the exact status "OK" counts as success; null or any other value gets the failure
		// toast and the question list stays on screen.
		if (mSubmitStatus != null && TextUtils.equals(mSubmitStatus, "OK")) {
			Toast.makeText(this, R.string.submit_mission_success_toast, Toast.LENGTH_SHORT).show();
			
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            Fragment dialog = getSupportFragmentManager().findFragmentByTag(SUBMIT_MISSION_DLG_TAG);
            if (dialog != null) {
                ft.remove(dialog);
            }
            MyDialogFragment f = MyDialogFragment.newInstance();
            f.setTitle(getString(R.string.submit_mission_dlg_title));
            f.setMessage(getString(R.string.succeed_submit_dlg_title));
            f.setConfirmBtnTxt(getString(R.string.lets_go));
            f.setTwitterBtnTxt(getString(R.string.twitter_btn));
            f.setFacebookBtnTxt(getString(R.string.facebook_btn));
            f.showProgressBar(false);
            f.setCancelable(false);
            // Each of the three buttons opens the mission list with its own request code, deletes
            // the cached pictures and the stored mission, then finishes this activity.
            f.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    switch (v.getId()) {
	                    case android.R.id.button1: {
	                    	MissionListActivity.trigger(MissionTaskListActivity.this, Constants.REQ_CODE_MISSION_LIST);
							new DelCachedPictureTsk(mQuestionList).execute();
							MissionDbHelper.getInstance(MissionTaskListActivity.this).deleteMission(mMissionId);
	            			finish();
	            			break;
	                    }
						case R.id.buttonFB: {
	                    	MissionListActivity.trigger(MissionTaskListActivity.this, Constants.REQ_CODE_MISSION_LIST_FACEBOOK);
							new DelCachedPictureTsk(mQuestionList).execute();
							MissionDbHelper.getInstance(MissionTaskListActivity.this).deleteMission(mMissionId);
	            			finish();
	                    	break;
	                    }
	                    case R.id.buttonTW: {
	                    	MissionListActivity.trigger(MissionTaskListActivity.this, Constants.REQ_CODE_MISSION_LIST_TWITTER);
							new DelCachedPictureTsk(mQuestionList).execute();
							MissionDbHelper.getInstance(MissionTaskListActivity.this).deleteMission(mMissionId);
	            			finish();
	            			break;
	                    }
	                    default:
	                    	break;
                    }
                }
            });
            f.show(ft, SUBMIT_MISSION_DLG_TAG);
		} else {
			Toast.makeText(this, R.string.submit_mission_fail_toast, Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Going home reports ACTIVITY_NAVI to the caller; the other menu targets open their screens
	 * for a result and keep this mission open.
	 */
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
}
