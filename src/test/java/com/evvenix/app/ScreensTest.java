/*
 * Robolectric tests for the account screens: the my-missions overview and its category lists, the
 * money and dakers web pages with their retry paths, the option bar's routing and result handling,
 * and the mission-grid widget's layout and drawing. Each test opens a screen through the
 * base-class helpers. It then drives the screen by clicks or by calling the WebView client
 * directly, and checks views, started intents and result codes. The missions test first changes
 * the user's missions through the app's own tasks (two taken, one dropped), so each category has
 * known contents.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import com.evvenix.app.pojo.MyMissionBrief;
import com.evvenix.app.task.DropMissionTsk;
import com.evvenix.app.widget.MyMissionItemView;
import com.evvenix.app.widget.MyMissionView;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ScreensTest extends AppTestBase {

    /**
     * Clicks the view, then takes the next activity the shadow recorded as started for a result;
     * this is null when the click started none, which the op_my_money check below relies on.
     */
    private static ShadowActivity.IntentForResult clicked(Activity act, int id) {
        act.findViewById(id).performClick();
        return shadowOf(act).getNextStartedActivityForResult();
    }

    @Test
    public void myMissionsGroupTheUsersMissionsInFourCategories() throws Exception {
        // Takes m2 and m3 and then drops m3, so the overview later shows one ongoing and one
        // dismissed mission.
        registerUser();
        MissionFlowTest.take("m2");
        MissionFlowTest.take("m3");
        // The one-slot array lets the lambda store the callback status, and the test waits until
        // it is non-null so the overview is not opened before the drop completes.
        final String[] dropped = new String[1];
        DropMissionTsk drop = new DropMissionTsk(app(), "m3");
        drop.setCallback((status, desc) -> dropped[0] = status);
        drop.execute();
        waitFor(() -> dropped[0] != null);

        // Request code 2 is the same code the option bar uses for this screen in the routing test.
        final MyMissionActivity act = start(MyMissionActivity.class, new Intent().putExtra("extra_req_code", 2));
        waitFor(() -> shown(act.findViewById(R.id.content_layout)));
        View ongoing = act.findViewById(R.id.my_mission_ongoing);
        assertEquals("Ongoing", ((TextView) ongoing.findViewById(R.id.my_mission_item_txt)).getText().toString());

        ShadowActivity.IntentForResult next = clicked(act, R.id.my_mission_ongoing);
        // Opening a category list from the overview uses request code 18.
        assertEquals(18, next.requestCode);
        MyMissionListActivity list = (MyMissionListActivity) follow(act);
        assertEquals("Ongoing", text(list, R.id.title));
        ListView rows = (ListView) list.findViewById(android.R.id.list);
        // The ListView builds no child rows on its own here; populateItems creates them so
        // getChildAt can return them.
        shadowOf(rows).populateItems();
        assertEquals(1, rows.getCount());
        assertEquals("Bus stop survey", ((TextView) rows.getChildAt(0).findViewById(R.id.item_mission_name)).getText().toString());
        rows.getChildAt(0).performClick();
        // A row of an ongoing mission opens a screen carrying that mission's id, here m2.
        assertEquals("m2", shadowOf(list).getNextStartedActivity().getStringExtra("extra_mission_id"));

        clicked(act, R.id.my_mission_dismissed);
        MyMissionListActivity dismissed = (MyMissionListActivity) follow(act);
        ListView dismissedRows = (ListView) dismissed.findViewById(android.R.id.list);
        shadowOf(dismissedRows).populateItems();
        assertEquals("Cafe queue", ((TextView) dismissedRows.getChildAt(0).findViewById(R.id.item_mission_name)).getText().toString());
        dismissedRows.getChildAt(0).performClick();
        // A dismissed mission's row starts nothing, so getNextStartedActivity returns null.
        assertEquals(null, shadowOf(dismissed).getNextStartedActivity());

        clicked(act, R.id.my_mission_validated);
        MyMissionListActivity validated = (MyMissionListActivity) follow(act);
        // Nothing has been validated, so this category has no rows and the retry view shows the
        // empty-category message instead.
        assertEquals(validated.getString(R.string.no_mission_in_this_category), text(validated, R.id.retry));
        assertTrue(shown(validated.findViewById(R.id.retry)));
    }

    @Test
    public void myMissionsWithoutSessionOfferRetry() throws Exception {
        // registerUser is not called, so only the retry view ends up shown and the content stays
        // hidden.
        final MyMissionActivity act = start(MyMissionActivity.class, new Intent());
        waitFor(() -> shown(act.findViewById(R.id.retry)));
        assertFalse(shown(act.findViewById(R.id.content_layout)));
    }

    @Test
    public void moneyPageIsTheUsersAccountWithRetry() throws Exception {
        registerUser();
        MyMoneyActivity act = start(MyMoneyActivity.class, new Intent().putExtra("extra_req_code", 9));
        assertEquals("My money", text(act, R.id.title));
        WebView web = (WebView) act.findViewById(R.id.my_money_web);
        String url = backend.url() + "/dak/control/accountinfo";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The page is loaded with the stored session id sent as a SESSION_ID header.
        assertEquals(com.evvenix.app.db.UserInfoDbHelper.getInstance(act).getSessionId(),
                shadowOf(web).getLastAdditionalHttpHeaders().get("SESSION_ID"));
        // -2 is WebViewClient.ERROR_HOST_LOOKUP. Calling the client directly simulates a failed
        // load, which must bring up the retry view.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        assertTrue(shown(act.findViewById(R.id.retry)));
        // A retry click hides the retry view again. Finishing the page then shows the WebView and
        // hides the progress view.
        act.findViewById(R.id.retry).performClick();
        assertFalse(shown(act.findViewById(R.id.retry)));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shown(web));
        assertFalse(shown(act.findViewById(android.R.id.progress)));
    }

    @Test
    public void dakersPageShowsWithOptionsAndRetry() {
        GetDakerActivity act = start(GetDakerActivity.class, new Intent().putExtra("extra_req_code", 8));
        WebView web = (WebView) act.findViewById(R.id.daker_web);
        String url = backend.url() + "/dak/control/dakersinfo";
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        // The option bar stays hidden until a page load finishes, including a load that follows a
        // retry.
        assertFalse(shown(act.findViewById(R.id.op_layout)));
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", url);
        act.findViewById(R.id.retry).performClick();
        assertTrue(shown(act.findViewById(android.R.id.progress)));
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        assertTrue(shown(web));
        assertTrue(shown(act.findViewById(R.id.op_layout)));
    }

    @Test
    public void optionBarRoutesAndHomeUnwinds() {
        // Each option opens its own screen with its own request code: profile 7, missions 2,
        // dakers 8. The option for the current screen (money here) starts nothing, so clicked
        // returns null.
        MyMoneyActivity act = start(MyMoneyActivity.class, new Intent());
        View profile = act.findViewById(R.id.op_my_profile);
        assertEquals("Profile", ((TextView) profile.findViewById(R.id.op_item_title)).getText().toString());
        ShadowActivity.IntentForResult next = clicked(act, R.id.op_my_profile);
        assertEquals(UserProfileActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(7, next.requestCode);
        assertEquals(2, clicked(act, R.id.op_my_mission).requestCode);
        assertEquals(8, clicked(act, R.id.op_dakers).requestCode);
        assertEquals(null, clicked(act, R.id.op_my_money));

        MyMissionActivity missions = start(MyMissionActivity.class, new Intent());
        // From the missions screen the money option does start, with code 9, the same code the
        // money test passes in.
        assertEquals(9, clicked(missions, R.id.op_my_money).requestCode);

        // When a child screen returns result code 273, the money screen takes on that same result
        // and finishes. The home option on another screen also finishes with 273.
        shadowOf(act).receiveResult(next.intent, 273, null);
        assertEquals(273, shadowOf(act).getResultCode());
        assertTrue(act.isFinishing());
        GetDakerActivity dakers = start(GetDakerActivity.class, new Intent());
        dakers.findViewById(R.id.op_home).performClick();
        assertEquals(273, shadowOf(dakers).getResultCode());
        assertTrue(dakers.isFinishing());
    }

    @Test
    public void missionGridLaysOutFourTilesThatDrawCountTypeAndIcon() {
        MyMissionView grid = new MyMissionView(app());
        List<List<MyMissionBrief>> lists = new ArrayList<List<MyMissionBrief>>();
        for (int i = 0; i < 4; i++) {
            grid.addView(new MyMissionItemView(app()));
            // Tile i gets a list of i null briefs, so the tiles hold 0, 1, 2 and 3 items.
            lists.add(new ArrayList<MyMissionBrief>(Arrays.asList(new MyMissionBrief[i])));
        }
        grid.setChildrenData(lists, Arrays.asList("Ongoing", "Under validation", "Dismissed", "Validated"),
                Arrays.asList(R.drawable.my_missions_ongoing_bg_selector, R.drawable.my_missions_under_validation_bg_selector,
                        R.drawable.my_missions_dismissed_bg_selector, R.drawable.my_missions_validated_bg_selector));
        grid.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY));
        grid.layout(0, 0, 400, 300);
        View last = grid.getChildAt(3);
        // At an exact 400 by 300 size, the fourth tile starts right of x 200 and below y 150,
        // which places it in the bottom-right cell of a two-by-two grid.
        assertTrue(last.getLeft() > 200 && last.getTop() > 150 && last.getWidth() > 0 && last.getHeight() > 0);

        final List<String> texts = new ArrayList<String>();
        final List<Integer> bitmaps = new ArrayList<Integer>();
        // The overridden drawing calls record instead of drawing: each text string, and the
        // top-left pixel of each bitmap.
        Canvas canvas = new Canvas(Bitmap.createBitmap(400, 300, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawText(String text, float x, float y, Paint paint) {
                texts.add(text);
            }

            @Override
            public void drawBitmap(Bitmap bitmap, android.graphics.Rect src, android.graphics.Rect dst, Paint paint) {
                bitmaps.add(bitmap.getPixel(0, 0));
            }

            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                bitmaps.add(bitmap.getPixel(0, 0));
            }
        };
        last.draw(canvas);
        // The last tile draws exactly two strings, its count "3" and then its label.
        assertEquals(Arrays.asList("3", "Validated"), texts);
        // The opaque colour 0xFF43A047 must be the first pixel of at least one bitmap the last
        // tile draws.
        assertTrue(bitmaps.contains(0xFF43A047));
    }
}
