/*
 * Shows a grid menu of six titled tiles in a Win8View and gates the screen on network access. With
 * no connection, a dialog that cannot be cancelled offers only an exit. With a connection, the
 * screen shows the geo-localization consent dialog on first run, starts location tracing and
 * registers itself with App. onDestroy stops tracing.
 */
package com.evvenix.app;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;

import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.evvenix.app.widget.Win8View;

import java.util.ArrayList;
import java.util.List;

public class MainActivity extends FragmentActivity {
	private static final String TAG = "MainActivity";
	/**
	 * Tag used to show the consent dialog and to find it again when it is accepted.
	 */
	private static final String DLG_FRAGMENT_TAG = "condition_dialog";
	private Win8View mMenuView;

	public static void enter(Context context) {
		context.startActivity(new Intent(context, MainActivity.class));
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main);
		initUI();
		// The consent dialog, tracing and App registration all happen only when checkNetworkState
		// reports a connection.
		if (checkNetworkState()) {
			checkFirstRun();
			LocationTraceService.startTrace(this);
			App.getInstance().addActivity(this);
		}
	}

	protected void onDestroy() {
		super.onDestroy();
		// Stops tracing on every destroy, to match startTrace in onCreate.
		LocationTraceService.stopTrace(this);
		App.getInstance().removeActivity(this);
	}

	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(this);
	}

	/**
	 * Returns whether a network is available. When none is, both the OK button and the Back key
	 * finish the activity.
	 */
	private boolean checkNetworkState() {
		boolean isNetAvai = Utils.isNetworkAvai(this);
		if (!isNetAvai) {
			MyDialogFragment f = MyDialogFragment.newInstance();
			f.setTitle("No connection");
			f.showProgressBar(false);
			f.setCancelable(false);
			f.setMessage("There is No connection avaiable, please check your network setting, then go back here.");
			f.setConfirmBtnTxt("OK");
			f.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					MainActivity.this.finish();
				}
			});
			f.setOnKeyListener(new DialogInterface.OnKeyListener() {
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
						MainActivity.this.finish();
					}
					// Returning true for every key keeps the dialog from handling keys itself.
					// Finishing only on Back's ACTION_UP means one press finishes once, not once
					// for key down and again for key up.
					return true;
				}
			});
			f.show(getSupportFragmentManager(), "no_connection_dlg");
		}
		return isNetAvai;
	}

	private void checkFirstRun() {
		boolean firstRun = Prefs.getAppFirstRun(this);
		if (firstRun) {
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			MyDialogFragment f = MyDialogFragment.newInstance();
			f.setTitle("Confirm");
			f.setMessage("I accept the geo-localization condition");
			f.setConfirmBtnTxt("Yes");
			f.setCancelBtnTxt("No");
			f.showProgressBar(false);
			f.setCancelable(false);
			f.setOnClickListener(mConditionDlgListener);
			f.show(ft, DLG_FRAGMENT_TAG);
		}
	}

	/**
	 * Yes (button1) clears the first-run flag and removes the dialog, so it does not appear again.
	 * No (button2) finishes without clearing the flag, so the dialog returns on the next launch.
	 */
	private View.OnClickListener mConditionDlgListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			switch (v.getId()) {
			case android.R.id.button1:
				Prefs.setAppFirstRun(getApplicationContext(), false);
				getSupportFragmentManager().beginTransaction()
						.remove(getSupportFragmentManager().findFragmentByTag(DLG_FRAGMENT_TAG)).commit();
				break;
			case android.R.id.button2:
				finish();
				break;
			}

		}
	};

	private void initUI() {
		mMenuView = (Win8View) findViewById(R.id.win8view);
		mMenuView.setActivity(this);
		// Titles and images are parallel lists of six entries each; the i-th title pairs with the
		// i-th image.
		List<String> title=new ArrayList<String>(); 
		title.add("Logo");
		title.add("Find mission");
		title.add("Dakers");
		title.add("My Profile");
		title.add("My mission");
		title.add("My Money");
		List<Integer> imgeID=new ArrayList<Integer>();
		imgeID.add(R.drawable.ic_launcher);
		imgeID.add(R.drawable.ic_launcher);
		imgeID.add(R.drawable.ic_launcher);
		imgeID.add(R.drawable.ic_launcher);
		imgeID.add(R.drawable.ic_launcher);
		imgeID.add(R.drawable.ic_launcher);
		
		mMenuView.setChildrenData(title, imgeID);
	}
}
