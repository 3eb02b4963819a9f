/*
 * Registers a push-messaging registration id with the app's server, and retries once after a
 * randomized pause if the first try fails with an I/O error. register stores the context in a
 * static field and then calls post. post opens the shared static mConn, adds the token,
 * registration id and device type headers, sends a POST, and passes the response body to
 * parseResponse, which saves any returned device id. mContext must be set before post runs,
 * because both the headers and the device-id save read it.
 */
package com.evvenix.app.gcm;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.google.android.gcm.GCMRegistrar;
import com.squareup.okhttp.OkHttpClient;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.util.Random;

import org.json.JSONObject;

/**
 * Helper class used to communicate with the server.
 */
public class ServerUtilities {

	// how many times to attempt
	private static final int MAX_ATTEMPTS = 2;
	// wait base time between attempts
	private static final int BACKOFF_MILLI_SECONDS = 2000;

	protected static Context mContext;
	private static final String TAG = "GCMServerUtilities";
	private static final Random random = new Random();
	
	protected static HttpURLConnection mConn;

	/**
	 * Register this account/device pair within the server
	 */
	public static void register(final Context context, final String regId) {
		Log.i(TAG, "registering device (regId = " + regId + ")");

		mContext = context;

		// The first wait is 2000 ms plus 0–999 ms of jitter, for example 2000 + 437 = 2437 ms.
		// With MAX_ATTEMPTS at 2, at most one sleep happens.
		long backoff = BACKOFF_MILLI_SECONDS + random.nextInt(1000);
		for (int i = 1; i <= MAX_ATTEMPTS; i++) {
			Log.d(TAG, "Attempt #" + i + " to register");
			try {
				post(regId);
				// Reached whenever post returns without throwing. A non-I/O exception inside post,
				// such as a JSON error, is only logged there, so it also ends up here.
				GCMRegistrar.setRegisteredOnServer(context, true);
				return;
			} catch (IOException e) {
				// Retry on any I/O error.
				Log.e(TAG, "Failed to register on attempt " + i + ":" + e);
				if (i == MAX_ATTEMPTS) {
					break;
				}
				try {
					Log.d(TAG, "Sleeping for " + backoff + " ms before retry");
					Thread.sleep(backoff);
				} catch (InterruptedException e1) {
					// Interrupted - stop retrying.
					Log.d(TAG, "Thread interrupted: abort remaining retries!");
					// Restores the interrupt flag so code higher up this thread can still see the
					// interruption.
					Thread.currentThread().interrupt();
					return;
				}
				// increase backoff exponentially
				backoff *= 2;
			}
		}
	}

	// Issue a POST request to the server.
	private static void post(String regId)
			throws IOException {

		OkHttpClient client = new OkHttpClient();
		String addr2 = HttpUtils.HOST;
		String path = HttpUtils.ENTRY_DEVICE_REGISTER;
		mConn = client.open(HttpUtils.fixRequestUrl(addr2, path));
		
		// Headers must be added before getResponseCode, which opens the connection and sends the
		// request.
		fillupHttpHeader(regId);
		
		Log.i(TAG, "URL = " + mConn.getURL());
		
		InputStream is = null;

		try {
			mConn.setDoOutput(true);
			mConn.setRequestMethod("POST");

			final int statusCode = mConn.getResponseCode();
			Log.i(TAG, "statusCode : " + statusCode);
			if (statusCode != HttpURLConnection.HTTP_OK) {
				throw new IOException("Post failed with error code " + statusCode);
			}
			
			is = mConn.getInputStream();
			String respContent = readResponse(is);
			parseResponse(respContent);
			return;

		} catch (IOException e) {
			// register retries on it and does not mark the device as registered.
			throw e;
		} catch (Exception e1) {
			Log.e(TAG, "Exception", e1);
		} finally {
			Utils.silentClose(is);
			closeHttpConnection();
		}
	}
	
	protected static void fillupHttpHeader(String regId){
		mConn.addRequestProperty(
				HttpUtils.H_TOKEN,
				Prefs.getToken(mContext));
		
		mConn.addRequestProperty(
				HttpUtils.H_REGISTRATION_ID, regId);
		
		mConn.addRequestProperty(HttpUtils.H_DEVICE_TYPE,
				HttpUtils.H_DEVICE_TYPE_VALUE);
	}
	
	protected static String readResponse(InputStream is)
			throws IOException {
		// Line terminators are dropped, so "{\"a\":\n1}" becomes "{\"a\":1}". The reader uses the
		// platform default charset.
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		StringBuilder sb = new StringBuilder();
		String line = null;
		while ((line = br.readLine()) != null) {
			sb.append(line);
		}
		return sb.toString();
	}
	
	protected static void parseResponse(String respContent) throws Exception{
		JSONObject root = new JSONObject(respContent);
		
		Log.e(TAG, "content : " + respContent);
		
		// optString yields "" for a missing key, so an absent status returns here just like
		// "FAIL". Any status other than "OK" also saves nothing.
		String value = root.optString(HttpUtils.RESP_STATUS);
		if (value == null || value.equals("") || value.equals(JSONObject.NULL)
				|| value.equals(HttpUtils.STATUS_FAIL)) {
			return;
		}
		
		if (value.equals(HttpUtils.STATUS_OK)) {
			// The device id is stored only when the status is "OK" and the id is non-empty.
			value = root.optString(HttpUtils.RESP_DEVICE_ID);
			if (value != null && (value.equals("")
					|| value.equals(JSONObject.NULL))) {
				return;
			}
			Prefs.saveDeviceId(mContext, value);
		} 
		
	}
	
	protected static void closeHttpConnection() {
		// Nulling the field after disconnecting makes a repeated call harmless and gives the next
		// post a fresh connection.
		if (mConn != null) {
			mConn.disconnect();
			mConn = null;
		}
	}
	

}
