/*
 * Logs a user in by sending the login id, password, device id and token as POST headers, with no
 * request body, and reports one success flag to a callback. doInBackground opens the connection,
 * adds the headers, and passes a 200 response to parseResponse. On success, parseResponse stores
 * the returned profile, session id and credentials through UserInfoDbHelper. onPostExecute
 * delivers mResult unless the task was cancelled.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.UserProfile;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

import org.json.JSONObject;

public class UserLoginTsk extends BaseTask<Void, Void, Void> {
	
	private static final String TAG = "UserLoginTsk";
	
	private OnLoginResult mCallback;
	
	private String mUserLoginId;
	private String mPassword;
	
	/**
	 * Defaults to false, so a non-200 code, a thrown exception or an unparsable reply all read as
	 * a failed login.
	 */
	private boolean mResult;

	public UserLoginTsk(Context context, String userLoginId, String password) {
		super(context, TAG);
		mUserLoginId = userLoginId;
		mPassword = password;
	}

	public void setCallback(OnLoginResult callback) {
		mCallback = callback;
	}

	@SuppressWarnings("resource")
	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);

		// Prepare connection
		OkHttpClient client = new OkHttpClient();
		mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_USER_LOGIN));
		// The headers must be added before getResponseCode connects; the credentials travel only
		// in these headers.
		fillupHttpHeader();
		
		InputStream is = null;
		try {
			// Open connection.
			mConn.setDoOutput(true);
			mConn.setRequestMethod("POST");
			
			int statusCode = mConn.getResponseCode();
			Log.i(TAG, "statusCode : " + statusCode);
			if (statusCode != 200) return null;
			
			// Read response
			is = mConn.getInputStream();
			String respContent = readResponse(is);

			// Parse response
			parseResponse(respContent);
			
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
		} finally {
			Utils.silentClose(is);
			closeHttpConnection();
		}

		return null;
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		closeHttpConnection();
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (mCallback != null && !isCancelled()) {
			mCallback.loginResult(mResult);
		}
	}
	
	@Override
	protected void fillupHttpHeader() {
		mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
		mConn.addRequestProperty("USER_LOGIN_ID", mUserLoginId);
		mConn.addRequestProperty("PASSWORD", mPassword);
		mConn.addRequestProperty("DEVICE_ID", Prefs.getDeviceId(mContext));
	}

	@Override
	protected void parseResponse(String content) throws Exception {
		// A reply that is not valid JSON throws here; doInBackground logs the exception and
		// mResult stays false.
		JSONObject root = new JSONObject(content);
		
		// status
		String status = root.optString("status");
		if (status == null || status.equals(JSONObject.NULL) || status.equals("")) {
			mResult = false;
		} else if (status.equals("FAIL")) {
			mResult = false;
		} else if (status.equals("OK")) {
			String sessionId = root.optString("sessionId");
			if (sessionId == null || sessionId.equals(JSONObject.NULL) || sessionId.equals("")) {
				mResult = false;
			} else {
				JSONObject user = root.optJSONObject("user");
				if (user == null || user.equals(JSONObject.NULL)) {
					mResult = false;
				} else {
					// parseUserProfile is given the whole root object. The profile is saved before
					// mResult becomes true, so the callback only sees success after the data is
					// stored.
					UserProfile profile = new UserProfile();
					HttpUtils.parseUserProfile(root, profile);
					UserInfoDbHelper.getInstance(mContext).saveLoginProfile(profile, sessionId, mUserLoginId, mPassword);
					mResult = true;
				}
			}
		} else {
			mResult = false;
		}
	}
	
	public interface OnLoginResult {
		void loginResult(boolean result);
	}
}
