/*
 * Asks the server to assign a mission to the user and, when the server agrees, saves that mission
 * locally. The MISSION_ID header comes from the MissionDetail given to the constructor.
 * doInBackground sends a POST with no body. parseResponse records the status and description and,
 * on OK, stores the detail through MissionDbHelper. onPostExecute then passes the status and
 * description to the callback unless the task was cancelled.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.MissionDetail;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * Take a new mission from the server
 *
 */
public class TakeMissionTsk extends BaseTask<Void, Void, Void> {
    
    private static final String TAG = "TakeMissionTsk";
    
    public interface OnTakeMissionResult {
        void takeMission(String status, String description);
    }
    
    /**
     * Null when the response is non-200, an exception occurs, or the status field is missing;
     * otherwise it holds the server's status unchanged.
     */
    private String mTakeStatus;
    
    /**
     * Set only when a status is present. optString turns a missing description into an empty
     * string, not null.
     */
    private String mDesc;
    
    private MissionDetail mMissionDetail;
    
    private OnTakeMissionResult mCallback;

    /**
     * missionDetail must not be null, because its id is read for the header and the whole object
     * is saved on OK.
     */
    public TakeMissionTsk(Context context, MissionDetail missionDetail) {
        super(context, TAG);
        mMissionDetail = missionDetail;
    }

    public void setCallback(OnTakeMissionResult callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        
        OkHttpClient client = new OkHttpClient();
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_TAKE_MISSION));
        fillupHttpHeader();
        
        InputStream is = null;
        try {
            // Output is enabled but no body is written; the mission is identified only by its
            // header.
            mConn.setRequestMethod("POST");
            mConn.setDoOutput(true);
            mConn.setDoInput(true);
            
            int statusCode = mConn.getResponseCode();
            Log.i(TAG, "statusCode : "+statusCode);
            
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            
            is = mConn.getInputStream();
            
            String respContent = readResponse(is);
            parseResponse(respContent);
        } catch (Exception e) {
            Log.e(TAG, "Exception", e);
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
        
        // A cancelled task does not report, even if the mission was already saved.
        if (mCallback != null && !isCancelled()) {
            mCallback.takeMission(mTakeStatus, mDesc);
        }
    }
    
    @Override
    protected void fillupHttpHeader() {
        mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
        mConn.addRequestProperty("SESSION_ID", UserInfoDbHelper.getInstance(mContext).getSessionId());
        mConn.addRequestProperty("MISSION_ID", mMissionDetail.getMissionId());
    }
    
    @Override
    protected void parseResponse(String content) throws Exception {
        JSONObject root = new JSONObject(content);
        String status = root.optString("status");
        if (status == null || status.equals("") || status.equals(JSONObject.NULL)) {
            mTakeStatus = null;
        } else {
            mTakeStatus = status;
            // The save happens during parsing, before the callback runs, so the mission is already
            // stored when the caller sees OK.
            if (TextUtils.equals(mTakeStatus, "OK")) {
                MissionDbHelper.getInstance(mContext).saveMission(mMissionDetail);
            }
            // The description is read for every non-empty status, so it reaches the caller with
            // FAIL as well as with OK.
            mDesc = root.optString("description");
        }
    }

}
