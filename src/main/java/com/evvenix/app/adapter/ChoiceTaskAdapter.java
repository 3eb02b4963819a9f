/*
 * Two subclasses each pass one platform row layout, single or multiple choice, and this base fills
 * the text1 view of every row.
 */
package com.evvenix.app.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.evvenix.app.pojo.MissionQuestionChoice;

import java.util.List;

/**
 * Checkable rows showing each choice's description; the ListView's choice mode keeps the checks.
 */
class ChoiceTaskAdapter extends ArrayAdapter<MissionQuestionChoice> {

	ChoiceTaskAdapter(Activity context, List<MissionQuestionChoice> choiceList, int rowLayout) {
		super(context, rowLayout, android.R.id.text1, choiceList);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView row = (TextView) super.getView(position, convertView, parent);
		// The ArrayAdapter default would show the choice's toString, so the description replaces
		// it; the cast above holds because the root of both platform layouts is the text1 view
		// itself.
		row.setText(getItem(position).getDescription());
		return row;
	}
}
