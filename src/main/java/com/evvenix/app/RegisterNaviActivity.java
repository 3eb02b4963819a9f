/*
 * Offers two sign-up options: the new-account option starts CreateNewAccountActivity, while the
 * other only shows a toast. How the screen ends depends on whether it was started through
 * triggerByRequest. Without a request code, it finishes right after any handled click. With one,
 * it stays open and hands the child's result back to its caller.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;

public class RegisterNaviActivity extends Activity implements View.OnClickListener {

	private static final String TAG = RegisterNaviActivity.class.getSimpleName();

	/**
	 * Declared here because this class extends Activity directly rather than the base that
	 * provides this key.
	 */
	private static final String EXTRA_REQ_CODE = "extra_request_code";

	public static void triggerByRequest(Activity activity, int requestCode) {
		Intent i = new Intent(activity, RegisterNaviActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		activity.startActivityForResult(i, requestCode);
	}

	private int mRequestCode;
	private View mFbView;
	private View mNewAccountView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// REQ_CODE_DEF means the screen was started without a request code.
		mRequestCode = getIntent().getIntExtra(EXTRA_REQ_CODE, Constants.REQ_CODE_DEF);
		setContentView(R.layout.register_navi_layout);
		initUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(this);
	}

	private void initUI() {
		mFbView = findViewById(R.id.fb_layout);
		mNewAccountView = findViewById(R.id.new_account_layout);
		mFbView.setOnClickListener(this);
		mNewAccountView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.fb_layout:
			Toast.makeText(this, "Not Implemented Yet", Toast.LENGTH_SHORT).show();
			break;

		case R.id.new_account_layout:
			// With a request code, the child is started for a result under the same code, so its
			// outcome returns to onActivityResult below.
			if (mRequestCode != Constants.REQ_CODE_DEF) {
				CreateNewAccountActivity.triggerByRequest(this, mRequestCode);
			} else {
				startActivity(new Intent(this, CreateNewAccountActivity.class));
			}
			break;
		}

		// Applies after both cases: without a request code, even the toast option closes this
		// screen.
		if (mRequestCode == Constants.REQ_CODE_DEF) {
			finish();
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		Log.e(TAG, "onActivityResult");
		super.onActivityResult(requestCode, resultCode, data);
		// When started for a result, any result from the child is handed on to the caller and
		// closes this screen, whatever its code.
		if (mRequestCode != Constants.REQ_CODE_DEF) {
			setResult(resultCode, data);
			finish();
		}
	}
}
