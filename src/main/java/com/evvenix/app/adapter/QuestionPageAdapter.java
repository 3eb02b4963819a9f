/*
 * Builds one pager page for each open or photo question of a mission and tracks the created
 * fragments, so completion can be checked across all pages. The constructor filters the questions,
 * and getItem picks the fragment type for each kept question. instantiateItem stores every page in
 * a SparseArray keyed by position. isQuestionsCompleted and getCurrentFragment read that array, so
 * they only see pages the pager has already instantiated.
 */
package com.evvenix.app.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.ViewGroup;

import com.evvenix.app.fragment.BaseQuestionItemFragment;
import com.evvenix.app.fragment.PhotoQuestionItemFragment;
import com.evvenix.app.fragment.QAQuestionItemFragment;
import com.evvenix.app.pojo.MissionQuestion;

import java.util.ArrayList;
import java.util.List;

public class QuestionPageAdapter extends FragmentPagerAdapter {

	private static final String TAG = "QuestionPageAdapter";
	private String mMissionId;
	private List<MissionQuestion> mQuestionList;
	/**
	 * Maps position to page fragment; entries are added in instantiateItem and never removed here.
	 */
	private SparseArray<BaseQuestionItemFragment> mFragmentMap;
	
	public QuestionPageAdapter(FragmentManager fm, String missionId,
			List<MissionQuestion> missionQuestionList) {
		super(fm);
		
		mMissionId = missionId;
		// Only open and photo questions have a page; other types are left out of the pager.
		mQuestionList = new ArrayList<MissionQuestion>();
		for (MissionQuestion question : missionQuestionList) {
			if (TextUtils.equals(question.getQuestionTypeId(), "PHOTO_QUESTION")
					|| TextUtils.equals(question.getQuestionTypeId(), "OPEN_QUESTION")) {
				mQuestionList.add(question);
			}
		}
		// Sized to the filtered list, since positions run from 0 to mQuestionList.size() - 1.
		mFragmentMap = new SparseArray<BaseQuestionItemFragment>(mQuestionList.size());
	}

	@Override
	public Fragment getItem(int position) {
		BaseQuestionItemFragment localFragment = null;
		MissionQuestion question = mQuestionList.get(position);
		String questionTypeId = question.getQuestionTypeId();
		
		Log.e(TAG, "position : " + position + ",questionTypeId : " + questionTypeId);
		Log.e(TAG, "question : " + question);
		// Any other type would leave null, but the constructor's filter admits only these two.
		if (TextUtils.equals(questionTypeId, "PHOTO_QUESTION")) {
			localFragment = PhotoQuestionItemFragment.newInstance(position, question, mMissionId);
		} else if (TextUtils.equals(questionTypeId, "OPEN_QUESTION")) {
			localFragment = QAQuestionItemFragment.newInstance(position, question, mMissionId);
		}
		return localFragment;
	}

	/**
	 * Records every page, new or restored with the activity (found by its tag without getItem);
	 * isQuestionsCompleted needs them all.
	 */
	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		Object item = super.instantiateItem(container, position);
		mFragmentMap.put(position, (BaseQuestionItemFragment) item);
		return item;
	}

	@Override
	public int getCount() {
		return mQuestionList.size();
	}
	
	public boolean isQuestionsCompleted() {
		// Fewer recorded pages than questions means some page was never created, so the answer is
		// false without asking any fragment. Example: with 3 questions and only pages 0 and 1
		// made, 2 < 3 gives false.
		if (mFragmentMap.size() >= mQuestionList.size()) {
			for (int i = 0;i < mFragmentMap.size();i++) {
				BaseQuestionItemFragment item = mFragmentMap.valueAt(i);
				if (item.isQuestionCompleted() == false) {
					return false;
				}
			}
			
			return true;
		}
		
		return false;
	}
	
	public BaseQuestionItemFragment getCurrentFragment(int position) {
		// Null when the page at this position has not been instantiated yet.
		return mFragmentMap.get(position);
	}
	
}
