/*
 * Downloads the full description of one mission, including its questions and their answer choices,
 * and delivers it as a MissionDetail through OnMissionDetailResult. The token, session id and
 * mission id go out as request headers and the request is posted. On HTTP 200, parseResponse
 * copies the mission object's fields into a new MissionDetail, and parseQuestion and parseChoice
 * build the nested lists. Failure paths before the mission object is found leave mMissionDetail
 * null, and onPostExecute passes it on as it stands.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.util.Log;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.http.HttpUtils;
import com.evvenix.app.pojo.MissionDetail;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.pojo.MissionQuestionChoice;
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

public class GetMissionDetailTsk extends BaseTask<Void, Void, Void> {

    private static final String TAG = "GetMissionDetailTsk";
    
    private OnMissionDetailResult mCallback;
    
    private MissionDetail mMissionDetail;
    private String mMissionId;

    public void setCallback(OnMissionDetailResult callback) {
        mCallback = callback;
    }
    
    public GetMissionDetailTsk(Context context, String missionId) {
        super(context, TAG);
        
        mMissionId = missionId;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        super.doInBackground(params);
        
        OkHttpClient client = new OkHttpClient();
        
        mConn = client.open(HttpUtils.fixRequestUrl(HttpUtils.HOST, HttpUtils.ENTRY_GET_MISSION_DETAIL));
        
        fillupHttpHeader();
        
        InputStream is = null;
        
        try {
            mConn.setRequestMethod("POST");
            
            int statusCode = mConn.getResponseCode();
            Log.i(TAG, "statusCode : " + statusCode);
            
            // A non-200 reply returns before parsing, so the callback receives null.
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
            // Callers get null when the request fails, when the status is not OK, or when the
            // mission object is absent.
            mCallback.missionDetail(mMissionDetail);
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
        Log.e(TAG, "content : " + content);
        JSONObject root = new JSONObject(content);
        
        String status = root.optString("status");
        if ((status == null || status.equals("")) || status.equals(JSONObject.NULL)) {
            mMissionDetail = null;
        } else {
            if (status.equals("FAIL")) {
                mMissionDetail = null;
            } else if (status.equals("OK")) {
                // Only status OK together with a mission object produces a detail; every other
                // status, including FAIL, yields null.
                JSONObject missionObj = root.optJSONObject("mission");
                if (missionObj == null || missionObj.equals(JSONObject.NULL)) {
                    mMissionDetail = null;
                } else {
                    mMissionDetail = new MissionDetail();
                    // Each optString call returns an empty string when its key is absent, so none
                    // of these string fields is ever null because a key is missing.
                    mMissionDetail.setPartyName(missionObj.optString("partyName"));
                    mMissionDetail.setStatusId(missionObj.optString("statusId"));
                    mMissionDetail.setMissionName(missionObj.optString("missionName"));
                    mMissionDetail.setMissionId(missionObj.optString("missionId"));
                    mMissionDetail.setRewardTypeId(missionObj.optString("rewardTypeId"));
                    mMissionDetail.setThruDate(missionObj.optString("thruDate"));
                    mMissionDetail.setReward(missionObj.optString("reward"));
                    mMissionDetail.setFromDate(missionObj.optString("fromDate"));
                    mMissionDetail.setPartyId(missionObj.optString("partyId"));
                    mMissionDetail.setRewardUomId(missionObj.optString("rewardUomId"));
                    mMissionDetail.setMissionTypeId(missionObj.optString("missionTypeId"));
                    mMissionDetail.setAddress(missionObj.optString("address"));
                    mMissionDetail.setDistance(missionObj.optString("distance"));
                    mMissionDetail.setLatitude(missionObj.optString("latitude"));
                    mMissionDetail.setLongitude(missionObj.optString("longitude"));
                    // Question parsing can throw (see parseQuestion). If it does, the detail is
                    // already assigned but has no question list, time limit or loyalty points.
                    mMissionDetail.setQuestionList(parseQuestion(missionObj.optJSONArray("questions")));
                    
                    // The time limit key is the lower-case timelimit and defaults to 0 when
                    // absent. loyaltyPoints is stored as the second reward.
                    mMissionDetail.setTimeLimit(missionObj.optLong("timelimit"));
                    mMissionDetail.setReward2(missionObj.optString("loyaltyPoints"));
                }
            } else {
                mMissionDetail = null;
            }
        }
    }
    
    /**
     * Turns the questions array into MissionQuestion objects in array order and skips entries that
     * are not JSON objects. An absent array gives null, not an empty list.
     */
    private List<MissionQuestion> parseQuestion(JSONArray questions) throws JSONException {
        
        List<MissionQuestion> questionList;
        if ((questions == null || questions.equals("")) || questions.equals(JSONObject.NULL)) {
            questionList = null;
        } else {
            int size = questions.length();
            questionList = new ArrayList<MissionQuestion>(size);
            for (int i = 0; i < size; i++) {
                
                JSONObject questionObj = questions.optJSONObject(i);
                if (questionObj == null || questionObj.equals("") || questionObj.equals(JSONObject.NULL)) {
                    continue;
                } else {
                    MissionQuestion question = new MissionQuestion();
                    question.setStatusId(questionObj.optString("statusId"));
                    question.setQuestionTypeId(questionObj.optString("questionTypeId"));
                    question.setQuestionId(questionObj.optString("questionId"));
                    question.setName(questionObj.optString("name"));
                    // sequenceNum arrives as text and is parsed to an int, so "3" becomes 3. A
                    // missing key gives an empty string, which makes Integer.valueOf throw
                    // NumberFormatException and ends the whole parse in doInBackground's catch.
                    question.setSequenceNum(Integer.valueOf(questionObj.optString("sequenceNum")));
                    // A question without choices gets a null choice list rather than an empty one.
                    question.setChoiceList(parseChoice(questionObj.optJSONArray("choices")));
                    
                    question.setVisible(questionObj.optString("visible"));
                    
                    questionList.add(question);
                }
                
            }
        }
        return questionList;
    }
    
    /**
     * Mirrors parseQuestion for choices: array order is kept, non-object entries are skipped, and
     * an absent array gives null. Here sequenceNum stays a string, so it cannot throw.
     */
    private List<MissionQuestionChoice> parseChoice(JSONArray choices) throws JSONException {
        List<MissionQuestionChoice> choiceList;
        if (choices == null || choices.equals("") || choices.equals(JSONObject.NULL)) {
            choiceList = null;
        } else {
            int size = choices.length();
            choiceList = new ArrayList<MissionQuestionChoice>(size);
            for (int i = 0; i < size; i++) {
                JSONObject choiceObj = choices.optJSONObject(i);
                if (choiceObj == null || choiceObj.equals("") || choiceObj.equals(JSONObject.NULL)) {
                    continue;
                } else {
                    MissionQuestionChoice choice = new MissionQuestionChoice();
                    choice.setChoiceId(choiceObj.optString("choiceId"));
                    choice.setDescription(choiceObj.optString("description"));
                    choice.setSequenceNum(choiceObj.optString("sequenceNum"));
                    // The has check means choices without a next-question link leave the next id
                    // unset instead of receiving an empty string.
                    if (choiceObj.has("nextQuestionId")) {
                        choice.setNextId(choiceObj.optString("nextQuestionId"));
                    }
                    
                    choiceList.add(choice);
                }
            }
        }
        return choiceList;
    }
    
    public interface OnMissionDetailResult {
        void missionDetail(MissionDetail mission);
    }
}
