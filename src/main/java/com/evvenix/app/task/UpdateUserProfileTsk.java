/*
 * Sends an edited user profile to the server as one JSON POST body and reports the server's status
 * and description to a callback the caller supplies. doInBackground opens the connection and adds
 * the session headers through fillupHttpHeader. It then writes the body that composeProfileData
 * builds from the user, payment-method and application objects passed in, and hands a 200 response
 * to parseResponse. parseResponse fills mStatus and mDesc, which onPostExecute passes to the
 * callback unless the task was cancelled.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.UserProfile;
import com.evvenix.app.util.PicUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class UpdateUserProfileTsk extends BaseTask<Void, Void, Void> {
	
	private static final String TAG = "UpdateUserProfileTsk";

	private OnUpdateResult mCallback;
	
	private UserProfile.User mUser;
	private List<UserProfile.PayMethod> mPaymentMethodList;
	private UserProfile.Application mApp;
	private Bitmap mPhoto;
	
	/**
	 * Both stay null when the response code is not 200 or the request throws, so the callback then
	 * receives null for both.
	 */
	private String mStatus;
	private String mDesc;
	
	public UpdateUserProfileTsk(
			Context context, 
			UserProfile.User user, 
			List<UserProfile.PayMethod> paymentMethodList, 
			UserProfile.Application app, 
			Bitmap photo) {
		super(context, TAG);
		
		mUser = user;
		mPaymentMethodList = paymentMethodList;
		mApp = app;
		mPhoto = photo;
	}
	
	public void setCallback(OnUpdateResult callback) {
		mCallback = callback;
	}

	@SuppressWarnings("resource")
	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);

		// Prepare connection
		OkHttpClient client = new OkHttpClient();
		mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_UPDATE_PROFILE));
		// Headers are added right after opening and before the body is written, because request
		// properties can no longer be added once the connection is connected.
		fillupHttpHeader();
		
		InputStream is = null;
		OutputStream os = null;
		try {
			// Open connection.
			mConn.setRequestMethod("POST");
			mConn.setDoOutput(true);
			mConn.setDoInput(true);
			os = mConn.getOutputStream();
			// The body has to be written before getResponseCode, which completes the request and
			// waits for the reply.
			os.write(composeProfileData());
			
			int statusCode = mConn.getResponseCode();
			Log.i(TAG, "statusCode : " + statusCode);
			// Any code other than 200 skips parsing and leaves mStatus and mDesc null, while the
			// finally block still closes the streams and the connection.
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
			Utils.silentClose(os);
			closeHttpConnection();
		}

		return null;
	}
	
	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		if (mCallback != null && !isCancelled()) {
			mCallback.updateResult(mStatus, mDesc);
		}
	}
	
	@Override
	protected void onCancelled() {
		super.onCancelled();
		closeHttpConnection();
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
		// optString returns "" for a missing status, so an absent or empty status leaves mStatus
		// null and mDesc unset; the description is read only when a status is present.
		if (status == null || status.equals(JSONObject.NULL) || status.equals("")) {
			mStatus = null;
		} else {
			mStatus = status;
			mDesc = root.optString("description");
		}
	}
	
	/**
	 * Builds a body of the form
	 * {"user":{...},"paymentMethods":[...],"payment":{},"password":...,"notification":...,"geoLocalization":...}
	 * and encodes it as UTF-8 bytes.
	 */
	private byte[] composeProfileData() throws Exception {
		JSONObject object = new JSONObject();
		fillupUserData(object);
		fillupPaymentData(object);
		fillupApplicationData(object);
		return object.toString().getBytes("UTF-8");
	}
	
	private void fillupUserData(JSONObject root) throws Exception {
		JSONObject user = new JSONObject();
		user.put("lastName", mUser.getLastName());
		// The icon key is present only when a photo was supplied; otherwise the user object has no
		// icon entry at all.
		if (mPhoto != null) {
			user.put("icon", PicUtils.encryptBitmap(mContext.getResources(), mPhoto));
		}
		user.put("gender", mUser.getGender());
		user.put("birthDate", mUser.getBirthDate());
		user.put("emailAddress", mUser.getEmailAddress());
		user.put("firstName", mUser.getFirstName());
		root.put("user", user);
	}
	
	private void fillupPaymentData(JSONObject root) throws Exception {
		JSONObject payment = new JSONObject();
		// mPaymentMethodList must not be null, and an empty list sends an empty paymentMethods
		// array. Index i keeps list order, so two methods become array entries 0 and 1.
		int size = mPaymentMethodList.size();
		JSONArray methods = new JSONArray();
		for (int i = 0; i < size; i++) {
			UserProfile.PayMethod payMethodData = mPaymentMethodList.get(i);
			JSONObject method = new JSONObject();
			method.put("paymentMethodTypeId", payMethodData.getPaymentMethodTypeId());
			method.put("paymentMethodId", payMethodData.getPaymentMethodId());
			method.put("account", payMethodData.getAccount());
			// A null bankCode is left out of the method object rather than sent as a null value.
			if (payMethodData.getBankCode() != null) {
				method.put("bankCode", payMethodData.getBankCode());
			}
			method.put("isDefault", payMethodData.getIsDefault());
			methods.put(i, method);
		}
		root.put("paymentMethods", methods);
		root.put("payment", payment);
	}
	
	private void fillupApplicationData(JSONObject root) throws Exception {
		root.put("password", mApp.getPassword());
		root.put("notification", mApp.getNotification());
		root.put("geoLocalization", mApp.getGeoLocalization());
	}

	/**
	 * Receives status and desc as parseResponse left them; status is null when the update could
	 * not be confirmed.
	 */
	public interface OnUpdateResult {
		void updateResult(String status, String desc);
	}
}
