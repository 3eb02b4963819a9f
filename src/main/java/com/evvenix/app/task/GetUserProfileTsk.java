/*
 * Fetches the signed-in user's profile with a GET that carries the token and session id headers,
 * and passes the profile, or null, to a registered callback. doInBackground reads the body, and
 * parseResponse fills mUserProfile only on status OK, leaving field extraction to
 * HttpUtils.parseUserProfile. onPostExecute reports the result unless the task was cancelled.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.UserProfile;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.net.HttpURLConnection;

import org.json.JSONObject;

/**
 * This task could retrieve user profile from the server
 *
 */
public class GetUserProfileTsk extends BaseTask<Void, Void, Void> {

    private static final String TAG = "GetUserProfileTsk";
    
    public interface OnGetUserProfileResult {
        /**
         * trigged when complete getting profile
         * 
         * @param profile
         *          user profile
         */
        void userProfileResult(UserProfile profile);
    }

    /**
     * Null on a non-200 response, an exception, or any status other than OK, so the callback's
     * single argument also serves as the success signal.
     */
    private UserProfile mUserProfile;
    
    private OnGetUserProfileResult mCallback;

    public GetUserProfileTsk(Context context) {
        super(context, TAG);
    }

    public void setCallback(OnGetUserProfileResult callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);

        OkHttpClient client = new OkHttpClient();
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_GET_USER_PROFILE));
        fillupHttpHeader();

        InputStream is = null;
        try {
            mConn.setRequestMethod("GET");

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
            // Runs after the early return too, so the connection is released on every path.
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

        // A cancelled task does not report, even if the profile was already parsed.
        if (mCallback != null && !isCancelled()) {
            mCallback.userProfileResult(mUserProfile);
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
        Log.e(TAG, "content : "+content);

        String status = root.optString("status");
        // optString gives an empty string when status is missing, which lands in this branch.
        if (status == null || status.equals("") || status.equals(JSONObject.NULL)) {
            mUserProfile = null;
        } else if (status.equals("FAIL")) {
            mUserProfile = null;
        } else if (status.equals("OK")) {
            // The profile object exists before parsing starts. If parseUserProfile throws, the
            // exception reaches doInBackground's catch, and onPostExecute reports the partly
            // filled profile rather than null.
            mUserProfile = new UserProfile();
            HttpUtils.parseUserProfile(root, mUserProfile);
        } else {
            mUserProfile = null;
        }
    }

}
