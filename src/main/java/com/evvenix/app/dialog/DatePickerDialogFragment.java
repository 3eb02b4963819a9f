/*
 * Builds a platform date picker from a year, month and day kept in the fragment arguments, and
 * passes the picked date to an optional callback. getInstance stores the values, onCreateDialog
 * reads them back, and onDateSet forwards the result. The callback lives only in a field, so a
 * fragment the system recreates has none until setCallback runs again.
 */
package com.evvenix.app.dialog;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.DatePicker;

import java.util.Calendar;

/**
 * Date picker dialog. The month is 0-based both ways; a year of 0 or less opens on today.
 */
public class DatePickerDialogFragment extends DialogFragment implements DatePickerDialog.OnDateSetListener {

	/**
	 * These are argument keys, because arguments survive the fragment being recreated while plain
	 * fields do not.
	 */
	private static final String EXTRA_YEAR = "extra_year";
	private static final String EXTRA_MONTH = "extra_month";
	private static final String EXTRA_DAY = "extra_day";

	public interface OnDateSelected {
		void onDateSet(int year, int month, int day);
	}

	private OnDateSelected mCallback;

	public static DatePickerDialogFragment getInstance(int year, int month, int day) {
		DatePickerDialogFragment f = new DatePickerDialogFragment();
		Bundle args = new Bundle();
		args.putInt(EXTRA_YEAR, year);
		args.putInt(EXTRA_MONTH, month);
		args.putInt(EXTRA_DAY, day);
		f.setArguments(args);
		return f;
	}

	public void setCallback(OnDateSelected callback) {
		mCallback = callback;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		int year = getArguments().getInt(EXTRA_YEAR);
		int month = getArguments().getInt(EXTRA_MONTH);
		int day = getArguments().getInt(EXTRA_DAY);
		// getInstance(0, 0, 0) comes here: year 0 makes the dialog open on the current year, month
		// and day from Calendar.
		if (year <= 0) {
			Calendar c = Calendar.getInstance();
			year = c.get(Calendar.YEAR);
			month = c.get(Calendar.MONTH);
			day = c.get(Calendar.DAY_OF_MONTH);
		}
		return new DatePickerDialog(getActivity(), this, year, month, day);
	}

	@Override
	public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
		// With no callback set, the picked date is dropped.
		if (mCallback != null) {
			mCallback.onDateSet(year, monthOfYear, dayOfMonth);
		}
	}
}
