/*
 * Adds the position of a mission and its MissionQuestion, both read from the intent extras.
 * Position is -1 and the question is null when the caller passed none.
 */
package com.evvenix.app;

import android.os.Bundle;

import com.evvenix.app.pojo.MissionQuestion;

/**
 * Base class of the activities concerning with specific mission.
 * 
 */
public class BaseTaskActivity extends BaseActivity {

	protected static final String EXTRA_TASK_POSITION = "extra_task_position";

	protected static final String EXTRA_TASK_DATA = "extra_task_data";

	protected int mTaskPostion;

	protected MissionQuestion mQuestion;

	@Override
	protected void onCreate(Bundle arg0) {
		super.onCreate(arg0);
		mTaskPostion = getIntent().getIntExtra(EXTRA_TASK_POSITION, -1);
		mQuestion = getIntent().getParcelableExtra(EXTRA_TASK_DATA);
	}

}
