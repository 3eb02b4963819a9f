/*
 * Lists a multiple-choice question's choices in the platform's multiple-choice row, whose check
 * marks follow the ListView's checked items.
 */
package com.evvenix.app.adapter;

import android.app.Activity;

import com.evvenix.app.pojo.MissionQuestionChoice;

import java.util.List;

/**
 * 多选题的选项列表
 */
public class MultiChoiceTaskAdapter extends ChoiceTaskAdapter {

	public MultiChoiceTaskAdapter(Activity context, List<MissionQuestionChoice> choiceList) {
		super(context, choiceList, android.R.layout.simple_list_item_multiple_choice);
	}
}
