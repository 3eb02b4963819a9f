/*
 * Ends the current session on the server by POSTing the token and the stored session id as
 * headers. On an "OK" status it clears the local user data through UserInfoDbHelper. The outcome
 * and the server's description reach a callback from onPostExecute unless the task was cancelled.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

import org.json.JSONObject;

public class UserLogoutTsk extends BaseTask<Void, Void, Void> {
	
	private static final String TAG = "UserLogoutTsk";
	
	private OnLogoutResult mCallback;
	
	/**
	 * Both keep these defaults (false and null) when the response code is not 200 or the request
	 * throws.
	 */
	private boolean mResult = false;
	private String mDescription = null;

	public UserLogoutTsk(Context context) {
		super(context, TAG);
	}

	public void setCallback(OnLogoutResult callback) {
		mCallback = callback;
	}

	@SuppressWarnings("resource")
	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);

		// Prepare connection
		OkHttpClient client = new OkHttpClient();
		mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_USER_LOGOUT));
		fillupHttpHeader();
		
		InputStream is = null;
		try {
			// Open connection.
			mConn.setDoOutput(true);
			// No body is written; getResponseCode sends the POST with only the headers.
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
			mCallback.logoutResult(mResult, mDescription);
		}
	}
	
	@Override
	protected void fillupHttpHeader() {
		mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
		mConn.addRequestProperty("SESSION_ID", UserInfoDbHelper.getInstance(mContext).getSessionId());
	}

	@Override
	protected void parseResponse(String content) throws Exception {
		JSONObject root = new JSONObject(content);
		Log.e(TAG, "content : " + content);
		
		// status
		String status = root.optString("status");
		// The description is read before the status check, so every parsed reply passes it to the
		// callback, with optString giving "" when it is absent.
		mDescription = root.optString("description");
		if (status == null || status.equals(JSONObject.NULL) || status.equals("")) {
			mResult = false;
		} else if (status.equals("FAIL")) {
			root.optString("description");
			mResult = false;
		} else if (status.equals("OK")) {
			// Local user data is removed only after the server confirms with "OK"; any other reply
			// leaves the stored session id unchanged.
			UserInfoDbHelper.getInstance(mContext).cleanUserInfo();
			mResult = true;
		} else {
			mResult = false;
		}
	}
	
	public interface OnLogoutResult {
		void logoutResult(boolean result, String desc);
	}
}
