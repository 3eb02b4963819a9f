/*
 * Shows the login form and runs a login that routes the user onward by request code. On create it
 * registers the device for GCM, wires the buttons, and turns the CGU tip into a link to
 * CguActivity. Login checks the two fields, shows a progress dialog, then runs UserLoginTsk with
 * this activity as its callback. loginResult then removes the dialog and uses mRequestCode, which
 * triggerByRequest stored in the intent, to pick the next screen. A second dialog asks for an
 * email and runs ForgetPasswordTsk, and Back exits the whole app through App.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.text.Html;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.gcm.CommonUtilities;
import com.evvenix.app.gcm.ServerUtilities;
import com.evvenix.app.task.ForgetPasswordTsk;
import com.evvenix.app.task.UserLoginTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;
import com.google.android.gcm.GCMRegistrar;

public class LoginActivity extends FragmentActivity implements View.OnClickListener, UserLoginTsk.OnLoginResult {
	private static final String TAG = "LoginActivity";
	/**
	 * Holds the server registration task while it runs; onPostExecute sets it back to null.
	 */
	AsyncTask<Void, Void, Void> mRegisterTask;

	// UI references.
	private EditText mUserName;
	private EditText mPassword;
	private Button mLoginBtn;
	private Button mRegisterBtn;
	private Button mForgotBtn;
	private TextView mCguTip;
	private static final String LOGIN_DLG_TAG = "login_dlg";
	private static final String FORGOT_DLG_TAG = "forgot_dlg";
	/**
	 * Key under which triggerByRequest stores the request code and onCreate reads it back.
	 */
	private static final String EXTRA_REQ_CODE = "extra_request_code";
	/**
	 * Decides where loginResult goes after a successful login, and is passed on unchanged to the
	 * account creation screen.
	 */
	private int mRequestCode;
	/**
	 * The login task in flight; onDestroy detaches its callback and cancels it if it has not
	 * finished.
	 */
	private UserLoginTsk mLoginTsk;
	
	
	/**
	 * The same code is both the startActivityForResult code and the extra, so the caller's
	 * onActivityResult gets back the value that loginResult branched on. For example,
	 * REQ_CODE_FROM_LETSGO only finishes this screen and returns to the caller.
	 */
	public static void triggerByRequest(Activity activity,int requestCode) {
		Intent i = new Intent(activity, LoginActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		activity.startActivityForResult(i, requestCode);		
	}

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// REQ_CODE_DEF means the activity was started without triggerByRequest (for example, by a
		// plain startActivity). On success it then opens the user profile.
		mRequestCode = getIntent().getIntExtra(EXTRA_REQ_CODE, Constants.REQ_CODE_DEF);
		setContentView(R.layout.login_layout);
		regDevice();
		initUI();
		// A login dialog restored with the activity stood for a request that onDestroy cancelled.
		MyDialogFragment.removeRestored(getSupportFragmentManager(), LOGIN_DLG_TAG);
		// Paired with removeActivity in onDestroy.
		App.getInstance().addActivity(this);
	}
	
	
	protected void onDestroy(){
		super.onDestroy();
		App.getInstance().removeActivity(this);
		// A finished task has already delivered its result, so only an unfinished one is detached
		// and cancelled.
		if(mLoginTsk != null && mLoginTsk.getStatus() != AsyncTask.Status.FINISHED){
			mLoginTsk.setCallback(null);
			mLoginTsk.cancel(true);
			mLoginTsk = null;
		}
	}
	
	
	
	protected void onResume() {
		super.onResume();
		// Runs on every resume; its return value is not used here.
		LocationUtils.isLocationDisable(this);
	}

	@Override
	public void loginResult(boolean result) {
		Log.e(TAG, "loginResult,result :  " + result);
		getSupportFragmentManager().beginTransaction().remove(getSupportFragmentManager().findFragmentByTag(LOGIN_DLG_TAG)).commitAllowingStateLoss();
		if (result) {
			Prefs.setCguAccept(this, true);
			// REQ_CODE_DEF opens the profile and REQ_CODE_FOR_INIT opens the main menu. Any other
			// code only finishes, which hands control back to the caller's onActivityResult.
			if(mRequestCode == Constants.REQ_CODE_DEF){
				startActivity(new Intent(this,UserProfileActivity.class));
			}else if(mRequestCode == Constants.REQ_CODE_FOR_INIT){				
				MainMenuActivity.enter(this);
			}
			finish();
		} else {
			// On failure the form keeps what was typed, so the user can press login again.
			Toast.makeText(this, "Login fail, you can retry again", Toast.LENGTH_SHORT).show();

		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		case R.id.login_btn:
			login();
			break;
		case R.id.register_btn:
			register();
			break;
		case R.id.forgot_btn:
			forgotPassword();
			break;
		}

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);		
		Log.e(TAG, "requestCode : " + requestCode + ",resultCode : " + resultCode);
		// REQ_CODE_FOR_CGU is the CGU screen opened from the tip link. Cancelling it closes the
		// login screen too.
		if(requestCode == Constants.REQ_CODE_FOR_CGU && resultCode == Activity.RESULT_CANCELED){
			finish();
		}
	}

	private void initUI() {
		TextView titleView = (TextView) findViewById(R.id.title);
		titleView.setText(R.string.login_title);
		findViewById(R.id.back).setVisibility(View.GONE);		
		mUserName = (EditText) findViewById(R.id.user_name);
		mPassword = (EditText) findViewById(R.id.password);
		mLoginBtn = (Button) findViewById(R.id.login_btn);
		mRegisterBtn = (Button) findViewById(R.id.register_btn);
		mForgotBtn = (Button) findViewById(R.id.forgot_btn);
		mCguTip = (TextView) findViewById(R.id.cgu_tip);
		mLoginBtn.setOnClickListener(this);
		mRegisterBtn.setOnClickListener(this);
		mForgotBtn.setOnClickListener(this);
		formatCguTip();
	}

	/**
	 * Appends the tip text and an HTML link, then rebuilds the text so that the URLSpan's range
	 * carries a ClickableSpan instead. A tap then opens CguActivity rather than following the
	 * href. clearSpans also drops the underline from the u tag.
	 */
	private void formatCguTip() {
		mCguTip.append(this.getString(R.string.login_gcu_tip));
		mCguTip.append(Html
				.fromHtml("<a href=1 ><u>" + this.getString(R.string.gcu_short) + "</u></a>"));
		// Without LinkMovementMethod the ClickableSpan would get no taps.
		mCguTip.setMovementMethod(LinkMovementMethod.getInstance());
		CharSequence text = mCguTip.getText();
		// If the text is not Spannable, the plain URLSpan from Html.fromHtml is left in place.
		if (text instanceof Spannable) {
			int end = text.length();
			Spannable sp = (Spannable) mCguTip.getText();
			URLSpan[] urls = sp.getSpans(0, end, URLSpan.class);
			SpannableStringBuilder style = new SpannableStringBuilder(text);
			style.clearSpans();
			for (URLSpan url : urls) {
				style.setSpan(new ClickableSpan() {
					@Override
					public void onClick(View widget) {
						// REQ_CODE_FOR_CGU is the code onActivityResult checks for.
						CguActivity.trigger(LoginActivity.this, Constants.REQ_CODE_FOR_CGU, Constants.FROM_TAG_LOGIN);
					}
				}, sp.getSpanStart(url), sp.getSpanEnd(url), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			mCguTip.setText(style);
		}

	}

	private void login() {
		// Store values at the time of the login attempt.
		String userLoginId = mUserName.getText().toString().trim();
		// Both values are trimmed, so a field holding only spaces counts as empty.
		String password = mPassword.getText().toString().trim();

		boolean cancel = false;
		View focusView = null;

		// Check that a password was entered.
		if (TextUtils.isEmpty(password)) {
			mPassword.setError(getString(R.string.error_field_required));
			focusView = mPassword;
			cancel = true;
		}

		// Check that a user name was entered.

		if (TextUtils.isEmpty(userLoginId)) {
			mUserName.setError(getString(R.string.error_field_required));
			focusView = mUserName;
			cancel = true;
		}

		if (cancel) {
			// There was an error; don't attempt login and focus the first
			// form field with an error.
			focusView.requestFocus();
		} else {
			// The dialog is shown first, so loginResult always finds it to remove. The callback
			// is set before execute, so the result can't arrive unhandled.
			showLoginDialog();
			mLoginTsk = new UserLoginTsk(this, userLoginId, password);

			mLoginTsk.setCallback(this);
			mLoginTsk.execute();
		}
	}

	/**
	 * Shows a progress dialog under LOGIN_DLG_TAG, the tag that loginResult and onCreate look up
	 * to remove it.
	 */
	private void showLoginDialog() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		MyDialogFragment f = MyDialogFragment.newInstance();
		f.setTitle("Login");
		f.setMessage("Login is ongoing, please wait a moment.");
		// The dialog can't be cancelled. loginResult removes it by LOGIN_DLG_TAG, or onCreate once
		// the activity is rebuilt.
		f.setCancelable(false);
		f.showProgressBar(true);		
		f.show(ft, LOGIN_DLG_TAG);
	}

	private void register() {
		// The account screen gets the same request code this screen was opened with.
		CreateNewAccountActivity.triggerByRequest(this, mRequestCode);
	}

	/**
	 * Back closes the whole app through App.exit instead of just this screen, and the key is
	 * consumed so the default handling never runs.
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean isConsume = false;
		if (KeyEvent.KEYCODE_BACK == keyCode) {
			App.getInstance().exit();
			isConsume = true;
		} else {
			isConsume = super.onKeyDown(keyCode, event);
		}
		return isConsume;
	}

	/**
	 * Shows an email input dialog. Only the confirm button, button1, starts a request, and each
	 * press creates a new ForgetPasswordTsk from the dialog's edit text.
	 */
	private void forgotPassword() {
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		final MyDialogFragment f = MyDialogFragment.newInstance();
		f.setTitle("Forgot Password");
		f.setMessage("Please input your Email");
		f.showEditText(true);
		f.setConfirmBtnTxt("Submit");
		f.setCancelBtnTxt("Cancel");
		f.show(ft, FORGOT_DLG_TAG);

		f.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case android.R.id.button1:
					mForgetTsk = new ForgetPasswordTsk(LoginActivity.this, f.getEditText());
					mForgetTsk.setCallback(OnForgetPasswordCallback);
					mForgetTsk.execute();
					break;
				}

			}
		});
	}

	/**
	 * The most recent forgot-password task; each Submit replaces it.
	 */
	private ForgetPasswordTsk mForgetTsk;

	/**
	 * A success result with a null description is reported the same way as a failure.
	 */
	private ForgetPasswordTsk.OnForgetPasswordResult OnForgetPasswordCallback = new ForgetPasswordTsk.OnForgetPasswordResult() {
		@Override
		public void forgetPasswordResult(boolean result, String description) {
			Log.e(TAG, "forgetPasswordResult,result :  " + result);
			if (result && description != null) {
				Toast.makeText(LoginActivity.this, description, Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(LoginActivity.this, "Get password fail, you can retry again", Toast.LENGTH_SHORT)
						.show();

			}

		}
	};

	/**
	 * If GCM returns an empty registration id, the device registers with GCM. Otherwise the
	 * existing id is sent to the server on a background thread. checkDevice and checkManifest run
	 * before the id is read.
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
