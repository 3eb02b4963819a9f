/*
 * Shows the user's profile as three switchable pages (user details, payment methods, application),
 * filled by an asynchronous fetch and saved by an asynchronous update. onCreate builds the views
 * and starts the fetch, and userProfileResult fills the header and adds the first page. A tab
 * click goes through changePage, which calls updateProfileData on the page being left and then
 * swaps pages in one fragment transaction. mProfileChanged gathers whether any page or a new photo
 * changed data, and saveUserProfile starts the update task only when it is set. onDestroy clears
 * the task callbacks so that results do not reach a finished activity.
 */
package com.evvenix.app;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.fragment.ProfileApplicationFragment;
import com.evvenix.app.fragment.ProfileBaseFragment;
import com.evvenix.app.fragment.ProfilePaymentFragment;
import com.evvenix.app.fragment.ProfileUserFragment;
import com.evvenix.app.pojo.RegisterInfo;
import com.evvenix.app.pojo.UserProfile;
import com.evvenix.app.task.GetUserProfileTsk;
import com.evvenix.app.task.UpdateUserProfileTsk;
import com.evvenix.app.task.UserLogoutTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * Receives the result callbacks of the fetch, update and logout tasks and handles clicks for every
 * clickable view set up in initUI.
 */
public class UserProfileActivity extends OptionBaseActivity implements View.OnClickListener,
        GetUserProfileTsk.OnGetUserProfileResult, UpdateUserProfileTsk.OnUpdateResult, UserLogoutTsk.OnLogoutResult {

    private static final String TAG = "UserProfileActivity";

    /**
     * Intent key of the RegisterInfo parcelable that triggerOutside puts in.
     */
    private static final String EXTRA_REGISTER_INFO = "extra_register_info";

    /**
     * Page types 1 to 3 name the pages. 0 is the initial value of mCurrentFragmentType and means
     * no page has been shown yet, so in that state changePage has nothing to detach.
     */
    private static final int FRAGMENT_TYPE_PROFILE = 1;

    private static final int FRAGMENT_TYPE_PAYMENT = 2;

    private static final int FRAGMENT_TYPE_APPLICATION = 3;

    /**
     * Tags under which pages are added to the FragmentManager, so a page that was left can be
     * found and reattached instead of rebuilt.
     */
    private static final String FRAGMENT_TAG_PROFILE = "profile";

    private static final String FRAGMENT_TAG_PAYMENT = "payment";

    private static final String FRAGMENT_TAG_APPLICATION = "application";

    /**
     * Tag of the progress dialog shown while saving, by which updateResult and onCreate find it
     * again to remove it.
     */
    private static final String SAVE_PROFILE_DLG_TAG = "save_profile_dlg";

    private GetUserProfileTsk mGetUserProfileTsk;

    private FragmentAdapter mFragmentAdapter;

    private View mContentLayout;

    private View mLoadingPb;

    private View mRetryTxt;

    private ImageView mUserPhoto;

    private TextView mTopDesc;

    private TextView mTopReward;

    private TextView mTopDakPt;

    private View mCateProfile;

    private View mCatePayment;

    private View mCateApplication;

    private View mSaveBtn;

    private View mLogoutBtn;

    /**
     * One of the FRAGMENT_TYPE values, or 0 until fillDataWithProfileData shows the first page.
     */
    private int mCurrentFragmentType;

    /**
     * Null until a fetch succeeds; getItem and rushUpdate read from it.
     */
    private UserProfile mUserProfile;

    /**
     * Background drawables for the selected and the unselected tab, used only by
     * changeSelectedState.
     */
    private int mSelectedResId;

    private int mUnSelectResId;

    /**
     * Once set, this flag stays set: the photo result, destroyItem and forceDataCheck only turn it
     * on, and only an "OK" update result turns it off.
     */
    private boolean mProfileChanged;

    /**
     * Camera thumbnail passed to the update task, null while no photo has been taken.
     */
    private Bitmap mPhotoTaken;

    private UserLogoutTsk mLogoutTsk;

    private UpdateUserProfileTsk mUpdateTsk;

    private RegisterInfo mRegisterInfo;

    /**
     * The request code goes both into the EXTRA_REQ_CODE extra and into startActivityForResult, so
     * the caller gets its result under the same code.
     */
    public final static void triggerOutside(Activity act, RegisterInfo registerInfo, int requestCode) {
        Intent i = new Intent(act, UserProfileActivity.class);
        i.putExtra(EXTRA_REGISTER_INFO, registerInfo);
        i.putExtra(EXTRA_REQ_CODE, requestCode);
        act.startActivityForResult(i, requestCode);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.user_profile_layout);
        super.onCreate(savedInstanceState);
        // Null when the activity is started without the extra, which selects the plain fetch
        // below.
        mRegisterInfo = (RegisterInfo) getIntent().getParcelableExtra(EXTRA_REGISTER_INFO);
        initUI();
        // A save dialog restored with the activity waits for a result that onDestroy detached.
        MyDialogFragment.removeRestored(getSupportFragmentManager(), SAVE_PROFILE_DLG_TAG);
        // Registration has stored the session, so with register info the new profile is fetched too.
        if (mRegisterInfo != null) {
            fillDataWithResisterInfo();
        } else {
            getUserProfile();
        }
    }

    /**
     * Detaches the callbacks before cancelling, so an unfinished logout or profile fetch never
     * reports to this finished activity. A save goes on, but its result is no longer reported.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only an unfinished task is detached and cancelled. The field is cleared so that nothing
        // here refers to the cancelled task.
        if (mLogoutTsk != null && mLogoutTsk.getStatus() != AsyncTask.Status.FINISHED) {
            mLogoutTsk.setCallback(null);
            mLogoutTsk.cancel(true);
            mLogoutTsk = null;
        }
        if (mGetUserProfileTsk != null && mGetUserProfileTsk.getStatus() != AsyncTask.Status.FINISHED) {
            mGetUserProfileTsk.setCallback(null);
            mGetUserProfileTsk.cancel(true);
        }
        if (mUpdateTsk != null) {
            mUpdateTsk.setCallback(null);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every return to the foreground; its return value is not used.
        LocationUtils.isLocationDisable(this);
    }

    /**
     * REQ_CODE_FROM_TAKE_PHOTO matches takePhoto. Without an output location, ACTION_IMAGE_CAPTURE
     * returns a small bitmap in the "data" extra. The photo counts as a profile change and is sent
     * with the next save.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == Constants.REQ_CODE_FROM_TAKE_PHOTO && resultCode == RESULT_OK) {
            Bundle extras = data.getExtras();
            Bitmap photo = (Bitmap) extras.getParcelable("data");
            mPhotoTaken = photo;
            if (!mProfileChanged) {
                mProfileChanged = true;
            }
            mUserPhoto.setImageBitmap(mPhotoTaken);
        }
    }

    @Override
    public void onClick(View v) {
        // Each case matches one of the views that initUI gives this listener.
        int id = v.getId();
        switch (id) {
            case R.id.retry:
                retry();
                break;
            case R.id.back:
                finish();
                break;
            case R.id.user_favor:
                takePhoto();
                break;
            case R.id.category_profile:
                changePage(FRAGMENT_TYPE_PROFILE);
                break;
            case R.id.category_pament:
                changePage(FRAGMENT_TYPE_PAYMENT);
                break;
            case R.id.category_application:
                changePage(FRAGMENT_TYPE_APPLICATION);
                break;
            case R.id.save_profile_btn:
                saveUserProfile();
                break;
            case R.id.logout_btn:
                logout();
                break;
            default:
                break;
        }
    }

    private void logout() {
        // A new task is built for each logout, and the field keeps the latest one so onDestroy can
        // cancel it.
        mLogoutTsk = new UserLogoutTsk(this);
        mLogoutTsk.setCallback(this);
        mLogoutTsk.execute();
    }

    private void initUI() {
        ((TextView) findViewById(R.id.title)).setText(R.string.my_profile_title);
        findViewById(R.id.back).setOnClickListener(this);
        mContentLayout = findViewById(R.id.content_layout);
        mLoadingPb = findViewById(android.R.id.progress);
        mRetryTxt = findViewById(R.id.retry);
        mUserPhoto = (ImageView) findViewById(R.id.user_favor);
        mTopDesc = (TextView) findViewById(R.id.top_desc);
        mTopReward = (TextView) findViewById(R.id.top_reward);
        mTopDakPt = (TextView) findViewById(R.id.top_reward2);
        mCateProfile = findViewById(R.id.category_profile);
        mCatePayment = findViewById(R.id.category_pament);
        mCateApplication = findViewById(R.id.category_application);
        mSaveBtn = findViewById(R.id.save_profile_btn);
        mLogoutBtn = findViewById(R.id.logout_btn);
        // Content stays hidden until a fetched profile is shown. Loading and retry views take its
        // place until then.
        mContentLayout.setVisibility(View.GONE);
        mRetryTxt.setOnClickListener(this);
        mUserPhoto.setOnClickListener(this);
        mCateProfile.setOnClickListener(this);
        mCatePayment.setOnClickListener(this);
        mCateApplication.setOnClickListener(this);
        mSaveBtn.setOnClickListener(this);
        mLogoutBtn.setOnClickListener(this);
        // The adapter works on the same FragmentManager that the page lookups by tag in this
        // activity use.
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        mSelectedResId = R.drawable.blue;
        mUnSelectResId = R.drawable.orange;
        mProfileChanged = false;
    }

    private void fillDataWithResisterInfo() {
        getUserProfile();
    }

    private void fillDataWithProfileData() {
        // Also runs after a successful retry, so any earlier page under the profile tag is
        // reattached, not added twice.
        mContentLayout.setVisibility(View.VISIBLE);
        UserProfile.User user = mUserProfile.getUser();
        Log.e(TAG, "user : " + user.getIconUrl());
        // With no icon URL, the photo view keeps whatever it already shows.
        if (user.getIconUrl() != null) {
            ImageLoader.getInstance().displayImage(user.getIconUrl(), mUserPhoto);
        }
        // The name part is first name, a space and last name, e.g. "Ann" and "Lee" give "Ann Lee",
        // followed by the creation date in the format string.
        mTopDesc.setText(getString(R.string.profile_top_desc, user.getFirstName() + " " + user.getLastName(),
                user.getCreatedDate()));
        mTopReward.setText(user.getAmount());
        // No space follows the prefix, e.g. 12 points show as "DAK12".
        mTopDakPt.setText("DAK" + user.getDakPt());
        // The first page is always the profile page. It is committed at once, and finishUpdate
        // runs the pending transaction so the fragment can be found by tag right afterwards.
        mCurrentFragmentType = FRAGMENT_TYPE_PROFILE;
        mFragmentAdapter.instantiateItem(R.id.container, mCurrentFragmentType);
        mFragmentAdapter.finishUpdate();
        changeSelectedState();
    }

    private void notifyError() {
        // Only the retry view is shown, because userProfileResult has already hidden the progress
        // view before calling here.
        mRetryTxt.setVisibility(View.VISIBLE);
    }

    private void retry() {
        // Swaps the retry view for the progress view before fetching again; userProfileResult
        // hides the progress view once the result arrives.
        mRetryTxt.setVisibility(View.GONE);
        mLoadingPb.setVisibility(View.VISIBLE);
        getUserProfile();
    }

    private void getUserProfile() {
        // A new task is built for each fetch, and the field keeps the latest one for onDestroy.
        mGetUserProfileTsk = new GetUserProfileTsk(this);
        mGetUserProfileTsk.setCallback(this);
        mGetUserProfileTsk.execute();
    }

    @Override
    public void userProfileResult(UserProfile userProfile) {
        Log.e(TAG, "userProfile : " + userProfile);
        mLoadingPb.setVisibility(View.GONE);
        // A null result is treated as a failed fetch.
        if (userProfile == null) {
            notifyError();
        } else {
            mUserProfile = userProfile;
            fillDataWithProfileData();
        }
    }

    /**
     * Exactly one tab gets the selected drawable. For type 0 no background is changed.
     */
    private void changeSelectedState() {
        switch (mCurrentFragmentType) {
            case FRAGMENT_TYPE_PROFILE:
                mCateProfile.setBackgroundResource(mSelectedResId);
                mCatePayment.setBackgroundResource(mUnSelectResId);
                mCateApplication.setBackgroundResource(mUnSelectResId);
                break;
            case FRAGMENT_TYPE_PAYMENT:
                mCateProfile.setBackgroundResource(mUnSelectResId);
                mCatePayment.setBackgroundResource(mSelectedResId);
                mCateApplication.setBackgroundResource(mUnSelectResId);
                break;
            case FRAGMENT_TYPE_APPLICATION:
                mCateProfile.setBackgroundResource(mUnSelectResId);
                mCatePayment.setBackgroundResource(mUnSelectResId);
                mCateApplication.setBackgroundResource(mSelectedResId);
                break;
            default:
                break;
        }
    }

    private void changePage(int pageType) {
        // A click on the tab already shown does nothing.
        if (mCurrentFragmentType != pageType) {
            int oldType = mCurrentFragmentType;
            String fragmentTag = null;
            switch (oldType) {
                case FRAGMENT_TYPE_PROFILE:
                    fragmentTag = FRAGMENT_TAG_PROFILE;
                    break;
                case FRAGMENT_TYPE_PAYMENT:
                    fragmentTag = FRAGMENT_TAG_PAYMENT;
                    break;
                case FRAGMENT_TYPE_APPLICATION:
                    fragmentTag = FRAGMENT_TAG_APPLICATION;
                    break;
                default:
                    break;
            }
            // The tag is null only when no page has been shown yet, so there is nothing to detach.
            if (fragmentTag != null) {
                Fragment oldFragment = getSupportFragmentManager().findFragmentByTag(fragmentTag);
                // destroyItem collects the leaving page's change flag before detaching it.
                // Detaching keeps the fragment in the manager, so coming back later reattaches it
                // with its state.
                mFragmentAdapter.destroyItem(R.id.container, oldType, oldFragment);
            }
            mCurrentFragmentType = pageType;
            // Detach of the old page and attach or add of the new one go into the same pending
            // transaction, committed together by finishUpdate.
            mFragmentAdapter.instantiateItem(R.id.container, mCurrentFragmentType);
            mFragmentAdapter.finishUpdate();
            changeSelectedState();
            Log.e(TAG, "mUserProfile : " + mUserProfile);
        }
    }

    /**
     * Only the visible page is checked, since any page left earlier was already checked by
     * destroyItem when it was detached.
     */
    private void forceDataCheck() {
        String fragmentTag = null;
        switch (mCurrentFragmentType) {
            case FRAGMENT_TYPE_PROFILE:
                fragmentTag = FRAGMENT_TAG_PROFILE;
                break;
            case FRAGMENT_TYPE_PAYMENT:
                fragmentTag = FRAGMENT_TAG_PAYMENT;
                break;
            case FRAGMENT_TYPE_APPLICATION:
                fragmentTag = FRAGMENT_TAG_APPLICATION;
                break;
            default:
                break;
        }
        if (fragmentTag != null) {
            // The cast assumes every page extends ProfileBaseFragment.
            ProfileBaseFragment f = (ProfileBaseFragment) getSupportFragmentManager().findFragmentByTag(fragmentTag);
            if (f != null) {
                boolean changed = f.updateProfileData();
                // A true value already held is kept even if this page reports no change.
                if (!mProfileChanged) {
                    mProfileChanged = changed;
                }
            }
        }
    }

    private void saveUserProfile() {
        // Runs first so that edits on the visible page, which no page switch has collected yet,
        // count as changes.
        forceDataCheck();
        if (!mProfileChanged) {
            Toast.makeText(this, R.string.save_profile_no_change_toast, Toast.LENGTH_SHORT).show();
        } else {
            // The blocking dialog is shown before the task starts, and updateResult removes it.
            showUpdateDialog();
            rushUpdate();
        }
    }

    /**
     * Removes an earlier dialog with the same tag in the same transaction, so only one is shown.
     * It cannot be cancelled and stays up until updateResult removes it, or onCreate when the
     * activity is rebuilt.
     */
    private void showUpdateDialog() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        Fragment dialog = getSupportFragmentManager().findFragmentByTag(SAVE_PROFILE_DLG_TAG);
        if (dialog != null) {
            ft.remove(dialog);
        }
        MyDialogFragment f = MyDialogFragment.newInstance();
        f.setTitle(getString(R.string.save_profile_dlg_title));
        f.setMessage(getString(R.string.save_profile_dlg_msg));
        f.showProgressBar(true);
        f.setCancelable(false);
        f.show(ft, SAVE_PROFILE_DLG_TAG);
    }

    private void rushUpdate() {
        // Sends the user, pay method list and application from mUserProfile, plus the photo, which
        // is null if none was taken.
        mUpdateTsk = new UpdateUserProfileTsk(this, mUserProfile.getUser(), mUserProfile
                .getPayMethodList(), mUserProfile.getApplication(), mPhotoTaken);
        mUpdateTsk.setCallback(this);
        mUpdateTsk.execute();
    }

    @Override
    public void updateResult(String status, String desc) {
        Log.e(TAG, "updateResult,status ： " + status + ",desc : " + desc);
        // commitAllowingStateLoss lets the removal go through even when the result arrives after
        // the activity state was saved.
        getSupportFragmentManager().beginTransaction()
                .remove(getSupportFragmentManager().findFragmentByTag(SAVE_PROFILE_DLG_TAG)).commitAllowingStateLoss();
        // Only a status exactly equal to "OK" counts as success; a null status falls to the error
        // toast.
        if (status != null && status.equals("OK")) {
            Toast.makeText(this, R.string.save_profile_success_toast, Toast.LENGTH_SHORT).show();
            // Clearing the flag makes a second save without new edits show the no-change toast
            // instead of sending again.
            mProfileChanged = false;
        } else {
            // The server description is shown as it is.
            Toast.makeText(this, desc, Toast.LENGTH_SHORT).show();
        }
    }

    private void takePhoto() {
        // No output location is set, so the camera returns only the thumbnail that
        // onActivityResult reads.
        Intent intent = new Intent();
        intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, Constants.REQ_CODE_FROM_TAKE_PHOTO);
    }

    /**
     * Collects attach, add and detach calls into one pending transaction: instantiateItem and
     * destroyItem open it when needed, and finishUpdate commits it. Callers must call finishUpdate
     * after them, or the changes stay pending.
     */
    public class FragmentAdapter {

        private FragmentManager mFragmentMgr;

        private FragmentTransaction mCurrentTransaction;

        public FragmentAdapter(FragmentManager fm) {
            mFragmentMgr = fm;
        }

        /**
         * Builds a new page from the current mUserProfile, so it needs a loaded profile; an
         * unknown type gives null.
         */
        public Fragment getItem(int fragmentType) {
            Fragment fragment = null;
            switch (fragmentType) {
                case FRAGMENT_TYPE_PROFILE:
                    fragment = ProfileUserFragment.getInstance(mUserProfile.getUser());
                    break;
                case FRAGMENT_TYPE_PAYMENT:
                    fragment = ProfilePaymentFragment.getInstance(mUserProfile.getPayMethodList());
                    break;
                case FRAGMENT_TYPE_APPLICATION:
                    fragment = ProfileApplicationFragment.getInstance(mUserProfile.getApplication());
                    break;
                default:
                    break;
            }
            return fragment;
        }

        public Fragment instantiateItem(int containerId, int fragmentType) {
            if (mCurrentTransaction == null) {
                mCurrentTransaction = mFragmentMgr.beginTransaction();
            }
            String fragmentTag = null;
            switch (fragmentType) {
                case FRAGMENT_TYPE_PROFILE:
                    fragmentTag = FRAGMENT_TAG_PROFILE;
                    break;
                case FRAGMENT_TYPE_PAYMENT:
                    fragmentTag = FRAGMENT_TAG_PAYMENT;
                    break;
                case FRAGMENT_TYPE_APPLICATION:
                    fragmentTag = FRAGMENT_TAG_APPLICATION;
                    break;
                default:
                    break;
            }
            // For an unknown type the tag stays null.
            Fragment fragment = mFragmentMgr.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                // If we already have this item attached in the FragmentManager,
                // re-attach it to the container.
                Log.i(TAG, "attaching fragment : " + fragment);
                mCurrentTransaction.attach(fragment);
            } else {
                // A new page is built only when no fragment with this tag exists yet.
                fragment = getItem(fragmentType);
                Log.i(TAG, "adding fragment : " + fragment);
                mCurrentTransaction.add(containerId, fragment, fragmentTag);
            }
            return fragment;
        }

        /**
         * fragment must be a non-null ProfileBaseFragment, since it is read and cast before the
         * detach.
         */
        public void destroyItem(int containerId, int dispStyle, Fragment fragment) {
            if (mCurrentTransaction == null) {
                mCurrentTransaction = mFragmentMgr.beginTransaction();
            }
            Log.i(TAG, "detaching fragment : " + fragment + ",v : " + fragment.getView());
            // Asks the page for its change flag before it loses its view through the detach below.
            boolean changed = ((ProfileBaseFragment) fragment).updateProfileData();
            Log.e(TAG, "changed : " + changed);
            if (!mProfileChanged) {
                mProfileChanged = changed;
            }
            mCurrentTransaction.detach(fragment);
        }

        /**
         * Does nothing when no transaction is pending. After the commit,
         * executePendingTransactions runs it at once, so callers can look the fragments up by tag
         * right away.
         */
        public void finishUpdate() {
            if (mCurrentTransaction != null) {
                mCurrentTransaction.commitAllowingStateLoss();
                mCurrentTransaction = null;
                mFragmentMgr.executePendingTransactions();
            }
        }

    }

    @Override
    protected void navi2Home() {
        // Returns ACTIVITY_NAVI to the caller and closes, leaving the caller to show the home
        // screen.
        setResult(ACTIVITY_NAVI);
        finish();
    }

    @Override
    protected void navi2MyProfile() {
    }

    @Override
    protected void navi2MyMoney() {
        MyMoneyActivity.trigger(this, Constants.REQ_CODE_MY_MONEY);
    }

    @Override
    protected void navi2MyMission() {
        MyMissionActivity.trigger(this, Constants.REQ_CODE_MY_MISSION);
    }

    @Override
    protected void navi2Dakers() {
        GetDakerActivity.trigger(this, Constants.REQ_CODE_DAKER);
    }

    @Override
    public void logoutResult(boolean result, String description) {
        // On success the login screen is started for REQ_CODE_FOR_INIT and this activity closes.
        if (result) {
            LoginActivity.triggerByRequest(this, Constants.REQ_CODE_FOR_INIT);
            finish();
        } else {
            // A failure with a null or empty description shows nothing.
            if (description != null && !description.isEmpty()) {
                Toast.makeText(this, description, Toast.LENGTH_SHORT).show();
            }
        }

    }
}
