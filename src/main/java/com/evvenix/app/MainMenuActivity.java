/*
 * Runs the main menu: five tiles plus terms and FAQ buttons, each click opening a screen. Find
 * mission and my missions go through LoginActivity first when UserInfoDbHelper has no session id.
 * On create it registers the device for GCM, wires and fills the tiles, then starts location
 * tracing at once, or shows a first-run welcome dialog and starts tracing only when that dialog is
 * confirmed. onDestroy stops tracing.
 */
package com.evvenix.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.gcm.CommonUtilities;
import com.evvenix.app.gcm.ServerUtilities;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;
import com.google.android.gcm.GCMRegistrar;

public class MainMenuActivity extends FragmentActivity implements View.OnClickListener {
	private static final String TAG = "MainMenuActivity";
	/**
	 * Holds the server registration task while it runs; onPostExecute sets it back to null.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;
	/**
	 * Tag under which the welcome dialog is shown and later found for removal.
	 */
	private static final String DLG_FRAGMENT_TAG = "condition_dialog";
	private View mFindMissionView;
	private View mMyMoneyView;
	private View mMyProfileView;
	private View mMyMissionView;
	private View mDakerView;
	private View mTCBtn;
	private View mFAQBtn;

	public static void enter(Context context) {
		context.startActivity(new Intent(context, MainMenuActivity.class));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("duo", "MainMenuActivity.onCreate");
		setContentView(R.layout.main_menu);
		regDevice();
		initUI();
		setMenuData();
		// checkFirstRun returns true when it shows the dialog; tracing then waits for that
		// dialog's confirm button.
		if (!checkFirstRun()) {
			LocationTraceService.startTrace(this);
		}
		App.getInstance().addActivity(this);
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops tracing even if the welcome dialog was never confirmed.
		LocationTraceService.stopTrace(this);
		App.getInstance().removeActivity(this);
	}

	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.menu_find_mission:
			findMission();
			break;
		case R.id.menu_my_money:
			getMyMoney();
			break;
		case R.id.menu_my_profile:
			enterMyProfile();
			break;
		case R.id.menu_my_mission:
			getMyMissions();
			break;
		case R.id.menu_daker:
			getDaker();
			break;
		case R.id.term_condition_btn:
			showCGU();
			break;
		case R.id.faq_btn:
			showFAQ();
			break;
		default:
			break;
		}
	}

	private void initUI() {		
		mFindMissionView = findViewById(R.id.menu_find_mission);
		mMyMoneyView = findViewById(R.id.menu_my_money);
		mMyProfileView = findViewById(R.id.menu_my_profile);
		mMyMissionView = findViewById(R.id.menu_my_mission);
		mDakerView = findViewById(R.id.menu_daker);
		mTCBtn = findViewById(R.id.term_condition_btn);
		mFAQBtn = findViewById(R.id.faq_btn);	
		mFindMissionView.setOnClickListener(this);
		mMyMoneyView.setOnClickListener(this);
		mMyProfileView.setOnClickListener(this);
		mMyMissionView.setOnClickListener(this);
		mDakerView.setOnClickListener(this);
		mTCBtn.setOnClickListener(this);
		mFAQBtn.setOnClickListener(this);
	}

	/**
	 * Every reminder passed is 0, so each tile's reminder is hidden.
	 */
	private void setMenuData() {
		setMenuItem(mFindMissionView, R.drawable.find_mission_bg_selector, R.string.menu_find_mission_title, 0);
		setMenuItem(mMyMoneyView, R.drawable.my_money_bg_selector, R.string.menu_my_money_title, 0);
		setMenuItem(mMyProfileView, R.drawable.my_profile_bg_selector, R.string.menu_my_profile_title, 0);
		setMenuItem(mMyMissionView, R.drawable.my_mission_bg_selector, R.string.menu_my_mission_title, 0);
		setMenuItem(mDakerView, R.drawable.dakers_bg_selector, R.string.menu_daker_title, 0);
	}

	/**
	 * @param menu
	 *            item
	 * @param iconResId
	 *            icon resource id
	 * @param titleResId
	 *            title resource id
	 * @param reminder
	 *            greater than 0, show reminder text
	 */
	private void setMenuItem(View menu, int iconResId, int titleResId, int reminder) {
		// Looks up the icon, title and reminder by id inside the given tile. For example, reminder
		// 3 shows "3", while 0 or any negative value hides the reminder; a positive value leaves
		// visibility as the layout set it.
		ImageView icon = (ImageView) menu.findViewById(R.id.menu_icon);
		icon.setBackgroundResource(iconResId);

		TextView title = ((TextView) menu.findViewById(R.id.menu_title));
		title.setText(titleResId);

		if (reminder <= 0) {
			menu.findViewById(R.id.menu_reminder).setVisibility(View.GONE);
		} else {
			TextView reminderTv = (TextView) menu.findViewById(R.id.menu_reminder);
			reminderTv.setText(String.valueOf(reminder));
		}
	}

	/**
	 * The dialog has one button and cannot be cancelled. Confirming clears the first-run flag,
	 * removes the dialog by tag and starts tracing.
	 */
	private boolean checkFirstRun() {
		boolean firstRun = Prefs.getAppFirstRun(this);
		if (firstRun) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			MyDialogFragment f = MyDialogFragment.newInstance();
			f.setTitle(getString(R.string.first_run_welcome_dlg_title));
			f.setMessage(getString(R.string.first_run_welcome_dlg_msg));
			f.setConfirmBtnTxt(getString(R.string.lets_go));
			f.showProgressBar(false);
			f.setCancelable(false);
			f.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case android.R.id.button1:
						Prefs.setAppFirstRun(getApplicationContext(), false);
						getSupportFragmentManager().beginTransaction().remove(
								getSupportFragmentManager().findFragmentByTag(DLG_FRAGMENT_TAG)).commit();
						LocationTraceService.startTrace(MainMenuActivity.this);
						break;					
					}

				}
			});
			f.show(ft, DLG_FRAGMENT_TAG);
			return true;
		}
		return false;
	}

	/**
	 * With no session, login opens with REQ_CODE_FROM_LETSGO. That is neither REQ_CODE_DEF nor
	 * REQ_CODE_FOR_INIT, so on success login just finishes and returns here.
	 */
	private void findMission() {		
		String sessionId = UserInfoDbHelper.getInstance(this).getSessionId();
		// A null session id is taken to mean no one is logged in.
		if (sessionId == null) {
			LoginActivity.triggerByRequest(this, Constants.REQ_CODE_FROM_LETSGO);			
		} else {
			// With a session, the mission list opens directly without a login step.
			MissionListActivity.trigger(this, Constants.REQ_CODE_MISSION_LIST);
		}
	}

	private void getMyMoney() {
		// Opens directly; no session check is made here.
		MyMoneyActivity.trigger(this, Constants.REQ_CODE_MY_MONEY);
	}

	/**
	 * A plain startActivity gives login REQ_CODE_DEF, so after success login opens the profile
	 * itself.
	 */
	private void enterMyProfile() {
		String sessionId = UserInfoDbHelper.getInstance(this).getSessionId();
		if (sessionId == null) {
			startActivity(new Intent(this, LoginActivity.class));
		} else {
			startActivity(new Intent(this, UserProfileActivity.class));
		}
	}

	/**
	 * The same code, REQ_CODE_MY_MISSION, is used for both the login and the missions screen.
	 */
	private void getMyMissions() {
		String sessionId = UserInfoDbHelper.getInstance(this).getSessionId();
		if (sessionId == null) {
			LoginActivity.triggerByRequest(this, Constants.REQ_CODE_MY_MISSION);
		} else {		
			MyMissionActivity.trigger(this, Constants.REQ_CODE_MY_MISSION);
		}
	}

	private void getDaker() {
		// Opens directly; no session check is made here.
		GetDakerActivity.trigger(this, Constants.REQ_CODE_DAKER);
	}

	private void showCGU() {
		// REQ_CODE_FOR_CGU is also used by the login screen's CGU link, which passes FROM_TAG_LOGIN
		// instead of FROM_TAG_TC.
		CguActivity.trigger(this, Constants.REQ_CODE_FOR_CGU, Constants.FROM_TAG_TC);
	}
	private void showFAQ() {
		// Plain startActivity, so no result comes back here.
		startActivity(new Intent(this,FAQActivity.class));
	}

	/**
	 * Same registration flow as in LoginActivity: GCM registration when the id is empty, otherwise
	 * server registration on a background thread.
	 */
	private void regDevice() {
		GCMRegistrar.checkDevice(this);
		GCMRegistrar.checkManifest(this);
		final String regId = GCMRegistrar.getRegistrationId(this);
		Log.i("regDevice", "regId = " + regId);
		if (regId.equals("")) {
			// not yet registered with GCM
			GCMRegistrar.register(this, CommonUtilities.SENDER_ID);
		} else {
			// already registered
			final Context context = this;
			mRegisterTask = new AsyncTask<Void, Void, Void>() {
				@Override
				protected Void doInBackground(Void... params) {
					// Register on our server
					ServerUtilities.register(context, regId);
					return null;
				}

				@Override
				protected void onPostExecute(Void result) {
					mRegisterTask = null;
				}
			};
			mRegisterTask.execute(null, null, null);
		}
	}
}
