/*
 * Sends a completed mission's answers to the server and reports the server's status string to a
 * registered callback. The constructor takes the mission id, the coordinates as strings, the
 * answered questions and optional comments. doInBackground puts the id and coordinates in headers,
 * writes a UTF-8 JSON body built by composeQuestionData, and stores the returned status in
 * mSubmitStatus for onPostExecute. Photo answers hold a file path that is encoded by PicUtils
 * before it goes into the body.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.util.PicUtils;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.util.Utils;
import com.squareup.okhttp.OkHttpClient;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * submit a mission to the server
 *
 */
public class SubmitMissionTsk extends BaseTask<Void, Void, Void> {
    
    private static final String TAG = "SubmitMissionTsk";
    
    public interface OnSubmitMissionResult {
        void submitMissionResult(String submitStatus);
    }
    
    private String mMissionId;
    
    private String mLatitude;
    
    private String mLongitude;
    
    private List<MissionQuestion> mQuestionList;
    
    private String mComments;
    
    private OnSubmitMissionResult mCallback;
    
    /**
     * Holds any non-empty status the server returns, such as OK or FAIL, unchanged. It is null on
     * a non-200 response, an exception, or a missing status.
     */
    private String mSubmitStatus;

    public SubmitMissionTsk(Context context, String missionId, String latitude, String longitude, List<MissionQuestion> questionList, String comments) {
        super(context, TAG);
        mMissionId = missionId;
        mLatitude = latitude;
        mLongitude = longitude;
        mQuestionList = questionList;
        mComments = comments;
    }

    public void setCallback(OnSubmitMissionResult callback) {
        mCallback = callback;
    }

    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        
        OkHttpClient client = new OkHttpClient();
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_SUBMIT_MISSION));
        fillupHttpHeader();
        
        InputStream is = null;
        OutputStream os = null;
        try {
            mConn.setRequestMethod("POST");
            // Output has to be enabled before getOutputStream, and the body has to be written
            // before getResponseCode sends the request.
            mConn.setDoOutput(true);
            mConn.setDoInput(true);
            
            os = mConn.getOutputStream();
            // The whole body is built in memory first, so every photo is encoded before the first
            // byte is written.
            os.write(composeQuestionData());
            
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
            // Both streams are closed on every path, whether or not the write or the response
            // succeeded.
            Utils.silentClose(os);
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
            mCallback.submitMissionResult(mSubmitStatus);
        }
    }
    
    @Override
    protected void fillupHttpHeader() {
        mConn.addRequestProperty("TOKEN", Prefs.getToken(mContext));
        mConn.addRequestProperty("SESSION_ID", UserInfoDbHelper.getInstance(mContext).getSessionId());
        mConn.addRequestProperty("MISSION_ID", mMissionId);
        // LAT and LNG are sent exactly as the constructor received them, with no formatting.
        mConn.addRequestProperty("LAT", mLatitude);
        mConn.addRequestProperty("LNG", mLongitude);
    }
    
    /**
     * Builds an object holding an answers array, with one element per question in list order, plus
     * a comments field that is left out when comments are null or empty. For two questions and no
     * comments, the body holds only an answers array of two objects.
     */
    private byte[] composeQuestionData() throws Exception{
        JSONObject object = new JSONObject();
        JSONArray questionArray = new JSONArray();
        try {
            MissionQuestion question;
            // mQuestionList must not be null; if it is, size() throws and the submission fails
            // through doInBackground's catch.
            for (int i = 0; i < mQuestionList.size(); i++) {
                question = mQuestionList.get(i);
                fillupSingleQuestion(questionArray, question);
            }
            
            object.put("answers", questionArray);
            if (mComments != null && !mComments.equals("")) {
                object.put("comments", mComments);
            }
        } catch (Exception e) {
            // An answer that can't be encoded fails the whole submission.
            throw e;
        }
        // The body is encoded as UTF-8 so that non-ASCII answers and comments are sent intact.
        return object.toString().getBytes("UTF-8");
    }
    
    /**
     * Each element carries questionId and an answer. For a photo question the stored answer is a
     * file path, and the picture at that path is encoded by PicUtils before it is sent.
     */
    private void fillupSingleQuestion(JSONArray questionArray, MissionQuestion question) throws Exception{
        JSONObject object = new JSONObject();
        object.put("questionId", question.getQuestionId());
        String questionTypeId = question.getQuestionTypeId();
        if(TextUtils.equals(questionTypeId, "PHOTO_QUESTION")) {
            String photoPath = question.getAnswer();
            Log.i(TAG, "answer = "+photoPath);
            // A photo question without a path gets no answer key. The other branches put the
            // answer even when it is null, and JSONObject.put with a null value leaves the key out
            // as well.
            if (photoPath != null) {
                String photoEncrypt = PicUtils.encryptBitmap(mContext.getResources(), photoPath);
                object.put("answer", photoEncrypt);
            }
        } else if (TextUtils.equals(questionTypeId, "OPEN_QUESTION")) {
            object.put("answer", question.getAnswer());
        } else {
            object.put("answer", question.getAnswer());
        }
        questionArray.put(object);
    }
    
    @Override
    protected void parseResponse(String content) throws Exception {
        JSONObject root = new JSONObject(content);
        Log.e(TAG, "content : "+content);

        String status = root.optString("status");
        // Any non-empty status is passed on as it is; only a missing or empty status becomes null.
        if (status == null || status.equals("") || status.equals(JSONObject.NULL)) {
            mSubmitStatus = null;
        } else {
            mSubmitStatus = status;
        }
    }

}
