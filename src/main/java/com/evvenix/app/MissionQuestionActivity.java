/*
 * Shows the questions of one mission as ViewPager pages and submits the answers. The mission name,
 * id, position strings and question list arrive through the intent from trigger. A background task
 * builds the QuestionPageAdapter, and only then fillData shows the pages and enables the submit
 * button. Submitting checks that the adapter reports every question done, shows a non-cancellable
 * progress dialog and runs SubmitMissionTsk. Its callback removes the dialog and reports success
 * or failure.
 */
package com.evvenix.app;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.adapter.QuestionPageAdapter;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.pojo.MissionQuestion;
import com.evvenix.app.task.SubmitMissionTsk;
import com.evvenix.app.util.LocationUtils;

import java.util.ArrayList;
import java.util.List;

public class MissionQuestionActivity extends FragmentActivity implements View.OnClickListener,
        SubmitMissionTsk.OnSubmitMissionResult {
    private static final String TAG = "MissionQuestionActivity";

    private static final String SUBMIT_MISSION_DLG_TAG = "submit_mission_dlg";
    private static final String EXTRA_MISSION_NAME = "extra_mission_name";
    private static final String EXTRA_MISSION_ID = "extra_mission_id";
    private static final String EXTRA_LATITUDE = "extra_latitude";
    private static final String EXTRA_LONGITUDE = "extra_longitude";
    private static final String EXTRA_QUESTION_LIST = "extra_question_list";

    private String mMissionName;
    private String mMissionId;
    private String mLatitude;
    private String mLongtitude;
    private List<MissionQuestion> mQuestionList;
    private TextView mPageIndicator;
    private ViewPager mViewPager;
    private ProgressBar mLoadingPb;
    private View mContentLayout;
    private Button mSubmitBtn;
    private QuestionPageAdapter mAdapter;
    private SubmitMissionTsk mSubmitMissionTsk;
    private double mLat;
    private double mLng;

    /**
     * questionList must really be an ArrayList, because it is cast to one to travel as a
     * parcelable list extra.
     */
    public static void trigger(Context context, String missionName, String missionId, String latitude, String longitude,
            List<MissionQuestion> questionList) {
        Intent i = new Intent(context, MissionQuestionActivity.class);
        i.putExtra(EXTRA_MISSION_NAME, missionName);
        i.putExtra(EXTRA_MISSION_ID, missionId);
        i.putExtra(EXTRA_LATITUDE, latitude);
        i.putExtra(EXTRA_LONGITUDE, longitude);
        i.putParcelableArrayListExtra(EXTRA_QUESTION_LIST, (ArrayList<MissionQuestion>) questionList);
        context.startActivity(i);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.mission_question_layout);
        getData();
        initUI();
        // A submit dialog restored with the activity stood for a request that onDestroy cancelled.
        MyDialogFragment.removeRestored(getSupportFragmentManager(), SUBMIT_MISSION_DLG_TAG);
        // Only the adapter is built off the main thread. fillData runs on the main thread after
        // it, so mAdapter is set before any page, indicator or submit code reads it.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.e(TAG, "mQuestionList :  " + mQuestionList);
                mAdapter = new QuestionPageAdapter(getSupportFragmentManager(), mMissionId, mQuestionList);
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                super.onPostExecute(result);
                fillData();
            };
        }.execute();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // A running submission is cancelled and its callback cleared, so a late result does not
        // touch this destroyed activity. A finished task is left alone.
        if (mSubmitMissionTsk != null && mSubmitMissionTsk.getStatus() != AsyncTask.Status.FINISHED) {
            mSubmitMissionTsk.cancel(true);
            mSubmitMissionTsk.setCallback(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationUtils.isLocationDisable(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.e(TAG, "onActivityResultonActivityResultonActivityResult");
    }

    private void getData() {
        Intent i = getIntent();
        mMissionName = i.getStringExtra(EXTRA_MISSION_NAME);
        mMissionId = i.getStringExtra(EXTRA_MISSION_ID);
        mLatitude = i.getStringExtra(EXTRA_LATITUDE);
        mLongtitude = i.getStringExtra(EXTRA_LONGITUDE);
        mQuestionList = i.getParcelableArrayListExtra(EXTRA_QUESTION_LIST);
        Log.e(TAG, "mQuestionList : " + mQuestionList);
    }

    private void initUI() {
        ((TextView) findViewById(R.id.title)).setText(mMissionName);
        mSubmitBtn = (Button) findViewById(R.id.right_op);
        mContentLayout = findViewById(R.id.content_layout);
        mPageIndicator = (TextView) findViewById(R.id.page_indicator);
        mViewPager = (ViewPager) findViewById(R.id.pager);

        mViewPager.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                super.onPageSelected(position);
                // Pages are zero-based, but the indicator counts from 1.
                setPageIndicator(position + 1);
            }
        });

        mLoadingPb = (ProgressBar) findViewById(android.R.id.progress);
        mContentLayout.setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id) {
        case R.id.right_op:
            submitMission();
            break;

        default:
            break;
        }
    }

    private void fillData() {
        mLoadingPb.setVisibility(View.GONE);
        mContentLayout.setVisibility(View.VISIBLE);
        mViewPager.setAdapter(mAdapter);
        setPageIndicator(1);
        mSubmitBtn.setVisibility(View.VISIBLE);
        // The click listener is attached only here, so submit cannot be pressed before the adapter
        // exists.
        mSubmitBtn.setOnClickListener(this);
    }

    /**
     * Shows the page number over the page count. For example, the third of five questions reads
     * "3/5".
     */
    private void setPageIndicator(int index) {
        mPageIndicator.setText(new StringBuilder().append(index).append("/").append(mAdapter.getCount()).toString());
    }

    private void submitMission() {
        // Incomplete answers only show a toast. No dialog or task is started.
        if (mAdapter.isQuestionsCompleted()) {
            showSubmitDialog();
            // Sends the position handed in, or the newer one set through setLat and setLng.
            mSubmitMissionTsk = new SubmitMissionTsk(this, mMissionId, mLatitude, mLongtitude,
                    mQuestionList, "");
            mSubmitMissionTsk.setCallback(this);
            mSubmitMissionTsk.execute();
        } else {
            Toast.makeText(this, "You should accomplish the questions first", Toast.LENGTH_SHORT).show();
        }
    }

    private void showSubmitDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        MyDialogFragment f = MyDialogFragment.newInstance();
        f.setTitle("Submit mission");
        f.setMessage("Submit mission ,Please waiting a moment");
        f.setCancelable(false);
        f.showProgressBar(true);
        // The tag lets submitMissionResult find and remove this dialog. onCreate uses it to drop a
        // restored copy.
        f.show(ft, SUBMIT_MISSION_DLG_TAG);

    }

    @Override
    public void submitMissionResult(String mSubmitStatus) {
        Log.e(TAG, "submitMission,mSubmitStatus : " + mSubmitStatus);
        // The dialog is removed with state loss allowed, so a result that arrives after the state
        // was saved does not throw.
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentByTag(SUBMIT_MISSION_DLG_TAG))
                .commitAllowingStateLoss();
        // Only the exact status "OK" counts as success. Any other text or null shows the failure
        // toast.
        if (mSubmitStatus != null && TextUtils.equals(mSubmitStatus, "OK")) {
            Toast.makeText(this, "Submit mission success", Toast.LENGTH_SHORT).show();
            // Hiding the button after success stops a second submission. After a failure the
            // button stays, so the user can resend.
            mSubmitBtn.setVisibility(View.GONE);
        } else {
            Toast.makeText(this, "Submit mission fail", Toast.LENGTH_SHORT).show();
        }
    }

    public double getLat() {
        return mLat;
    }

    /**
     * Also rewrites the latitude string that submitMission sends. setLng does the same for
     * longitude.
     */
    public void setLat(double mLat) {
        this.mLat = mLat;
        mLatitude = String.valueOf(mLat);
    }

    public double getLng() {
        return mLng;
    }

    public void setLng(double mLng) {
        this.mLng = mLng;
        mLongtitude = String.valueOf(mLng);
    }
}
