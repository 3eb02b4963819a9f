/*
 * Deletes, on a background thread, the picture files that photo-question answers point to in the
 * list given to the constructor. Only questions whose type id is PHOTO_QUESTION and whose answer
 * is non-null are touched. A null list makes the task do nothing, and the result of each delete is
 * ignored.
 */
package com.evvenix.app.task;

import android.os.AsyncTask;

import com.evvenix.app.pojo.MissionQuestion;

import java.io.File;
import java.util.List;

public class DelCachedPictureTsk extends AsyncTask<Void, Void, Void> {
    
    private List<MissionQuestion> mQuestionList;
    
    public DelCachedPictureTsk(List<MissionQuestion> questionList) {
        mQuestionList = questionList;
    }
    
    @Override
    protected Void doInBackground(Void... params) {
        if (mQuestionList != null) {
            for (MissionQuestion question : mQuestionList) {
                if (question.getQuestionTypeId().equals("PHOTO_QUESTION")) {
                    // for photo questions the answer is the path of the cached picture
                    String answer = question.getAnswer();
                    if (answer != null) {
                        File file = new File(answer);
                        // File.delete returns false rather than throwing when the file is already
                        // gone, so a picture removed earlier is skipped quietly.
                        file.delete();
                    }
                }
            }
            return null;
        } else {
            return null;
        }
    }

    
}
