/*
 * Asks the server for the current status of one mission and reports it as a single string through
 * OnMissionStatusResult. doInBackground sends a GET carrying the token, session id and mission id
 * headers and reads the body only on HTTP 200. parseResponse pulls the status out of the nested
 * mission object into mMissionStatus, which onPostExecute hands to the callback.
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
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class GetMissionStatusTsk extends BaseTask<Void, Void, Void> {

    private static final String TAG = "GetMissionStatusTsk";
    
    private String mMissionId;
    private OnMissionStatusResult mCallback;
    
    private String mMissionStatus;
    
    public void setCallback(OnMissionStatusResult callback) {
        mCallback = callback;
    }
    
    public GetMissionStatusTsk(Context context, String missionId) {
        super(context, TAG);
        
        mMissionId = missionId;
        
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        
        OkHttpClient client = new OkHttpClient();
        
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_GET_MISSION_STATUS));
        
        fillupHttpHeader();
        
        InputStream is = null;
        
        try {
            
            mConn.setRequestMethod("GET");
            
            int statusCode = mConn.getResponseCode();
            Log.i(TAG, "statusCode : " + statusCode);
            
            // A non-200 reply skips parsing, leaving mMissionStatus null for the callback.
            if (statusCode != HttpURLConnection.HTTP_OK) {
                return null;
            }
            
            is = mConn.getInputStream();
            String respContent = readResponse(is);
            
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
        // A null status therefore stands for every failure: network error, non-200 reply, server
        // FAIL or unknown status, or a missing mission object.
        if (mCallback != null && !isCancelled()) {
            mCallback.missionStatus(mMissionStatus);
        }
    }

    @Override
    protected void fillupHttpHeader() {
        mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
        mConn.addRequestProperty("SESSION_ID", UserInfoDbHelper.getInstance(mContext).getSessionId());
        mConn.addRequestProperty("MISSION_ID", mMissionId);
    }

    @Override
    protected void parseResponse(String content) throws Exception {
        JSONObject root = new JSONObject(content);
                
        String status = root.optString("status");
        
        // There are two status fields. The top-level one says whether the call succeeded, and only
        // when it is OK is the mission's own status read.
        if ((status == null || status.equals("")) || status.equals(JSONObject.NULL)) {
            mMissionStatus = null;
        } else {
            if (status.equals("FAIL")) {
                mMissionStatus = null;
            } else if (status.equals("OK")) {
                JSONObject missionObj = root.optJSONObject("mission");
                if (missionObj == null || missionObj.equals(JSONObject.NULL)) {
                    mMissionStatus = null;
                } else {
                    // Example: {"status":"OK","mission":{"status":"X"}} yields X. A mission object
                    // without a status key yields an empty string, not null.
                    mMissionStatus = missionObj.optString("status");
                }
            } else {
                mMissionStatus = null;
            }
        }
    }
    
    public interface OnMissionStatusResult {
        void missionStatus(String status);
    }
}
