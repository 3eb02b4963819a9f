/*
 * Edits a profile's application settings: geolocation and push notifications. Each setting is a
 * two-button radio group whose first child means "Y" and whose second child means "N". The
 * settings object comes from the fragment arguments. fillData copies it into the radios once the
 * view is built, and updateProfileData copies the checked radios back and reports whether anything
 * changed.
 */
package com.evvenix.app.fragment;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.evvenix.app.R;
import com.evvenix.app.pojo.UserProfile;

public class ProfileApplicationFragment extends ProfileBaseFragment {

    private static final String EXTRA_APPLICATION = "extra_application";
    private static final String TAG = "ProfileApplicationFragment";
    private UserProfile.Application mApplication;
    private RadioGroup mGeoGroup;
    private RadioGroup mPushGroup;

    /**
     * The settings object travels as a Parcelable in the arguments, so it is restored on
     * recreation.
     */
    public static ProfileApplicationFragment getInstance(UserProfile.Application application) {
        ProfileApplicationFragment fragment = new ProfileApplicationFragment();
        Bundle args = new Bundle();
        args.putParcelable(EXTRA_APPLICATION, application);
        fragment.setArguments(args);
        return fragment;
    }

    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        // The view, the settings and the radio state are set up only on the first call; later
        // calls reuse the root and detach it from its old parent.
        if (mRootView==null) {
            mRootView = inflater.inflate(R.layout.profile_application_fragment, container, false);
            mApplication = (UserProfile.Application) getArguments().getParcelable(EXTRA_APPLICATION);
            Log.e(TAG, "mApplication : "+mApplication);
            initUI(mRootView);
            fillData();
        }
        ViewGroup parent = (ViewGroup) mRootView.getParent();
        if (parent!=null) parent.removeView(mRootView);
        return mRootView;
    }

    protected void initUI(View rootView) {
        mGeoGroup = (RadioGroup) rootView.findViewById(R.id.geo_group);
        mPushGroup = (RadioGroup) rootView.findViewById(R.id.push_group);
    }

    /**
     * A null value, or any value other than "Y" or "N", leaves that group as the layout defined
     * it.
     */
    protected void fillData() {
        if (mApplication==null) return;
        String geoState = mApplication.getGeoLocalization();
        if (geoState!=null) {
            if (geoState.equals("Y")) {
                ((RadioButton)mGeoGroup.getChildAt(0)).setChecked(true);
            } else if (geoState.equals("N")) {
                ((RadioButton)mGeoGroup.getChildAt(1)).setChecked(true);
            }
        }

        String pushState = mApplication.getNotification();
        if (pushState!=null) {
            if (pushState.equals("Y")) {
                ((RadioButton)mPushGroup.getChildAt(0)).setChecked(true);
            } else if (pushState.equals("N")) {
                ((RadioButton)mPushGroup.getChildAt(1)).setChecked(true);
            }
        }
    }

    /**
     * For each group, the checked child gives "Y" or "N"; with neither checked, the stored value
     * is kept. A value is written only when it differs: a saved "N" with the first radio checked
     * becomes "Y" and makes the result true.
     */
    public boolean updateProfileData() {
        boolean changed = false;
        String savedGeoState = mApplication.getGeoLocalization();
        String newGeoState = null;
        RadioButton radio = (RadioButton)mGeoGroup.getChildAt(0);
        if (radio.isChecked()) {
            newGeoState = "Y";
        } else {
            RadioButton radio2 = (RadioButton)mGeoGroup.getChildAt(1);
            if (radio2.isChecked()) {
                newGeoState = "N";
            }
        }
        // A null saved value also counts as different, so any choice is stored.
        if (newGeoState!=null && (savedGeoState==null || !savedGeoState.equals(newGeoState))) {
            mApplication.setGeoLocalization(newGeoState);
            changed = true;
        }

        RadioButton radio2 = (RadioButton)mPushGroup.getChildAt(0);
        String savedPushState = mApplication.getNotification();
        String newPushState = null;
        if (radio2.isChecked()) {
            newPushState = "Y";
        } else {
            RadioButton radio3 = (RadioButton)mPushGroup.getChildAt(1);
            if (radio3.isChecked()) {
                newPushState = "N";
            }
        }
        if (newPushState!=null && (savedPushState==null || !savedPushState.equals(newPushState))) {
            mApplication.setNotification(newPushState);
            changed = true;
        }
        return changed;
    }
}
