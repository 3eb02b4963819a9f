/*
 * Fetches the current user's missions, which the server sorts into four groups, and reports them
 * with a success flag to a registered callback. doInBackground sends a POST with token and session
 * id headers and no body. parseResponse sets mSuccess from the status field and fills one list per
 * group. onPostExecute passes the flag and all four lists to the callback unless the task was
 * cancelled. The four group parsers share one shape: each reads the missions array of its group
 * object and adds one brief per entry through parseSingleBriefMission.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.MyMissionBrief;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Retrieve my mission details from the server
 * 
 */
public class GetMyMissionsTsk extends BaseTask<Void, Void, Void> {

	private static final String TAG = "GetMyMissionsTsk";
	
	public interface OnMyMissionsResult {
		/**
		 * triggered when the task complete
		 * 
		 * @param ongoingList
		 *            mission list,or null
		 */
		void myMissions(boolean success, 
                List<MyMissionBrief> ongoingList,
				List<MyMissionBrief> underValidationList,
				List<MyMissionBrief> dismissedList, 
                List<MyMissionBrief> validatedList);
	}

	private OnMyMissionsResult mCallback;

    /**
     * Becomes true only when the status is OK. A non-200 response or an exception leaves it false
     * with all four lists null.
     */
    private boolean mSuccess;

	/**
	 * Each list stays null unless its group object and that group's missions array were both
	 * present. An OK response can therefore report success while some lists are null, so callers
	 * have to check every list.
	 */
	private List<MyMissionBrief> mMissionBriefOngoingList;
	private List<MyMissionBrief> mMissionBriefUnderValidationList;
	private List<MyMissionBrief> mMissionBriefDismissedList;
	private List<MyMissionBrief> mMissionBriefValidatedList;

	public GetMyMissionsTsk(Context context) {
		super(context, TAG);

        mSuccess = false;
	}

	public void setCallback(OnMyMissionsResult callback) {
		mCallback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		super.doInBackground(params);

		OkHttpClient client = new OkHttpClient();
		mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST,
				HttpUtils.ENTRY_GET_MY_MISSIONS));
		fillupHttpHeader();

        InputStream is = null;
		try {
			// No body is written with this POST; the user is identified only by the headers.
			mConn.setRequestMethod("POST");

			int statusCode = mConn.getResponseCode();
			Log.i(TAG, "statusCode : " + statusCode);

			// A non-200 response leaves mSuccess false, so the callback reports failure with four
			// null lists.
			if (statusCode != HttpURLConnection.HTTP_OK) {
				return null;
			}

			is = mConn.getInputStream();

			String respContent = readResponse(is);
			parseResponse(respContent);
		} catch (Exception e) {
			Log.e(TAG, "Exception", e);
			e.printStackTrace();
			return null;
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

		// Not invoked after cancellation, even when parsing had completed.
		if (mCallback != null && !isCancelled()) {
			mCallback
					.myMissions(mSuccess, 
                                mMissionBriefOngoingList,
                                mMissionBriefUnderValidationList,
                                mMissionBriefDismissedList,
                                mMissionBriefValidatedList);
		}
	}

	@Override
	protected void fillupHttpHeader() {
		mConn.addRequestProperty("TOKEN",
				Prefs.getToken(mContext));
		mConn.addRequestProperty("SESSION_ID",
				UserInfoDbHelper.getInstance(mContext).getSessionId());
	}

	@Override
	protected void parseResponse(String content) throws Exception {
		JSONObject root = new JSONObject(content);
        Log.e(TAG, "content : " + content);
        
        String status = root.optString("status");
        // optString returns an empty string when status is missing, which lands in this branch and
        // clears every result.
        if (status == null || status.equals("") || status.equals(JSONObject.NULL)) {
            mSuccess = false;
            mMissionBriefValidatedList = null;
            mMissionBriefDismissedList = null;
            mMissionBriefUnderValidationList = null;
            mMissionBriefOngoingList = null;
        } else if (status.equals("FAIL")) {
            mSuccess = false;
            mMissionBriefValidatedList = null;
            mMissionBriefDismissedList = null;
            mMissionBriefUnderValidationList = null;
            mMissionBriefOngoingList = null;
		} else if (status.equals("OK")) {
            // Success is recorded from the status alone, before any group is parsed.
            mSuccess = true;

			// parse ongoing missions
			JSONObject missionObj = root
					.optJSONObject("ongoing_missions");
			// Groups are read from the keys ongoing_missions, verifying_missions, droped_missions
			// and finished_missions, in that order. The key spellings have to match the server's
			// exactly.
			parseOngoingMissions(missionObj);
            
			// parse under validation missions
            missionObj = root
                    .optJSONObject("verifying_missions");
            parseUnderValidationMissions(missionObj);

			// parse dismissed missions
            missionObj = root
                    .optJSONObject("droped_missions");
            parseDismissedMissions(missionObj);

			// parse validated missions
			missionObj = root
					.optJSONObject("finished_missions");
			parseValidatedMissions(missionObj);
		} else {
            mSuccess = false;
            mMissionBriefValidatedList = null;
            mMissionBriefDismissedList = null;
            mMissionBriefUnderValidationList = null;
            mMissionBriefOngoingList = null;
		}
	}

    /**
     * Fills mMissionBriefOngoingList from the group's missions array. A missing group object, or a
     * missing or non-array missions field, leaves the list null, while an empty array gives an
     * empty list. The missionObj parameter is reused as the loop variable for each entry.
     */
    private void parseOngoingMissions(JSONObject missionObj) throws Exception{
        if (missionObj != null && !missionObj.equals("")
                && !missionObj.equals(JSONObject.NULL)) {
            JSONArray array = missionObj
                    .optJSONArray("missions");
            if (array != null && !array.equals("")
                    && !array.equals(JSONObject.NULL)) {
                int length = array.length();
                mMissionBriefOngoingList = new ArrayList<MyMissionBrief>(length);
                
                // Cancellation is checked before each entry. A cancel in the middle of the loop
                // leaves a partial list, which onPostExecute then does not deliver.
                for (int i = 0; !isCancelled() && i < length; i++) {
                    missionObj = array.optJSONObject(i);
                    parseSingleBriefMission(mMissionBriefOngoingList, missionObj);
                }
            }
        }
    }
    
    /**
     * Same steps as parseOngoingMissions, writing mMissionBriefUnderValidationList from the group
     * passed in for verifying_missions.
     */
    private void parseUnderValidationMissions(JSONObject missionObj) throws Exception{
        if (missionObj != null && !missionObj.equals("")
                && !missionObj.equals(JSONObject.NULL)) {
            JSONArray array = missionObj
                    .optJSONArray("missions");
            if (array != null && !array.equals("")
                    && !array.equals(JSONObject.NULL)) {
                int length = array.length();
                mMissionBriefUnderValidationList = new ArrayList<MyMissionBrief>(length);
                
                for (int i = 0; !isCancelled() && i < length; i++) {
                    missionObj = array.optJSONObject(i);
                    parseSingleBriefMission(mMissionBriefUnderValidationList, missionObj);
                }
            }
        }
    }

    /**
     * Same steps as parseOngoingMissions, writing mMissionBriefDismissedList from the group passed
     * in for droped_missions.
     */
    private void parseDismissedMissions(JSONObject missionObj) throws Exception{
        if (missionObj != null && !missionObj.equals("")
                && !missionObj.equals(JSONObject.NULL)) {
            JSONArray array = missionObj
                    .optJSONArray("missions");
            if (array != null && !array.equals("")
                    && !array.equals(JSONObject.NULL)) {
                int length = array.length();
                mMissionBriefDismissedList = new ArrayList<MyMissionBrief>(length);
                
                for (int i = 0; !isCancelled() && i < length; i++) {
                    missionObj = array.optJSONObject(i);
                    parseSingleBriefMission(mMissionBriefDismissedList, missionObj);
                }
            }
        }
    }

    /**
     * Same steps as parseOngoingMissions, writing mMissionBriefValidatedList from the group passed
     * in for finished_missions.
     */
    private void parseValidatedMissions(JSONObject missionObj) throws Exception{
        if (missionObj != null && !missionObj.equals("")
                && !missionObj.equals(JSONObject.NULL)) {
            JSONArray array = missionObj
                    .optJSONArray("missions");
            if (array != null && !array.equals("")
                    && !array.equals(JSONObject.NULL)) {
                int length = array.length();
                mMissionBriefValidatedList = new ArrayList<MyMissionBrief>(length);
                
                for (int i = 0; !isCancelled() && i < length; i++) {
                    missionObj = array.optJSONObject(i);
                    parseSingleBriefMission(mMissionBriefValidatedList, missionObj);
                }
            }
        }
    }

    /**
     * Builds one brief from an array entry and appends it to the given list. Null entries, which
     * optJSONObject returns for items that are not objects, are skipped, so a list can be shorter
     * than its array: three items with one string among them give two briefs.
     */
    private void parseSingleBriefMission(List<MyMissionBrief> briefMissionList, JSONObject briefMissionObj) throws Exception{
        if (briefMissionObj != null && !briefMissionObj.equals("")
                && !briefMissionObj.equals(JSONObject.NULL)) {
            MyMissionBrief briefMission = new MyMissionBrief();
            briefMission.setStatusId(briefMissionObj
                    .optString("statusId"));
            briefMission.setMissionName(briefMissionObj
                    .optString("missionName"));
            briefMission.setMissionId(briefMissionObj
                    .optString("missionId"));
            briefMission.setReward(briefMissionObj
                    .optString("reward"));
            briefMission.setFromDate(briefMissionObj
                    .optString("fromDate"));
            briefMission.setAddress(briefMissionObj
                    .optString("address"));
            briefMission.setUomId(briefMissionObj
                    .optString("uomId"));
            // Coordinates are kept as strings here, unlike in GetMissionsTsk, so a missing
            // coordinate becomes an empty string rather than NaN.
            briefMission.setLongitude(briefMissionObj
                    .optString("longitude"));
            briefMission.setLatitude(briefMissionObj
                    .optString("latitude"));
            // A missing timelimit becomes 0 through optLong, and loyaltyPoints is stored as the
            // second reward.
            briefMission.setTimeLimit(briefMissionObj.optLong("timelimit"));
            briefMission.setReward2(briefMissionObj.optString("loyaltyPoints"));
            briefMissionList.add(briefMission);
        }
    }

}
