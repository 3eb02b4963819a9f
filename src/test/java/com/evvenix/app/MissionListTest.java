/*
 * Robolectric tests for the mission list screen and the location tracing that feeds it. The
 * helpers build device fixes, start LocationTraceService and advance the main looper so the
 * service's delayed reports arrive. Each test then opens MissionListActivity with a request code
 * extra. Order matters: a position must be traced before the screen opens, and a registered user
 * (registerUser) decides whether the mission fetch succeeds or shows retry. The backend, start,
 * waitFor, shown and text come from AppTestBase.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.util.LocationUtils;
import com.evvenix.app.util.Prefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

public class MissionListTest extends AppTestBase {

    /**
     * Builds a fix for one provider, stamped with the current wall-clock time; accuracy is in
     * metres, as Location defines it.
     */
    static Location fix(String provider, double lat, double lng, float accuracy) {
        Location l = new Location(provider);
        l.setLatitude(lat);
        l.setLongitude(lng);
        l.setAccuracy(accuracy);
        l.setTime(System.currentTimeMillis());
        return l;
    }

    /** Starts the tracing service and hands it a network and a GPS fix from the device. */
    static void traceAt(double lat, double lng) {
        // create() runs onCreate, and idling the looper lets whatever the service posts there run
        // before the fixes are simulated, because simulateLocation only reaches listeners already
        // registered.
        Robolectric.buildService(LocationTraceService.class).create();
        shadowOf(Looper.getMainLooper()).idle();
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // The network fix sits 0.01 degrees north of the target with 800 m accuracy, and the GPS
        // fix sits exactly on it with 5 m; traceAt(22.3, 114.17) gives a network fix at 22.31 and
        // a GPS fix at 22.3, which the camera check later tells apart.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, lat + 0.01, lng, 800f));
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, lat, lng, 5f));
    }

    /**
     * The request code chooses the screen's job in these tests: 16 lists missions, 21 and 22 start
     * sharing.
     */
    private static MissionListActivity open(int reqCode) {
        return start(MissionListActivity.class, new Intent().putExtra("extra_req_code", reqCode));
    }

    private static void report() {
        // Advances simulated time by 150 ms so the service's delayed reports run; the listener
        // test shows a second call adds more reports, so at least one report falls in each 150 ms
        // window.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(150));
    }

    @Test
    public void traceServiceReportsDeviceFixesToListeners() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // stopped while its client still connects, the service leaves no updates behind
        LocationTraceService stopped = Robolectric.buildService(LocationTraceService.class).get();
        // The lifecycle is called by hand on a service that create() never ran, then idled so any
        // late connection callback can still fire; no LocationManager listener may remain
        // afterwards.
        stopped.onCreate();
        stopped.onDestroy();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shadowOf(lm).getRequestLocationUpdateListeners().isEmpty());

        Robolectric.buildService(LocationTraceService.class).create();
        final List<Object[]> reports = new ArrayList<Object[]>();
        // a listener may remove itself from its callback
        LocationTraceService.addListener(new LocationTraceService.OnLocationListener() {
            @Override
            public void onLocationChange(int type, Location location, Location fine) {
                LocationTraceService.removeListener(this);
            }
        });
        LocationTraceService.addListener((type, location, fine) -> reports.add(new Object[] { type, location, fine }));
        // Lets the freshly created service register for updates before the first fix is simulated.
        shadowOf(Looper.getMainLooper()).idle();
        shadowOf(lm).simulateLocation(fix(LocationManager.GPS_PROVIDER, 22.3, 114.17, 5f));
        report();
        assertTrue("a fine fix alone is not reported", reports.isEmpty());
        // Once a 50 m network fix follows the GPS fix, the report has type 2, the network fix as
        // location and the earlier GPS fix as fine: 22.31 and 22.3.
        shadowOf(lm).simulateLocation(fix(LocationManager.NETWORK_PROVIDER, 22.31, 114.17, 50f));
        report();
        Object[] last = reports.get(reports.size() - 1);
        assertEquals(2, last[0]);
        assertEquals(22.31, ((Location) last[1]).getLatitude(), 1e-9);
        assertEquals(22.3, ((Location) last[2]).getLatitude(), 1e-9);
        // With no new fixes, another 150 ms still adds reports, so reporting repeats rather than
        // firing once per fix.
        int count = reports.size();
        report();
        assertTrue(reports.size() > count);
    }

    @Test
    public void locationDialogShowsOnlyWhenBothProvidersAreOff() {
        LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
        // FAQActivity only serves as a host Activity for the dialog.
        FAQActivity act = start(FAQActivity.class, new Intent());
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // The return value is ignored; only the dialog side effect is checked. With network on, no
        // dialog appears.
        LocationUtils.isLocationDisable(act);
        assertEquals(null, ShadowAlertDialog.getLatestAlertDialog());
        shadowOf(lm).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        LocationUtils.isLocationDisable(act);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Please enable location in Setting", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void missionsNearTheFirstFixShowOnMapAndList() throws Exception {
        // Registering first lets the mission fetch succeed, and traceAt sets the user's position.
        registerUser();
        traceAt(22.3, 114.17);
        final MissionListActivity act = open(16);
        report();
        // The display-style switch appears once missions are loaded; the indicator shows 4 new
        // missions and the same total is stored in Prefs.
        waitFor(() -> shown(act.findViewById(R.id.mission_display_style_layout)));
        assertEquals("4", text(act, R.id.new_mission_indicator));
        assertEquals(4, Prefs.getMissionTotal(act));

        // Under Robolectric the map fragment's first child view holds one TextView per marker,
        // nearest first, each labelled with title and reward.
        ViewGroup map = (ViewGroup) ((ViewGroup) act.getSupportFragmentManager().findFragmentByTag("map_fragment").getView()).getChildAt(0);
        assertEquals(4, map.getChildCount());
        TextView nearest = (TextView) map.getChildAt(0);
        assertTrue(nearest.getText().toString().startsWith("Park bench count+25HKD"));
        // A first tap on a marker starts nothing and a second tap opens MissionDetailActivity for
        // that mission, while a long click opens the detail at once.
        nearest.performClick();
        assertEquals(null, shadowOf(act).getNextStartedActivity());
        nearest.performClick();
        Intent detail = shadowOf(act).getNextStartedActivity();
        assertEquals(MissionDetailActivity.class.getName(), detail.getComponent().getClassName());
        assertEquals("m4", detail.getStringExtra("extra_mission_id"));
        map.getChildAt(1).performLongClick();
        assertEquals("m1", shadowOf(act).getNextStartedActivity().getStringExtra("extra_mission_id"));

        act.findViewById(R.id.display_style_list).performClick();
        ListView list = (ListView) act.findViewById(android.R.id.list);
        // populateItems makes the ListView build its item views so getChildAt returns rows.
        shadowOf(list).populateItems();
        assertEquals(4, list.getCount());
        TextView name = (TextView) list.getChildAt(2).findViewById(R.id.item_mission_name);
        assertEquals("Bus stop survey", name.getText().toString());
        list.getChildAt(2).performClick();
        assertEquals("m2", shadowOf(act).getNextStartedActivity().getStringExtra("extra_mission_id"));
        act.findViewById(R.id.display_style_map).performClick();
        // Switching back detaches the list fragment rather than removing it, and idling lets the
        // rebuilt map add its markers again.
        assertTrue(act.getSupportFragmentManager().findFragmentByTag("list_fragment").isDetached());
        shadowOf(Looper.getMainLooper()).idle();
        // the rebuilt map shows the markers again
        assertEquals(4, ((ViewGroup) ((ViewGroup) act.getSupportFragmentManager().findFragmentByTag("map_fragment").getView()).getChildAt(0)).getChildCount());
        // back on the map, the camera is at the user again, not at the starting view
        final com.google.android.gms.maps.model.LatLng[] camera = new com.google.android.gms.maps.model.LatLng[1];
        com.google.android.gms.maps.SupportMapFragment mapFragment = (com.google.android.gms.maps.SupportMapFragment) act
                .getSupportFragmentManager().findFragmentByTag("map_fragment");
        // Clicking the map view reports a point that the listener records; the latitude 22.3
        // matches the GPS fix, not the 22.31 network fix.
        mapFragment.getMap().setOnMapClickListener(point -> camera[0] = point);
        ((ViewGroup) mapFragment.getView()).getChildAt(0).performClick();
        assertEquals(22.3, camera[0].latitude, 1e-9);

        // Reopening with the stored total already at 4 hides the new-mission indicator.
        final MissionListActivity again = open(16);
        report();
        waitFor(() -> shown(again.findViewById(R.id.mission_display_style_layout)));
        assertFalse(shown(again.findViewById(R.id.new_mission_indicator)));

        // rotated while the list shows: the rebuilt list keeps its missions, and switching works
        ActivityController<MissionListActivity> controller = Robolectric.buildActivity(MissionListActivity.class,
                new Intent().putExtra("extra_req_code", 16)).setup();
        report();
        waitFor(() -> shown(controller.get().findViewById(R.id.mission_display_style_layout)));
        controller.get().findViewById(R.id.display_style_list).performClick();
        // recreate() stands in for rotation; the rebuilt list already holds 4 missions before the
        // looper runs.
        controller.recreate();
        final MissionListActivity rotated = controller.get();
        assertEquals(4, ((ListView) rotated.findViewById(android.R.id.list)).getCount());
        report();
        waitFor(() -> shown(rotated.findViewById(R.id.mission_display_style_layout)));
        rotated.findViewById(R.id.display_style_list).performClick();
        // On the rotated screen, choosing the list detaches the map fragment, so switching still
        // works after the rebuild.
        assertTrue(rotated.getSupportFragmentManager().findFragmentByTag("map_fragment").isDetached());
    }

    @Test
    public void failedFetchOffersRetryAndFarAwayShowsNoMission() throws Exception {
        // No user is registered yet, so the fetch fails and the retry view shows; registering and
        // tapping retry then loads missions.
        traceAt(22.3, 114.17);
        final MissionListActivity act = open(16);
        report();
        waitFor(() -> shown(act.findViewById(R.id.retry)));
        registerUser();
        act.findViewById(R.id.retry).performClick();
        waitFor(() -> shown(act.findViewById(R.id.mission_display_style_layout)));

        // A position far from every mission (48.85, 2.35) turns the retry view into a
        // non-clickable "No Mission Exist Yet" label.
        traceAt(48.85, 2.35);
        final MissionListActivity far = open(16);
        report();
        waitFor(() -> "No Mission Exist Yet".equals(text(far, R.id.retry)));
        assertFalse(far.findViewById(R.id.retry).isClickable());
    }

    @Test
    public void sharingRequestCodesOpenTweetOrFacebook() {
        // Request code 21 opens a Twitter tweet intent URL with ACTION_VIEW.
        Intent tweet = shadowOf(open(21)).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, tweet.getAction());
        assertTrue(tweet.getDataString().startsWith("https://twitter.com/intent/tweet?text="));
        MissionListActivity fb = open(22);
        // peek leaves the FacebookActivity intent queued so follow can start it; that activity
        // finishes itself after starting an intent with data.
        Intent facebook = shadowOf(fb).peekNextStartedActivity();
        assertEquals("com.evvenix.app.facebook.FacebookActivity", facebook.getComponent().getClassName());
        android.app.Activity share = follow(fb);
        assertTrue(share.isFinishing());
        assertNotNull(shadowOf(share).getNextStartedActivity().getData());
    }
}
