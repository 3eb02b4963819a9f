/*
 * Picks the first real screen by whether a session id is stored, then finishes itself so it never
 * stays in the back stack.
 */
package com.evvenix.app;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.util.Constants;

public class LogicControlActivity extends FragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// No stored session id: login with REQ_CODE_FOR_INIT, else main menu.
		if (UserInfoDbHelper.getInstance(LogicControlActivity.this).getSessionId() == null) {
			LoginActivity.triggerByRequest(LogicControlActivity.this, Constants.REQ_CODE_FOR_INIT);
		} else {
			MainMenuActivity.enter(LogicControlActivity.this);
		}
		finish();
	}

}
