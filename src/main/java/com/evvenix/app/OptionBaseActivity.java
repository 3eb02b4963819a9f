/*
 * Wires the five bottom-bar options to abstract navi2 methods that each subclass implements, and
 * gives each option its icon and title. onCreate does this after super.onCreate, so a subclass
 * must call setContentView before calling super.onCreate; all three subclasses shown do so.
 * onActivityResult passes ACTIVITY_NAVI back up, so a chain of these screens closes together.
 */
package com.evvenix.app;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Base for screens with the bottom option bar. A child screen that returns {@link #ACTIVITY_NAVI} makes this screen finish with the same result.
 */
public abstract class OptionBaseActivity extends BaseActivity {

	private static final String TAG = OptionBaseActivity.class.getSimpleName();

	/**
	 * Order must match the options array in fillOptionData and the bottom_option_titles array:
	 * home, profile, money, mission, dakers.
	 */
	private static final int[] mIcons = new int[] { R.drawable.bottom_option_home_bg, R.drawable.bottom_option_my_profile_bg, R.drawable.bottom_option_my_money_bg, R.drawable.bottom_option_my_mission_bg,
			R.drawable.bottom_option_dakers_bg };

	/**
	 * Custom result code; it differs from RESULT_OK (-1) and RESULT_CANCELED (0), so it is not
	 * confused with either.
	 */
	protected static final int ACTIVITY_NAVI = 273;

	protected View mHomeOption;
	protected View mMyProfileOption;
	protected View mMyMoneyOption;
	protected View mMyMissionOption;
	protected View mDakerOption;

	private View.OnClickListener mOptionClickListner = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			int id = v.getId();
			switch (id) {
			case R.id.op_home:
				navi2Home();
				break;

			case R.id.op_my_profile:
				navi2MyProfile();
				break;

			case R.id.op_my_money:
				navi2MyMoney();
				break;

			case R.id.op_my_mission:
				navi2MyMission();
				break;

			case R.id.op_dakers:
				navi2Dakers();
				break;

			default:
				break;
			}
		}
	};

	@Override
	protected void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		initOptions();
		fillOptionData();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Log.e(TAG, "resultCode : " + resultCode);
		// Chain example: MyMissionActivity opens MyMissionListActivity, whose home option finishes
		// it with ACTIVITY_NAVI; MyMissionActivity receives that code, sets the same result and
		// finishes, and so on up to a screen that does not handle it.
		if (resultCode == ACTIVITY_NAVI) {
			setResult(resultCode);
			finish();
		}
	}

	protected void initOptions() {
		mHomeOption = findViewById(R.id.op_home);
		mMyProfileOption = findViewById(R.id.op_my_profile);
		mMyMoneyOption = findViewById(R.id.op_my_money);
		mMyMissionOption = findViewById(R.id.op_my_mission);
		mDakerOption = findViewById(R.id.op_dakers);
		mHomeOption.setOnClickListener(mOptionClickListner);
		mMyProfileOption.setOnClickListener(mOptionClickListner);
		mMyMoneyOption.setOnClickListener(mOptionClickListner);
		mMyMissionOption.setOnClickListener(mOptionClickListner);
		mDakerOption.setOnClickListener(mOptionClickListner);
	}

	protected void fillOptionData() {
		// The loop count comes from mIcons, so the titles array must have at least five entries.
		int length = mIcons.length;

		String[] mTitls = getResources().getStringArray(R.array.bottom_option_titles);
		View[] options = new View[] { mHomeOption, mMyProfileOption, mMyMoneyOption, mMyMissionOption, mDakerOption };
		for (int i = 0; i < length; i++) {
			setOptionData(options[i], mIcons[i], mTitls[i]);
		}
	}

	/**
	 * Each option view must contain op_item_icon and op_item_title children, or the casts and
	 * calls here fail.
	 */
	private void setOptionData(View option, int iconResId, String titleText) {
		ImageView icon = (ImageView) option.findViewById(R.id.op_item_icon);
		TextView title = (TextView) option.findViewById(R.id.op_item_title);
		icon.setBackgroundResource(iconResId);
		title.setText(titleText);
	}

	protected abstract void navi2Home();

	protected abstract void navi2MyProfile();

	protected abstract void navi2MyMoney();

	protected abstract void navi2MyMission();

	protected abstract void navi2Dakers();
}
