/*
 * Shows missions near the user on a map or in a list, switching between the two inside one
 * container. The first usable location fix from LocationTraceService starts GetMissionsTsk, and
 * its callback either shows the retry text, a no-mission message, or the map fragment through
 * FragmentAdapter. When the map fragment reports ready and loaded, the camera moves to the user's
 * position and one marker per mission is added in list order. Marker clicks bounce the marker, and
 * a second click on the same marker, or a click on its info window, opens that mission's detail
 * screen.
 */
package com.evvenix.app;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.Log;
import android.view.View;
import android.view.animation.BounceInterpolator;
import android.view.animation.Interpolator;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.evvenix.app.facebook.FacebookActivity;
import com.evvenix.app.fragment.MissionListFragment;
import com.evvenix.app.fragment.MyGoogleMapFragment;
import com.evvenix.app.pojo.Mission;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.task.GetMissionsTsk;
import com.evvenix.app.util.Constants;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

/**
 * Registers as a location listener in onCreate and unregisters once a fix is accepted or the
 * screen is destroyed.
 */
public class MissionListActivity extends OptionBaseActivity implements LocationTraceService.OnLocationListener {
    private static final String TAG = "MissionListActivity";
    private static final int DISP_STYLE_MAP = 1;
    private static final int DISP_STYLE_LIST = 2;

    /**
     * Fragment tags used to find a map or list fragment that survived in the FragmentManager, so
     * it is attached again rather than added twice.
     */
    private static String SAVED_TAG_FRAGMENT_MAP = "map_fragment";
    private static String SAVED_TAG_FRAGMENT_LIST = "list_fragment";

    /**
     * Result of the last fetch. Null means the task failed. Both the markers and the list fragment
     * are built from it.
     */
    private List<Mission> mMissionList;
    private TextView mNewInd;
    private TextView mRetryTxt;
    private ProgressBar mLoadingPb;
    private int mCurrentDispStyle;
    private View mMissionDispStyleLayout;
    private View mDispStyleMapBtn;
    private View mDispStyleListBtn;
    private View mOptionLayout;
    /**
     * Parallel to mMissionList: marker i is mission i. Null until the markers are built for the
     * current map.
     */
    private List<Marker> mMarkerList;
    private MyGoogleMapFragment mMapFragment;
    private MissionListFragment mListFragment;
    private FragmentAdapter mFragmentAdapter;
    private GoogleMap mGoogleMap;
    private GetMissionsTsk mMissionsTsk;
    /**
     * First accepted fix. It is set only once, so later fixes and retries reuse the same position.
     */
    private Location mCurrentLocation;
    private int mTotal;

    /**
     * The request code is sent both as the result code and as an extra, so onCreate can open a
     * share screen for the two share codes.
     */
    public static void trigger(Activity act, int requestCode) {
        Intent i = new Intent(act, MissionListActivity.class);
        i.putExtra(EXTRA_REQ_CODE, requestCode);
        act.startActivityForResult(i, requestCode);
    }

    @Override
    public void onLocationChange(int providerType, Location location, Location fineLocation) {
        Log.e(TAG, "onLocationChange,providerType : " + providerType + ",location : " + location);
        // Only the first usable fix is taken. A fine fix always wins. A plain fix counts only if
        // its reported accuracy radius is under LocationUtils.MAX_FUSED_LOCATION_DEVIATION.
        if (mCurrentLocation == null) {
            boolean success = false;
            if (fineLocation != null) {
                success = true;
                mCurrentLocation = fineLocation;
            } else if (location != null && location.getAccuracy() < LocationUtils.MAX_FUSED_LOCATION_DEVIATION) {
                success = true;
                mCurrentLocation = location;
            }
            if (success) {
                // The fetch starts before the listener is removed. Since mCurrentLocation is now
                // set, any further callbacks fall through the null check, so the list is fetched
                // once.
                getMissionList();
                LocationTraceService.removeListener(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setContentView(R.layout.mission_list_layout);
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        // Without EXTRA_REQ_CODE, for example when opened from somewhere other than trigger, no
        // share screen is opened.
        if (b != null && b.containsKey(EXTRA_REQ_CODE)) {
            int requestCode = b.getInt(EXTRA_REQ_CODE);
            if (requestCode == Constants.REQ_CODE_MISSION_LIST_TWITTER) {
                // The text is URI-encoded, so spaces, '@' and '#' survive as one query parameter
                // of the intent URL.
                String tweetUrl = String.format("https://twitter.com/intent/tweet?text=%s",
                        Uri.encode("I just did a @exampleapp mission. #bestapp to win #money in #HK :)"));
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(tweetUrl));
                startActivity(i);
            } else if (requestCode == Constants.REQ_CODE_MISSION_LIST_FACEBOOK) {
                Intent i = new Intent(this, FacebookActivity.class);
                startActivity(i);
            }
        }
        // The adapter must exist before any fetch result arrives, because fillData uses it.
        mFragmentAdapter = new FragmentAdapter(getSupportFragmentManager());
        initUI();
        LocationTraceService.addListener(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The callback is cleared first, so a result that is already queued cannot touch views of
        // a destroyed activity. The task is then cancelled if still running.
        if (mMissionsTsk != null) {
            mMissionsTsk.setCallback(null);
            if (mMissionsTsk.getStatus() != AsyncTask.Status.FINISHED) {
                mMissionsTsk.cancel(true);
            }
            mMissionsTsk = null;
        }
        LocationTraceService.removeListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        LocationUtils.isLocationDisable(this);
    }

    private void initUI() {
        ((TextView) findViewById(R.id.title)).setText(R.string.find_mission_title);

        mRetryTxt = (TextView) findViewById(R.id.retry);
        mLoadingPb = (ProgressBar) findViewById(android.R.id.progress);
        mMissionDispStyleLayout = findViewById(R.id.mission_display_style_layout);
        mDispStyleMapBtn = (Button) findViewById(R.id.display_style_map);
        mDispStyleListBtn = (Button) findViewById(R.id.display_style_list);
        mOptionLayout = findViewById(R.id.op_layout);

        mMissionDispStyleLayout.setVisibility(View.GONE);
        mOptionLayout.setVisibility(View.GONE);

        mDispStyleMapBtn.setOnClickListener(mViewOnClickListener);
        mDispStyleListBtn.setOnClickListener(mViewOnClickListener);
        findViewById(R.id.back).setOnClickListener(mViewOnClickListener);
        mRetryTxt.setOnClickListener(mViewOnClickListener);
        // The map is the style shown first, through fillData.
        mCurrentDispStyle = DISP_STYLE_MAP;

        mNewInd = (TextView) findViewById(R.id.new_mission_indicator);
    }

    private void getMissionList() {
        // Reads both coordinates from mCurrentLocation, so this must only run after a fix has been
        // accepted.
        mLoadingPb.setVisibility(View.VISIBLE);
        mMissionsTsk = new GetMissionsTsk(getApplicationContext(), (float) mCurrentLocation.getLatitude(),
                (float) mCurrentLocation.getLongitude());
        mMissionsTsk.setCallback(mMissionsCallback);
        mMissionsTsk.execute();
    }

    private void anitmateToCurrentPosition() {
        // Zooms to eight levels below the map's maximum. For example, a maximum of 21 gives zoom
        // 13.
        CameraUpdate cu = CameraUpdateFactory.newLatLngZoom(new LatLng(mCurrentLocation.getLatitude(), mCurrentLocation.getLongitude()), mGoogleMap.getMaxZoomLevel() - 8);
        mGoogleMap.animateCamera(cu);
        // Also turns on the map's own location layer, on top of the marker data.
        mGoogleMap.setMyLocationEnabled(true);
    }

    /**
     * Markers are built once per map (the null check on mMarkerList) and in list order. Marker i
     * stands for mission i, and the click handlers depend on that.
     */
    private void composeMarkerData(List<Mission> missionList) {
        // Does nothing for a null or empty list, and nothing if markers already exist for this map
        // instance.
        if (missionList != null && !missionList.isEmpty() && mMarkerList == null) {
            mMarkerList = new ArrayList<Marker>(missionList.size());
            for (Mission m : missionList) {
                // The title joins the name, a plus sign, the reward and its unit id, then a line
                // break and the address.
                MarkerOptions options = new MarkerOptions().position(new LatLng(m.getLat(), m.getLng())).title(m.getMissionName() + "+" + m.getReward() + m.getRewardUomId() + "\r\n" + m.getAddress());
                mMarkerList.add(mGoogleMap.addMarker(options));
            }
        }
    }

    private void fillData() {
        // Adds or re-attaches the fragment for the current style, initially the map, and commits
        // at once. The progress bar stays up for the map until onMapLoaded.
        mFragmentAdapter.instantiateItem(R.id.map_container, mCurrentDispStyle);
        mFragmentAdapter.finishUpdate();
        mLoadingPb.setVisibility(View.GONE);
        mMissionDispStyleLayout.setVisibility(View.VISIBLE);
        mOptionLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Leaves the retry text clickable, so a tap calls retry with the same location.
     */
    private void notifyError() {
        mLoadingPb.setVisibility(View.GONE);
        mRetryTxt.setVisibility(View.VISIBLE);
    }

    @SuppressLint("NewApi")
    private void noContent() {
        mLoadingPb.setVisibility(View.GONE);
        mRetryTxt.setVisibility(View.VISIBLE);
        mOptionLayout.setVisibility(View.VISIBLE);

        // Removes the retry icon and disables the click, turning the retry view into a plain
        // message, because refetching an empty result is not offered here.
        mRetryTxt.setCompoundDrawablesRelativeWithIntrinsicBounds(0, 0, 0, 0);
        mRetryTxt.setClickable(false);
        mRetryTxt.setText("No Mission Exist Yet");
    }

    /**
     * Assumes mCurrentLocation is set. That is true whenever the retry text is shown, since it
     * only appears after a fetch.
     */
    private void retry() {
        mLoadingPb.setVisibility(View.VISIBLE);
        mRetryTxt.setVisibility(View.GONE);
        getMissionList();
    }

    private void changeDispStyle(int newStyle) {
        // Choosing the style already shown is a no-op. Otherwise the old fragment is detached and
        // the new one is attached or added in one transaction.
        if (mCurrentDispStyle != newStyle) {
            int oldDispStyle = mCurrentDispStyle;
            // Picks the old fragment before mCurrentDispStyle changes. Detaching it destroys its
            // view, which is why a re-shown map reports onMapReady again.
            Fragment fragment = oldDispStyle == DISP_STYLE_MAP ? mMapFragment : mListFragment;
            mCurrentDispStyle = newStyle;
            mFragmentAdapter.destroyItem(R.id.map_container, oldDispStyle, fragment);
            mFragmentAdapter.instantiateItem(R.id.map_container, newStyle);
            mFragmentAdapter.finishUpdate();
        }
    }

    private View.OnClickListener mViewOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int id = v.getId();
            switch (id) {
            case R.id.display_style_map:
                changeDispStyle(DISP_STYLE_MAP);
                break;
            case R.id.display_style_list:
                changeDispStyle(DISP_STYLE_LIST);
                break;
            case R.id.retry:
                retry();
                break;
            case R.id.back:
                MissionListActivity.this.finish();
                break;
            default:
                break;
            }
        }
    };

    /**
     * Runs on each fetch result, including after retry.
     */
    private GetMissionsTsk.OnMissionsResult mMissionsCallback = new GetMissionsTsk.OnMissionsResult() {
        @Override
        public void missionsList(List<Mission> missionList, int total) {
            mMissionList = missionList;
            mTotal = total;
            // Counts missions added since the last visit. For example, a saved total of 10 and a
            // new total of 13 shows "3". A drop, such as 13 to 11, gives a negative number and
            // hides the badge.
            int numOfNewMission = total - Prefs.getMissionTotal(MissionListActivity.this);
            if (numOfNewMission > 0) {
                mNewInd.setText(String.valueOf(numOfNewMission));
                mNewInd.setVisibility(View.VISIBLE);
            } else {
                mNewInd.setVisibility(View.GONE);
            }
            // Saved before the empty and error checks, so the next visit compares against this
            // total.
            Prefs.setMissionTotal(MissionListActivity.this, total);
            // Checks the list, not the total, to choose between the error, empty and filled
            // states.
            if (mMissionList == null) {
                notifyError();
            } else if (mMissionList.isEmpty()) {
                noContent();
            } else {
                fillData();
            }
        }
    };

    @Override
    protected void navi2Home() {
        // Returns ACTIVITY_NAVI to the caller rather than opening the home screen itself.
        setResult(ACTIVITY_NAVI);
        finish();
    }

    @Override
    protected void navi2MyProfile() {
        UserProfileActivity.triggerOutside(MissionListActivity.this, null, Constants.REQ_CODE_MY_PROFILE);
    }

    @Override
    protected void navi2MyMoney() {
        MyMoneyActivity.trigger(MissionListActivity.this, Constants.REQ_CODE_MY_MONEY);
    }

    @Override
    protected void navi2MyMission() {
        MyMissionActivity.trigger(MissionListActivity.this, Constants.REQ_CODE_MY_MISSION);
    }

    @Override
    protected void navi2Dakers() {
        GetDakerActivity.trigger(MissionListActivity.this, Constants.REQ_CODE_DAKER);
    }

    /**
     * Keeps a single pending FragmentTransaction shared by instantiateItem and destroyItem, so a
     * detach and an attach go out together when finishUpdate commits.
     */
    private class FragmentAdapter {
        private FragmentTransaction mCurrentTransaction;
        private FragmentManager mFragmentMgr;

        public FragmentAdapter(FragmentManager fm) {
            mFragmentMgr = fm;
        }

        /**
         * Builds a new fragment and records it in the activity's fragment fields. The list
         * fragment gets the mission list as it stands at this moment. Any other style returns
         * null.
         */
        public Fragment getItem(int dispStyle) {
            Fragment fragment = null;
            switch (dispStyle) {
            case DISP_STYLE_MAP:
                fragment = MyGoogleMapFragment.newInstance();
                ((MyGoogleMapFragment) fragment).setMapCallback(mMapReadyCallback);
                mMapFragment = (MyGoogleMapFragment) fragment;
                break;
            case DISP_STYLE_LIST:
                fragment = MissionListFragment.newInstance(mMissionList);
                mListFragment = (MissionListFragment) fragment;
                break;
            default:
                break;
            }
            return fragment;
        }

        public Fragment instantiateItem(int containerId, int dispStyle) {
            if (mCurrentTransaction == null) {
                mCurrentTransaction = mFragmentMgr.beginTransaction();
            }

            // The list enters with the bottom-to-top animation and leaves with the other one. The
            // map uses the reverse pair.
            if (dispStyle == DISP_STYLE_LIST) {
                mCurrentTransaction.setCustomAnimations(R.anim.from_bottom_to_top, R.anim.from_top_to_bottom);
            } else {
                mCurrentTransaction.setCustomAnimations(R.anim.from_top_to_bottom, R.anim.from_bottom_to_top);
            }

            Fragment fragment;
            String fragmentTag;
            if (dispStyle == DISP_STYLE_LIST) {
                fragmentTag = SAVED_TAG_FRAGMENT_LIST;
            } else {
                fragmentTag = SAVED_TAG_FRAGMENT_MAP;
            }

            // The tag lookup also finds fragments detached by an earlier switch. Those are
            // re-attached, which rebuilds their view.
            fragment = mFragmentMgr.findFragmentByTag(fragmentTag);
            if (fragment != null) {
                Log.i(TAG, "attaching fragment : " + fragment);
                mCurrentTransaction.attach(fragment);
                // A fragment restored with the activity is recorded as getItem records a new one,
                // so changeDispStyle can detach it later.
                if (fragment instanceof MyGoogleMapFragment) {
                    mMapFragment = (MyGoogleMapFragment) fragment;
                    mMapFragment.setMapCallback(mMapReadyCallback);
                } else {
                    mListFragment = (MissionListFragment) fragment;
                }
            } else {
                fragment = getItem(dispStyle);
                Log.i(TAG, "adding fragment : " + fragment);
                mCurrentTransaction.add(containerId, fragment, fragmentTag);
            }

            return fragment;
        }

        /**
         * Only the supplied fragment is used; containerId and dispStyle are not read.
         */
        public void destroyItem(int containerId, int dispStyle, Fragment fragment) {
            if (mCurrentTransaction == null) {
                mCurrentTransaction = mFragmentMgr.beginTransaction();
            }

            Log.i(TAG, "detaching fragment : " + fragment + ",v : " + fragment.getView());
            mCurrentTransaction.detach(fragment);
        }

        public void finishUpdate() {
            if (mCurrentTransaction != null) {
                // State loss is allowed, so a commit after onSaveInstanceState does not throw.
                // Executing pending transactions right away makes the added or attached fragment
                // exist before this returns. Clearing the field lets the next call begin a fresh
                // transaction.
                mCurrentTransaction.commitAllowingStateLoss();
                mCurrentTransaction = null;
                mFragmentMgr.executePendingTransactions();
            }
        }
    }

    private MyGoogleMapFragment.MapCallback mMapReadyCallback = new MyGoogleMapFragment.MapCallback() {
        @Override
        public void onMapReady(GoogleMap map) {
            Log.e(TAG, "onMapReady");
            mGoogleMap = map;
            // A map view rebuilt after a detach holds no markers, so they are added again.
            mMarkerList = null;
            // Starts from a fixed position at zoom 10 until onMapLoaded animates to the user.
            mGoogleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(22.15, 114.150000), 10));
        }

        @Override
        public void onMapLoaded() {
            Log.e(TAG, "onMapLoaded");
            // The map path hides the progress bar here rather than in fillData.
            mLoadingPb.setVisibility(View.GONE);
            anitmateToCurrentPosition();
            // Safe to call on every load: markers were cleared in onMapReady, and a null list adds
            // nothing.
            composeMarkerData(mMissionList);
            mMissionDispStyleLayout.setVisibility(View.VISIBLE);
        }

        @Override
        public void onInfoWindowClick(Marker marker) {
            Log.e(TAG, "onInfoWindowClick");
            // Finds the clicked marker's position in mMarkerList by equality. The same index picks
            // the mission.
            int index = -1;
            for (Marker m : mMarkerList) {
                index++;
                if (m.equals(marker)) {
                    MissionDetailActivity.trigger(MissionListActivity.this, mMissionList.get(index).getMissionId(), Constants.REQ_CODE_MISSION_DETAIL);
                    break;
                }
            }
        }

        @Override
        public boolean onMarkerClick(final Marker marker) {
            Log.e(TAG, "onMarkerClick");
            int index = -1;
            for (Marker m : mMarkerList) {
                index++;
                if (m.equals(marker)) {
                    // A second click on the marker clicked just before opens its detail screen and
                    // closes the info window.
                    if (pre != null && pre.equals(marker)) {
                        MissionDetailActivity.trigger(MissionListActivity.this, mMissionList.get(index).getMissionId(), Constants.REQ_CODE_MISSION_DETAIL);
                        marker.hideInfoWindow();
                    } else {
                        pre = marker;
                        // A Handler made on the main thread drives a frame loop on that thread.
                        final Handler handler = new Handler();
                        final long start = SystemClock.uptimeMillis();
                        final Interpolator interpolator = new BounceInterpolator();
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                long elapsed = SystemClock.uptimeMillis() - start;
                                // t runs from 1 down to 0 over 1500 ms, shaped by
                                // BounceInterpolator. The vertical anchor 1 + 2t starts at 3,
                                // which draws the marker two of its heights above its point, and
                                // it bounces down to 1. The loop reposts every 16 ms and stops
                                // once the interpolation reaches 1, where t clamps to 0.
                                float t = Math.max(1 - interpolator.getInterpolation((float) elapsed / 1500), 0);
                                marker.setAnchor(0.5f, 1 + 2 * t);
                                if (t > 0.0) {
                                    handler.postDelayed(this, 16);
                                }
                            }
                        });
                    }
                    break;
                }
            }
            // Returning false keeps the map's default marker click handling, which centres the
            // marker and opens its info window.
            return false;
        }

        @Override
        public void onMapClick(LatLng point) {
            Log.e(TAG, "onMapClick");
            // A click on empty map forgets the last marker, so the next marker click bounces
            // instead of opening details.
            pre = null;
        }
    };
    /**
     * Last marker clicked, used to detect a repeat click on the same marker.
     */
    private Marker pre;

}
