/*
 * Loads the stored answers and timing for one mission off the UI thread and hands them back
 * through OnTaskInfoResult. doInBackground passes the caller's question list to
 * MissionDbHelper.fillupAnswer4Question. It then reads the mission's time limit and taken time
 * from the first row returned by getMissionTimeRelate. onPostExecute returns that same list object
 * together with the two numbers.
 */
package com.evvenix.app.task;

import android.content.Context;
import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.pojo.MissionQuestion;

import java.util.List;

public class GatherTaskInfoTsk extends AsyncTask<Void, Void, Void> {
    
    private Context mContext;
    
    private List<MissionQuestion> mQuestionList;
    
    private long mTimeLimit;
    private long mTakeTime;
    
    private OnTaskInfoResult mCallback;
    
    private String mMissionId;
    
    public GatherTaskInfoTsk(Context context, String missionId, List<MissionQuestion> questionList) {
        mContext = context;
        mMissionId = missionId;
        mQuestionList = questionList;
    }
    
    public void setCallback(OnTaskInfoResult callback) {
        mCallback = callback;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        Log.d("duo", "debug");
        MissionDbHelper.getInstance(mContext).fillupAnswer4Question(mMissionId, mQuestionList);
        
        Cursor c = MissionDbHelper.getInstance(mContext).getMissionTimeRelate(mMissionId);
        // Column 0 is read as the time limit and column 1 as the time taken. With a null cursor or
        // an empty one, both values stay 0.
        if (c != null) {
            boolean exist = c.moveToFirst();
            if (exist) {
                mTimeLimit = c.getLong(0);
                mTakeTime = c.getLong(1);
                c.close();
            } else {
                c.close();
                return null;
            }
        }
        
        return null;
    }
    
    @Override
    protected void onCancelled() {
        super.onCancelled();
        
        // Clearing the callback means nothing is delivered once the task has been cancelled.
        mCallback = null;
    }
    
    @Override
    protected void onPostExecute(Void result) {
        super.onPostExecute(result);
        
        if (!isCancelled() && mCallback != null) {
            mCallback.onTaskInfo(mQuestionList, mTimeLimit, mTakeTime);
        }
            
    }
    
    public interface OnTaskInfoResult {
        void onTaskInfo(List<MissionQuestion> questionList, long timeLimit, long takeTime);
    }

}
