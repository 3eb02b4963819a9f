/*
 * Registers a new account by sending every registration field from RegisterInfo, plus the token
 * and device id, as POST headers with no body. A 200 response goes to parseResponse. On "OK" with
 * a session id, parseResponse stores the registration data and that session through
 * UserInfoDbHelper. onPostExecute passes the session id and description to the callback unless the
 * task was cancelled, and a null session id means registration did not succeed.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.RegisterInfo;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;

import org.json.JSONObject;

public class UserRegisterTsk extends BaseTask<Void, Void, Void> {
	
	private static final String TAG = "UserRegisterTsk";
	
	private OnRegisterResult mCallback;
	
	private RegisterInfo mRegisterInfo;
	/**
	 * Null unless the server replied "OK" with a non-empty sessionId.
	 */
	private String mSessionId;
	/**
	 * Holds the server's description, or the exception message when the request or parsing threw,
	 * so the callback always has a reason to show when one exists.
	 */
	private String mDesc;

	public UserRegisterTsk(Context context, RegisterInfo registerInfo) {
		super(context, TAG);
		mRegisterInfo = registerInfo;
	}

	public void setCallback(OnRegisterResult callback) {
		mCallback = callback;
	}

	@SuppressWarnings("resource")
	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);

		// Prepare connection
		OkHttpClient client = new OkHttpClient();
		mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_USER_REGISTER));
		fillupHttpHeader();
		
		InputStream is = null;
		try {
			// Open connection.
			mConn.setRequestMethod("POST");
			mConn.setDoOutput(true);
			mConn.setDoInput(true);
			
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
			// A failure here leaves mSessionId null and gives the callback the exception text
			// instead of a server description.
			mDesc = e.getMessage();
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
			mCallback.registerResult(mSessionId, mDesc);
		}
	}
	
	@Override
	protected void fillupHttpHeader() {
		mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
		mConn.addRequestProperty("FIRST_NAME", mRegisterInfo.getFirstName());
		mConn.addRequestProperty("LAST_NAME", mRegisterInfo.getLastName());
		mConn.addRequestProperty("GENDER", mRegisterInfo.getGender());
		mConn.addRequestProperty("PROFESSION", mRegisterInfo.getProfession());
		mConn.addRequestProperty("EMAIL", mRegisterInfo.getEmail());
		mConn.addRequestProperty("PASSWORD", mRegisterInfo.getPassword());
		mConn.addRequestProperty("INVITATION_CODE", mRegisterInfo.getInvitationCode());
		mConn.addRequestProperty("WORK_DISTRICT", mRegisterInfo.getWorkDistrict());
		mConn.addRequestProperty("HOME_DISTRICT", mRegisterInfo.getHomeDistrict());
		// Builds the date as year-month-day without zero padding and adds one to the stored month,
		// so year 1990, month 4, day 9 is sent as "1990-5-9".
		mConn.addRequestProperty("BIRTH_DATE", new StringBuilder()
		.append(mRegisterInfo.getBirthYear()).append("-")
		.append(mRegisterInfo.getBirthMonth() + 1).append("-")
		.append(mRegisterInfo.getBirthDay()).toString());
		
		mConn.addRequestProperty("DEVICE_ID", Prefs.getDeviceId(mContext));
	}

	@Override
	protected void parseResponse(String content) throws Exception {
		JSONObject root = new JSONObject(content);
		
		// status
		String status = root.optString("status");
		// Read before the status check so that a FAIL reply still passes its description on;
		// optString yields "" when it is absent.
		mDesc = root.optString("description");
		if (status == null || status.equals(JSONObject.NULL) || status.equals("")) {
			mSessionId = null;
		} else if (status.equals("FAIL")) {
			mSessionId = null;
		} else if (status.equals("OK")) {
			mSessionId = root.optString("sessionId");
			// Even with "OK", an empty sessionId is turned into null and nothing is saved.
			if (mSessionId == null || mSessionId.equals(JSONObject.NULL) || mSessionId.equals("")) {
				mSessionId = null;
			} else {
				UserInfoDbHelper.getInstance(mContext).saveRegisterUserInfo(mRegisterInfo, mSessionId);
			}
		} else {
			mSessionId = null;
		}
	}
	
	public interface OnRegisterResult {
		void registerResult(String sessionId, String desc);
	}
}
