/*
 * Fetches the missions available near a given latitude and longitude with an HTTP GET and hands
 * them to a registered callback. The constructor stores the coordinates. doInBackground opens the
 * connection, adds the token, session id and coordinates as headers, reads the body and parses it
 * into mRetData and mTotalMission. onPostExecute passes those two fields to the callback unless
 * the task was cancelled. The callback is only read at completion, so it must be set before the
 * task finishes.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.Mission;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Retrieve new missions from the server
 * 
 */
public final class GetMissionsTsk extends BaseTask<Void, Void, Void> {

	private static final String TAG = "GetMissionsTsk";

	public interface OnMissionsResult {
		/**
		 * called when the http request of getting mission list is completed
		 * 
		 * @param missions
		 *            mission list if it is successful, otherwise null if
		 *            failed.
		 */
		void missionsList(List<Mission> missions, int totalMissions);
	}

	private OnMissionsResult mCallback;

	private float mLat;

	private float mLng;

	/**
	 * Null unless the body parsed with status OK. It stays null on a non-200 response, an
	 * exception, or a FAIL or unrecognised status, so null tells the callback the request failed
	 * while an empty list means there are no missions.
	 */
	private List<Mission> mRetData;

	/**
	 * Taken from the total field only on status OK, otherwise left at its default of 0. It can
	 * differ from mRetData's size, because entries that are not objects are skipped.
	 */
	private int mTotalMission;

	public GetMissionsTsk(Context context, float lat, float lng) {
		super(context, TAG);

		mLat = lat;
		mLng = lng;
	}

	public void setCallback(OnMissionsResult callback) {
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);

		OkHttpClient client = new OkHttpClient();
		mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST,
				HttpUtils.ENTRY_GET_MISSIONS));
		// Headers have to be added before getResponseCode, because that call sends the request and
		// the connection then refuses new request properties.
		fillupHttpHeader();

		InputStream is = null;
		try {
			mConn.setRequestMethod("GET");

			int statusCode = mConn.getResponseCode();
			Log.i(TAG, "statusCode : " + statusCode);

			// On any status other than 200 the body is not read and both result fields keep their
			// defaults.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			is = mConn.getInputStream();

			String respContent = readResponse(is);
			parseResponse(respContent);
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "Exception", e);
			return null;
		} finally {
			// Runs on every path, including the early returns, so the stream and connection are
			// released even when no body was read.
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
		// A cancelled task never reports, even if parsing had already finished.
		if (mCallback != null && !isCancelled()) {
			mCallback.missionsList(mRetData, mTotalMission);
		}
	}

	@Override
	protected void fillupHttpHeader() {
		mConn.addRequestProperty("TOKEN",
				Prefs.getToken(mContext));
		mConn.addRequestProperty("SESSION_ID",
				UserInfoDbHelper.getInstance(mContext).getSessionId());
		// Coordinates are sent as Float.toString text, so 48.85f is sent as "48.85".
		mConn.addRequestProperty("LAT",
				String.valueOf(mLat));
		mConn.addRequestProperty("LNG",
				String.valueOf(mLng));
	}

	@Override
	protected void parseResponse(String content) throws Exception {
		parseMissionList(content);
	}

	private void parseMissionList(String respContent) throws JSONException {
		JSONObject content = new JSONObject(respContent);
		String status = content.optString("status");
		if (status == null || status.equals("")
				|| status.equals(JSONObject.NULL)) {
			mRetData = null;
		} else if (status.equals("FAIL")) {
			mRetData = null;
		} else if (status.equals("OK")) {
			// optInt returns 0 when total is missing or not numeric, which leads into the
			// empty-list branch below.
			int total = content.optInt("total");
			mTotalMission = total;
			// With total 0 the missions array is ignored and an empty, non-null list is returned.
			if (total == 0) {
				mRetData = new ArrayList<Mission>(0);
			} else {
				JSONArray array = content
						.optJSONArray("missions");
				// A nonzero total with a missing or non-array missions field yields null, the same
				// result as a failure.
				if (array == null || array.equals(JSONObject.NULL)) {
					mRetData = null;
				} else {
					int length = array.length();
					mRetData = new ArrayList<Mission>(length);
					// Cancellation is checked between entries. A cancel in the middle of the loop
					// leaves a partial list, which onPostExecute then does not deliver.
					for (int i = 0; i < length && !isCancelled(); i++) {
						JSONObject missionObj = array.optJSONObject(i);
						parseSingleMission(mRetData, missionObj);
					}
				}
			}
		} else {
			mRetData = null;
		}
	}

	private void parseSingleMission(List<Mission> ret, JSONObject missionObj) {
		// optJSONObject returns null for array items that are not objects, and those items are
		// skipped. With total 3 and one bad entry, the list holds 2 missions.
		if (missionObj != null && !missionObj.equals(JSONObject.NULL)) {
			Mission mission = new Mission();
			mission.setMissionId(missionObj
					.optString("missionId"));
			mission.setMissionName(missionObj
					.optString("missionName"));
			mission.setMissionTypeId(missionObj
					.optString("missionTypeId"));
			mission.setFromDate(missionObj
					.optString("fromDate"));
			mission.setThruDate(missionObj
					.optString("thruDate"));
			mission.setPartyId(missionObj
					.optString("partyId"));
			mission.setPartyName(missionObj
					.optString("partyName"));
			mission.setAddress(missionObj
					.optString("address"));
			// optDouble yields NaN for a missing or non-numeric coordinate, so such a mission gets
			// NaN for lat and lng.
			mission.setLat((float) missionObj
					.optDouble("latitude"));
			mission.setLng((float) missionObj
					.optDouble("longitude"));
			mission.setRewardTypeId(missionObj.optString("rewardTypeId"));
			mission.setReward(missionObj.optString("reward"));
			mission.setRewardUomId(missionObj.optString("rewardUomId"));
			// A missing timelimit becomes 0 through optLong, and missing string fields become
			// empty strings through optString.
			mission.setTimeLimit(missionObj.optLong("timelimit"));
			// The loyaltyPoints field is stored as the mission's second reward.
			mission.setReward2(missionObj.optString("loyaltyPoints"));
			ret.add(mission);
		}
	}

}
