/*
 * Checks the screens around the main menu: the CGU and FAQ pages loaded from bundled assets into
 * web views, the main menu's tiles, welcome dialog and routing, and the tile screen's consent and
 * no-network dialogs. Web views load nothing here, so the tests read the shadow's last loaded URL
 * and call the WebViewClient callbacks themselves to move a screen through the error, retry and
 * finished states. Routing checks click a view and compare the next activity started for result by
 * class name and request code. Several tests start a second instance of a screen to show that a
 * choice stored in Prefs (CGU accepted, first run) changes what the next launch shows.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.text.Spannable;
import android.text.style.ClickableSpan;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.util.Prefs;
import com.evvenix.app.widget.Win8ItemView;
import com.evvenix.app.widget.Win8View;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;

import java.io.InputStream;

public class MenuTest extends AppTestBase {

    /**
     * Clicks the view and takes the next started-for-result intent off the shadow's queue.
     * Consecutive calls therefore each check the intent produced by the latest click.
     */
    private static void routes(Activity act, int viewId, Class<?> expected, int reqCode) {
        act.findViewById(viewId).performClick();
        ShadowActivity.IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(expected.getName(), next.intent.getComponent().getClassName());
        assertEquals(reqCode, next.requestCode);
    }

    /**
     * Asserts the exact URL the screen asked for, then reports the page as finished, because the
     * shadow web view does not load pages on its own.
     */
    private static void loadPage(WebView web, String url) {
        assertEquals(url, shadowOf(web).getLastLoadedUrl());
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
    }

    @Test
    public void cguLoadsBundledPageAndReportsTheChoice() throws Exception {
        // The first screen is started with request code 6 and from-tag 2, and shows the confirm
        // and reject layout after load. A second start with the same intent shows that layout
        // hidden once CGU has been accepted.
        Intent i = new Intent().putExtra("extra_req_code", 6).putExtra("extra_from_tag", 2);
        CguActivity act = start(CguActivity.class, i);
        assertEquals(act.getString(R.string.gcu_title), text(act, R.id.title));
        InputStream page = act.getAssets().open("cgu.html");
        // Reading one byte checks that the cgu.html asset exists and is not empty.
        assertTrue(page.read() > 0);
        WebView web = (WebView) act.findViewById(R.id.cgu_web);
        // A reported load error must reveal the retry view. Clicking retry must request the same
        // asset URL again, which loadPage asserts.
        shadowOf(web).getWebViewClient().onReceivedError(web, -2, "offline", "file:///android_asset/cgu.html");
        assertTrue(shown(act.findViewById(R.id.retry)));
        act.findViewById(R.id.retry).performClick();
        loadPage(web, "file:///android_asset/cgu.html");
        assertTrue(shown(act.findViewById(R.id.op_layout)));
        // Confirming must both set RESULT_OK and store the acceptance in Prefs.
        act.findViewById(R.id.cgu_confirm).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(act).getResultCode());
        assertTrue(Prefs.isCguAccept(act));

        CguActivity again = start(CguActivity.class, i);
        loadPage((WebView) again.findViewById(R.id.cgu_web), "file:///android_asset/cgu.html");
        // Once accepted, a new CguActivity with the same extras keeps the operation layout hidden
        // even after the page finishes.
        assertFalse(shown(again.findViewById(R.id.op_layout)));
    }

    @Test
    public void rejectingCguFromLoginClosesLogin() {
        LoginActivity login = start(LoginActivity.class, new Intent().putExtra("extra_request_code", 5));
        Spannable tip = (Spannable) ((TextView) login.findViewById(R.id.cgu_tip)).getText();
        // The CGU link is a ClickableSpan inside the tip text. Calling the first span's onClick
        // acts as the tap on that link.
        tip.getSpans(0, tip.length(), ClickableSpan.class)[0].onClick(login.findViewById(R.id.cgu_tip));
        // The intent is peeked rather than consumed, so it stays queued for follow. It is also
        // kept to hand RESULT_CANCELED back to login, which must then finish.
        Intent cguIntent = shadowOf(login).peekNextStartedActivityForResult().intent;
        CguActivity cgu = (CguActivity) follow(login);
        cgu.findViewById(R.id.cgu_reject).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(cgu).getResultCode());
        shadowOf(login).receiveResult(cguIntent, Activity.RESULT_CANCELED, null);
        assertTrue(login.isFinishing());
    }

    @Test
    public void faqLoadsBundledPageAndBackCloses() throws Exception {
        FAQActivity act = start(FAQActivity.class, new Intent());
        assertEquals("FAQ", text(act, R.id.title));
        assertTrue(act.getAssets().open("faq.html").read() > 0);
        WebView web = (WebView) act.findViewById(R.id.faq_web);
        loadPage(web, "file:///android_asset/faq.html");
        assertTrue(shown(web));
        // Back must finish the FAQ screen.
        act.onBackPressed();
        assertTrue(act.isFinishing());
    }

    @Test
    public void mainMenuShowsTilesWelcomeAndRoutes() throws Exception {
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent());
        View find = menu.findViewById(R.id.menu_find_mission);
        // The find-mission tile comes from the tile layout: the title text, a hidden reminder and
        // an icon with a background.
        assertEquals("Find a mission", ((TextView) find.findViewById(R.id.menu_title)).getText().toString());
        assertFalse(shown(find.findViewById(R.id.menu_reminder)));
        assertNotNull(find.findViewById(R.id.menu_icon).getBackground());

        menu.getSupportFragmentManager().executePendingTransactions();
        // The "condition_dialog" welcome dialog appears on first run, and LocationTraceService is
        // not started until its positive button is pressed. Pressing it also clears the first-run
        // flag.
        MyDialogFragment welcome = (MyDialogFragment) menu.getSupportFragmentManager().findFragmentByTag("condition_dialog");
        assertNull(shadowOf(menu).getNextStartedService());
        welcome.getView().findViewById(android.R.id.button1).performClick();
        assertFalse(Prefs.getAppFirstRun(menu));
        assertEquals(LocationTraceService.class.getName(), shadowOf(menu).getNextStartedService().getComponent().getClassName());

        // With no user logged in, find mission, my mission and profile go through LoginActivity
        // with codes 4, 2 and -1; 4 and -1 are codes LoginTest launches login with. Money, daker,
        // terms and FAQ open their screens directly. After registerUser the three tiles open their
        // screens directly, and find mission then uses 16.
        routes(menu, R.id.menu_find_mission, LoginActivity.class, 4);
        routes(menu, R.id.menu_my_mission, LoginActivity.class, 2);
        routes(menu, R.id.menu_my_profile, LoginActivity.class, -1);
        routes(menu, R.id.menu_my_money, MyMoneyActivity.class, 9);
        routes(menu, R.id.menu_daker, GetDakerActivity.class, 8);
        routes(menu, R.id.term_condition_btn, CguActivity.class, 6);
        routes(menu, R.id.faq_btn, FAQActivity.class, -1);
        registerUser();
        routes(menu, R.id.menu_find_mission, MissionListActivity.class, 16);
        routes(menu, R.id.menu_my_mission, MyMissionActivity.class, 2);
        routes(menu, R.id.menu_my_profile, UserProfileActivity.class, -1);

        // The first-run flag is now cleared, so a second menu shows no welcome dialog and starts
        // the location service straight away.
        MainMenuActivity second = start(MainMenuActivity.class, new Intent());
        second.getSupportFragmentManager().executePendingTransactions();
        assertNull(second.getSupportFragmentManager().findFragmentByTag("condition_dialog"));
        assertNotNull(shadowOf(second).getNextStartedService());
    }

    @Test
    public void tileScreenShowsSixTilesAndAsksForGeoConsent() {
        MainActivity act = start(MainActivity.class, new Intent());
        Win8View tiles = (Win8View) act.findViewById(R.id.win8view);
        // The tile container holds six children, the last a Win8ItemView. The lets_go tile opens
        // login with request code 4.
        assertEquals(6, tiles.getChildCount());
        assertTrue(tiles.getChildAt(5) instanceof Win8ItemView);
        tiles.findViewById(R.id.lets_go).performClick();
        ShadowActivity.IntentForResult next = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), next.intent.getComponent().getClassName());
        assertEquals(4, next.requestCode);

        act.getSupportFragmentManager().executePendingTransactions();
        MyDialogFragment consent = (MyDialogFragment) act.getSupportFragmentManager().findFragmentByTag("condition_dialog");
        // Accepting consent clears the first-run flag and keeps the screen open.
        consent.getView().findViewById(android.R.id.button1).performClick();
        assertFalse(Prefs.getAppFirstRun(act));
        assertFalse(act.isFinishing());

        // Setting the flag back to true gives a fresh first run. There the negative button,
        // android.R.id.button2, finishes the screen and leaves the flag set.
        Prefs.setAppFirstRun(act, true);
        MainActivity refused = start(MainActivity.class, new Intent());
        refused.getSupportFragmentManager().executePendingTransactions();
        ((MyDialogFragment) refused.getSupportFragmentManager().findFragmentByTag("condition_dialog"))
                .getView().findViewById(android.R.id.button2).performClick();
        assertTrue(refused.isFinishing());
        assertTrue(Prefs.getAppFirstRun(act));
    }

    @Test
    public void tileScreenWithoutNetworkShowsOnlyTheBlockingDialog() {
        // A null active network makes the tile screen see no connection. It shows only
        // "no_connection_dlg", skips both the consent dialog and the location service, and its
        // button finishes the screen.
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity act = start(MainActivity.class, new Intent());
        act.getSupportFragmentManager().executePendingTransactions();
        MyDialogFragment f = (MyDialogFragment) act.getSupportFragmentManager().findFragmentByTag("no_connection_dlg");
        assertNull(act.getSupportFragmentManager().findFragmentByTag("condition_dialog"));
        assertNull(shadowOf(act).getNextStartedService());
        f.getView().findViewById(android.R.id.button1).performClick();
        assertTrue(act.isFinishing());
    }
}
