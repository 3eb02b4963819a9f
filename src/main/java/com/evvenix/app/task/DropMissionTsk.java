/*
 * Asks the server to drop one mission and reports the server's status and description back through
 * OnDropResult. doInBackground opens mConn and lets fillupHttpHeader add the token, session id and
 * mission id as request headers. It then posts with no body and, on HTTP 200 only, reads the body
 * and hands it to parseResponse, which fills mStatus and mDesc. onPostExecute passes those two
 * fields to the callback on the UI thread.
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

public class DropMissionTsk extends BaseTask<Void, Void, Void> {

    private static final String TAG = "DropMissionTsk";
    
    private OnDropResult mCallback;
    
    private String mMissionId;
    private String mStatus;
    private String mDesc;

    public void setCallback(OnDropResult callback) {
        mCallback = callback;
    }
    
    public DropMissionTsk(Context context, String missionId) {
        super(context, TAG);
        
        mMissionId = missionId;
    }

    @Override
    protected Void doInBackground(Void... params) {
        OkHttpClient client = new OkHttpClient();
        
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_DROP_MISSION));
        
        fillupHttpHeader();
                
        InputStream is = null;
        
        try {
            mConn.setRequestMethod("POST");
            
            int statusCode = mConn.getResponseCode();
            Log.i(TAG, "statusCode : " + statusCode);
            
            // A non-200 reply skips parsing, so the callback later gets whatever mStatus and mDesc
            // already hold, which is null on a fresh task. The finally block still closes the
            // stream and the connection.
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
        
        // A failed request or a caught exception still reaches this point, so the callback
        // receives a null status and a null description.
        if (mCallback != null && !isCancelled()) {
            mCallback.dropResult(mStatus, mDesc);
        }
    }

    @Override
    protected void fillupHttpHeader() {
        Log.e(TAG, "mMissionId : " + mMissionId);
        mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
        mConn.addRequestProperty("SESSION_ID", UserInfoDbHelper.getInstance(mContext).getSessionId());
        mConn.addRequestProperty("MISSION_ID", mMissionId);
    }

    @Override
    protected void parseResponse(String content) throws Exception {
        JSONObject root = new JSONObject(content);
        Log.e(TAG, "root : " + root);
        String status = root.optString("status");
        // A missing status leaves mStatus null and never reads the description. Otherwise an empty
        // description also becomes null: {"status":"OK","description":""} gives status OK and a
        // null desc.
        if ((status == null || status.equals("")) || status.equals(JSONObject.NULL)) {
            mStatus = null;
        } else {
            mStatus = status;
            String desc = root.optString("description");
            if ((desc == null || desc.equals("")) || desc.equals(JSONObject.NULL)) {
                mDesc = null;
            } else {
                mDesc = desc;
            }
        }
        
    }
    
    public interface OnDropResult {
        void dropResult(String status, String desc);
    }
}
