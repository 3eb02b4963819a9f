/*
 * Collects a registration form, validates it, sends it through UserRegisterTsk, and routes on by
 * the request code. onCreate starts GetDistrictTsk, whose callback fills both district spinners.
 * On confirm, isDataReady checks the fields in order. Then register shows a blocking dialog,
 * builds a RegisterInfo and runs the task. registerResult removes the dialog and, on success,
 * marks the terms accepted and leaves. The birth date comes from DatePickerDialogFragment into
 * mYear, mMonth and mDay, with a zero-based month.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.dialog.DatePickerDialogFragment;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.pojo.District;
import com.evvenix.app.pojo.RegisterInfo;
import com.evvenix.app.task.GetDistrictTsk;
import com.evvenix.app.task.UserRegisterTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;

import java.util.Calendar;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CreateNewAccountActivity extends FragmentActivity  implements View.OnClickListener, UserRegisterTsk.OnRegisterResult, DatePickerDialogFragment.OnDateSelected,GetDistrictTsk.OnGetDistrictResult{

	private static final String TAG = "CreateNewAccountActivity";
	private static final String EXTRA_REQ_CODE = "extra_request_code";
	private static final String BIRTH_DAY_SELECT_DLG_TAG = "datePicker";
	private static final String CREATE_ACCOUNT_DLG_TAG = "create_account_dlg";
	
	private int mRequestCode;
	private EditText mFirstNameEdit, mLastNameEdit, mProfessionEdit, mPwdEdit, mConfirmPwdEdit, mEmailEdit, mInviteCodeEdit;
	private Button mPickDateBtn, mConfirmBtn;
	private TextView mBirthdayTxt;
	private View mBirthCheckLayout;
	private CheckBox mCheckBox;
	
	private RadioGroup genderGroup;
	private Spinner mWorkDistSpinner, mHomeDistSpinner;
	
	/**
	 * Birth date fields, all 0 until a date is picked. The month is zero-based, shown as month +
	 * 1.
	 */
	private int mYear, mMonth, mDay;
	
	private UserRegisterTsk mTsk;
	private GetDistrictTsk mDistTsk;
	
	/**
	 * requestCode is stored as an extra and also used as the startActivityForResult code;
	 * registerResult later branches on it.
	 */
	public static void triggerByRequest(Activity activity, int requestCode){
		Intent i = new Intent(activity, CreateNewAccountActivity.class);
		i.putExtra(EXTRA_REQ_CODE, requestCode);
		activity.startActivityForResult(i, requestCode);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// REQ_CODE_DEF when started without triggerByRequest; registerResult routes on this value.
		mRequestCode = getIntent().getIntExtra(EXTRA_REQ_CODE, Constants.REQ_CODE_DEF);
		setContentView(R.layout.create_new_account_layout);
		initUI();
		// A waiting dialog restored with the activity stood for a request that onDestroy cancelled.
		MyDialogFragment.removeRestored(getSupportFragmentManager(), CREATE_ACCOUNT_DLG_TAG);
		
		mDistTsk = new GetDistrictTsk(this);
		mDistTsk.setCallback(this);
		
		mDistTsk.execute();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		LocationUtils.isLocationDisable(CreateNewAccountActivity.this);
	}
	
	private void initUI(){
		((TextView)findViewById(R.id.title)).setText(R.string.register_title_string);
		mFirstNameEdit = (EditText)findViewById(R.id.first_name);
		mLastNameEdit = (EditText)findViewById(R.id.last_name);
		mProfessionEdit = (EditText)findViewById(R.id.profession);
		mPwdEdit = (EditText)findViewById(R.id.password);
		mConfirmPwdEdit = (EditText)findViewById(R.id.confirm_password);
		mEmailEdit = (EditText)findViewById(R.id.email);
		mInviteCodeEdit = (EditText)findViewById(R.id.invite_code);
		mPickDateBtn = (Button)findViewById(R.id.picker_date);
		mBirthdayTxt = (TextView)findViewById(R.id.birth_date);
		mBirthCheckLayout = findViewById(R.id.check_age_layout);
		mCheckBox = (CheckBox)findViewById(R.id.check_box);
		findViewById(R.id.back).setVisibility(View.INVISIBLE);
		mConfirmBtn = (Button)findViewById(R.id.confirm_btn);
		mConfirmBtn.setOnClickListener(this);
		mPickDateBtn.setOnClickListener(this);
		genderGroup = (RadioGroup)findViewById(R.id.gender_id);
		mWorkDistSpinner = (Spinner)findViewById(R.id.work_district);
		mHomeDistSpinner = (Spinner)findViewById(R.id.home_district);
		
		// Zero marks "not picked". isDataReady rejects a year or day of 0, and the first picker
		// opens with these values.
		mYear = mMonth = mDay = 0;
	}
	
	
	@Override
	public void onBackPressed() {
		// Started with a request code, the screen finishes here. Either way, the default back
		// handling runs afterwards and no result is set.
		if(mRequestCode != Constants.REQ_CODE_DEF){
			finish();
		}
		super.onBackPressed();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The callback is detached before cancelling, so a late result does not touch this
		// destroyed screen or its dialog.
		if(mTsk != null && mTsk.getStatus() != AsyncTask.Status.FINISHED){
			mTsk.setCallback(null);
			mTsk.cancel(true);
		}
	}

	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch(id){
		case R.id.confirm_btn:
			register();
			break;
			
		case R.id.picker_date:
			showPickDateDialog();
			break;
		}
	}
	
	@Override
	public void onDateSet(int year, int month, int day) {
		mYear = year;
		mMonth = month;
		mDay = day;
		mBirthCheckLayout.setVisibility(View.VISIBLE);
		// Only years are compared. Someone born in the current year minus 16 passes whatever the
		// month and day. The current year minus 15 fails.
		boolean legal = isAgeLegal();
		mBirthdayTxt.setText(getString(R.string.birth_date_string, year, month + 1, day, 
												legal ? getString(R.string.more_string):getString(R.string.less_string)));
		// The checkbox only mirrors the age test; isDataReady runs isAgeLegal again instead of
		// reading it.
		if(legal){
			mCheckBox.setChecked(true);
		}else{
			mCheckBox.setChecked(false);
		}
	}
	
	private boolean isAgeLegal(){
		Calendar c = Calendar.getInstance();
		int year = c.get(Calendar.YEAR);
		return year - mYear >= 16;
	}
	
	private void showPickDateDialog(){
		// Reopens the picker on the last chosen values, which are zeros on the first open.
		DatePickerDialogFragment f = DatePickerDialogFragment.getInstance(mYear, mMonth, mDay);
		f.setCallback(this);
		f.show(getSupportFragmentManager(), BIRTH_DAY_SELECT_DLG_TAG);
	}
	
	/**
	 * Kept as a field because registerResult hands it to UserProfileActivity when the request code
	 * is REQ_CODE_DEF.
	 */
	RegisterInfo registerInfo;
	private void register(){
		
		if(isDataReady()){
			// Non-cancelable dialog; registerResult removes it, or onCreate once the activity is
			// rebuilt.
			showWaitingDialog();
			
			registerInfo = new RegisterInfo();
			registerInfo.setFirstName(mFirstNameEdit.getText().toString());
			registerInfo.setLastName(mLastNameEdit.getText().toString());
			registerInfo.setProfession(mProfessionEdit.getText().toString());
			// With no button checked, the group returns -1 and findViewById(-1) returns null, so
			// gender is left unset.
			RadioButton gender = (RadioButton)findViewById(genderGroup.getCheckedRadioButtonId());
			Log.i(TAG, "gender = "+gender);
			if(gender != null){
				// The value sent is the checked button's tag from the layout, not its label.
				registerInfo.setGender(String.valueOf(gender.getTag()));
				Log.i(TAG, "gender.getTag() = "+gender.getTag());
			}
			
			
			registerInfo.setPassword(mPwdEdit.getText().toString());
			registerInfo.setEmail(mEmailEdit.getText().toString());
			registerInfo.setInvitationCode(mInviteCodeEdit.getText().toString());
			// The spinners are empty until districts load; no district is then sent.
			if(mWorkDistSpinner.getSelectedItem() != null){
				registerInfo.setWorkDistrict(((District)mWorkDistSpinner.getSelectedItem()).getGeoId());
			}
			if(mHomeDistSpinner.getSelectedItem() != null){
				registerInfo.setHomeDistrict(((District)mHomeDistSpinner.getSelectedItem()).getGeoId());
			}
			// The month is sent zero-based, as the picker delivered it.
			registerInfo.setBirthYear(mYear);
			registerInfo.setBirthMonth(mMonth);
			registerInfo.setBirthDay(mDay);
			
			// A new task is built on each confirm. The non-cancelable dialog blocks further taps
			// until registerResult removes it.
			mTsk = new UserRegisterTsk(this, registerInfo);
			mTsk.setCallback(this);
			mTsk.execute();
		}
		
	}
	
	private void showWaitingDialog(){
		FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		MyDialogFragment f = MyDialogFragment.newInstance();
		f.setTitle(getString(R.string.register_dlg_title));
		f.setMessage(getString(R.string.register_dlg_msg));
		f.showProgressBar(true);
		// registerResult and onCreate both find this dialog by CREATE_ACCOUNT_DLG_TAG.
		f.setCancelable(false);
		f.show(ft, CREATE_ACCOUNT_DLG_TAG);
	}
	
	
	/**
	 * The first failing check wins, with one toast. With an empty first name and a bad email, only
	 * the first-name toast shows. Text is not trimmed, so a single space passes the emptiness
	 * checks, and the password match is exact.
	 */
	private boolean isDataReady(){
		boolean ready = false;
		
		if(mFirstNameEdit.getText().toString().equals("")){
			Toast.makeText(this, R.string.first_name_incomplete_toast, Toast.LENGTH_SHORT).show();
		}else if(mLastNameEdit.getText().toString().equals("")){
			Toast.makeText(this, R.string.last_name_incomplete_toast, Toast.LENGTH_SHORT).show();
		}else if(mPwdEdit.getText().toString().equals("")){
			Toast.makeText(this, R.string.password_incomplete_toast, Toast.LENGTH_SHORT).show();
		}else if(!mConfirmPwdEdit.getText().toString().equals(mPwdEdit.getText().toString())){
			Toast.makeText(this, R.string.password_mismatch_toast, Toast.LENGTH_SHORT).show();
		}else if(!isEmail(mEmailEdit.getText().toString())){
			Toast.makeText(this, R.string.email_incomplete_toast, Toast.LENGTH_SHORT).show();
		}else if(mYear <= 0 || mMonth <= -1 || mDay <= 0){
			Toast.makeText(this, R.string.birth_date_incomplete_toast, Toast.LENGTH_SHORT).show();
		}else if(!isAgeLegal()){
			Toast.makeText(this, R.string.age_illegal_toast, Toast.LENGTH_SHORT).show();
		}else
			ready = true;
		return ready;
	}
	
	
	/**
	 * Null or empty gives false; otherwise the whole string must match. "a.b@c-d.fr" matches: "a",
	 * ".b", "@", "c", "-d", ".fr". "a@b" fails because a dot must follow the domain. The pattern
	 * is compiled on every call.
	 */
	public boolean isEmail(String email) {  
        boolean matches = false;  
        if (null != email && !"".equals(email)) {  
            Pattern p = Pattern  
                    .compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");  
            Matcher m = p.matcher(email);  
            matches = m.matches();  
        }  
        
        return matches;
    }  

	@Override
	public void registerResult(String sessionId, String desc) {
		// Logs only whether a session id arrived, never its value.
		Log.e(TAG, "sessionId : "+(sessionId != null ? "received" : "null"));
		// commitAllowingStateLoss lets the callback remove the dialog even after the activity
		// state has been saved.
		getSupportFragmentManager().beginTransaction().
		remove(getSupportFragmentManager().findFragmentByTag(CREATE_ACCOUNT_DLG_TAG)).commitAllowingStateLoss();
		
		// A non-null session id means success. Otherwise desc is shown and the form stays for
		// another try.
		if(sessionId != null){
			// Registering counts as accepting the terms, so CguActivity later shows them without
			// buttons.
			Prefs.setCguAccept(CreateNewAccountActivity.this, true);
			// REQ_CODE_DEF opens the profile with the entered data, REQ_CODE_FOR_INIT enters the
			// main menu, and any other code just finishes.
			if(mRequestCode == Constants.REQ_CODE_DEF){
				UserProfileActivity.triggerOutside(CreateNewAccountActivity.this, registerInfo, Constants.REQ_CODE_DEF);
			}else if(mRequestCode == Constants.REQ_CODE_FOR_INIT){
				MainMenuActivity.enter(CreateNewAccountActivity.this);
			}
			// Each success path finishes, so back does not return to the filled form.
			finish();
			
		}else{
			Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	public void getDistrictResult(boolean result, String desc,
			List<District> distList) {
		
		// One adapter serves both spinners, and result and desc are ignored. A spinner with items
		// selects the first one, so register sends the first district unless the user changes it.
		ArrayAdapter<District> adapter = new ArrayAdapter<District>(CreateNewAccountActivity.this, android.R.layout.simple_spinner_item, distList);
		mWorkDistSpinner.setAdapter(adapter);
		mHomeDistSpinner.setAdapter(adapter);
	}
}
