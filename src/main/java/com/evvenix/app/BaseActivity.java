/*
 * Base for screens that read a request code from the starting intent and share a back button. The
 * button does not finish the screen itself. It injects a back key event, which reaches
 * onBackPressed. That method is empty here, so a subclass must override it for the button to close
 * the screen.
 */
package com.evvenix.app;

import android.app.Instrumentation;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import com.evvenix.app.util.Constants;

/**
 * Base class of activities.
 * 
 */
public abstract class BaseActivity extends FragmentActivity implements
		View.OnClickListener {

	protected static final String EXTRA_REQ_CODE = "extra_req_code";

	protected int mReqCode;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		// REQ_CODE_DEF when the caller passed no request code.
		mReqCode = getIntent().getIntExtra(EXTRA_REQ_CODE, Constants.REQ_CODE_DEF);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.back:
			// Simulate a hardware back key press off the UI thread
			new Thread() {
				@Override
				public void run() {
					try {
						Instrumentation inst = new Instrumentation();
						inst.sendKeyDownUpSync(KeyEvent.KEYCODE_BACK);
					} catch (Exception e) {
						Log.e("Exception when click te back button",
								e.toString());
					}
				}

			}.start();

			break;
		}
	}

	/**
	 * Empty, so both the system back key and the key injected by onClick are swallowed unless a
	 * subclass overrides this.
	 */
	@Override
	public void onBackPressed() {
	}

}
