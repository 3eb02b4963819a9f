/*
 * Sends a password-reset request for one email address and reports a success flag and the server's
 * description through OnForgetPasswordResult. The stored token and the email travel as request
 * headers set by fillupHttpHeader. doInBackground posts and reads the body only on HTTP 200.
 * parseResponse then turns the JSON status into mResult and mDesc, which onPostExecute hands to
 * the callback.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

public class ForgetPasswordTsk extends BaseTask<Void, Void, Void> {

    private static final String TAG = "ForgetPasswordTsk";
    
    private String mUserEmail;
    
    private OnForgetPasswordResult mCallback;
    private boolean mResult;
    private String mDesc;

    public void setCallback(OnForgetPasswordResult callback) {
        mCallback = callback;
    }
    
    public ForgetPasswordTsk(Context context, String userEmail) {
        super(context, TAG);
        
        mUserEmail = userEmail;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        
        OkHttpClient client = new OkHttpClient();
                        
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_FORGET_PASSWORD));
        
        fillupHttpHeader();
                
        InputStream is = null;
        
        try {
            // Output is enabled, but nothing is written to the body; the email reaches the server
            // only through the EMAIL_ADDRESS header.
            mConn.setDoOutput(true);

            mConn.setRequestMethod("POST");
            
            int statusCode = mConn.getResponseCode();
            Log.i(TAG, "statusCode : " + statusCode);
            
            // On a non-200 reply mResult keeps its default of false and mDesc stays null, so the
            // callback reports failure with no description.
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
        
        if (mCallback != null && !isCancelled()) {
            mCallback.forgetPasswordResult(mResult, mDesc);
        }
    }

    @Override
    protected void fillupHttpHeader() {
        mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
        mConn.addRequestProperty("EMAIL_ADDRESS", mUserEmail);
    }

    @Override
    protected void parseResponse(String content) throws Exception {
        JSONObject root = new JSONObject(content);
        Log.e(TAG, "content : " + content);
                
        // Cleared first, so a response without a status reports no description.
        mDesc = null;
        String status = root.optString("status");
        if ((status == null || status.equals("")) || status.equals(JSONObject.NULL)) {
            mResult = false;
        } else {
            String desc = root.optString("description");
            mDesc = desc;
            
            // Only the exact string OK counts as success. FAIL, or any other value such as
            // lower-case ok, sets false. In every case where a status is present, the server's
            // description is kept.
            if (status.equals("FAIL")) {
                mResult = false;
            } else if (status.equals("OK")) {
                mResult = true;
            } else {
                mResult = false;
            }
        }
    }
    
    public interface OnForgetPasswordResult {
        void forgetPasswordResult(boolean result, String desc);
    }
}
