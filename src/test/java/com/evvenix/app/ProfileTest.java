/*
 * Robolectric tests for the user profile screen against the in-process BackendServer held in
 * backend and the local UserInfoDbHelper session. open waits for the content layout, save clicks
 * save and waits for one exact toast, and method finds a stored payment method by type.
 * ShadowPausedAsyncTask.overrideExecutor holds requests in a list, and answerLate runs them after
 * the screen is destroyed, so the tests can check that late answers reach no screen yet still
 * change the server. Most tests call registerUser first, so a session exists before the screen
 * opens.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.provider.MediaStore;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioButton;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.pojo.RegisterInfo;
import com.evvenix.backend.BackendServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;


public class ProfileTest extends AppTestBase {

    private static UserProfileActivity open() throws Exception {
        return open(new Intent().putExtra("extra_req_code", 7));
    }

    private static UserProfileActivity open(Intent intent) throws Exception {
        final UserProfileActivity act = start(UserProfileActivity.class, intent);
        // The content layout shows after the profile loads; with no session the retry view shows
        // instead, so open is only used after registerUser.
        waitFor(() -> shown(act.findViewById(R.id.content_layout)));
        return act;
    }

    private static void save(final UserProfileActivity act, final String toast) throws Exception {
        // Reset first, or an identical toast from an earlier save would end the wait before this
        // click is handled.
        ShadowToast.reset();
        act.findViewById(R.id.save_profile_btn).performClick();
        waitFor(() -> toast.equals(ShadowToast.getTextOfLatestToast()));
    }

    private static JSONObject method(BackendServer.User user, String type) throws Exception {
        // Linear scan of the JSON array; returns the first entry whose type id matches, or null
        // when none does.
        for (int i = 0; i < user.paymentMethods.length(); i++) {
            if (user.paymentMethods.getJSONObject(i).getString("paymentMethodTypeId").equals(type)) {
                return user.paymentMethods.getJSONObject(i);
            }
        }
        return null;
    }

    /** Runs the held requests after the screen is gone, as a slow network would answer them. */
    private static void answerLate(java.util.List<Runnable> held, ActivityController<UserProfileActivity> controller) {
        // The executor is restored before teardown so that anything started while stopping runs
        // normally. The held requests run only after destroy, and the final idle delivers their
        // main-thread results to the dead screen; the test fails if that throws.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.pause().stop().destroy();
        for (Runnable request : held) {
            request.run();
        }
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void leavingWhileFetchingOrSavingReportsToNoScreen() throws Exception {
        registerUser();
        java.util.List<Runnable> fetch = new java.util.ArrayList<Runnable>();
        // Queues the profile fetch started by setup() instead of running it.
        ShadowPausedAsyncTask.overrideExecutor(fetch::add);
        answerLate(fetch, Robolectric.buildActivity(UserProfileActivity.class, new Intent()).setup());

        ActivityController<UserProfileActivity> controller = Robolectric.buildActivity(UserProfileActivity.class, new Intent()).setup();
        waitFor(() -> shown(controller.get().findViewById(R.id.content_layout)));
        ((EditText) controller.get().findViewById(R.id.profile_first_name)).setText("Late");
        java.util.List<Runnable> save = new java.util.ArrayList<Runnable>();
        // rotated while saving: the rebuilt screen drops the save dialog
        assertFalse(dialogSurvivesRotation(controller,
                () -> controller.get().findViewById(R.id.save_profile_btn).performClick(), "save_profile_dlg", save));
        // The held save still reaches the server after the screen is gone, so the new first name
        // is stored.
        answerLate(save, controller);
        assertEquals("Late", backend.userByEmail(UserInfoDbHelper.getInstance(app()).getEmail()).info.getString("firstName"));
    }

    @Test
    public void profileTabsEditAndSave() throws Exception {
        String email = registerUser();
        // right after sign-up, with the entered data
        RegisterInfo entered = new RegisterInfo();
        entered.setFirstName("Ann");
        entered.setLastName("Lee");
        // Request code -1 with the registration extra shows the header with the entered name and
        // "member since", and zero rewards.
        UserProfileActivity act = open(new Intent().putExtra("extra_register_info", entered).putExtra("extra_req_code", -1));
        assertTrue(text(act, R.id.top_desc).startsWith("Ann Lee, member since "));
        assertEquals("0", text(act, R.id.top_reward));
        assertEquals("DAK0", text(act, R.id.top_reward2));
        assertEquals("Ann", ((EditText) act.findViewById(R.id.profile_first_name)).getText().toString());
        // Saving with nothing edited gives the no-change toast rather than a request.
        save(act, act.getString(R.string.save_profile_no_change_toast));

        ((EditText) act.findViewById(R.id.profile_first_name)).setText("Anna");
        act.findViewById(R.id.category_pament).performClick();
        ((EditText) act.findViewById(R.id.paypal_account)).setText("anna@pay.example");
        ((CheckBox) act.findViewById(R.id.bank_check_box)).setChecked(true);
        ((CheckBox) act.findViewById(R.id.paypal_check_box)).setChecked(true);
        assertTrue(!((CheckBox) act.findViewById(R.id.bank_check_box)).isChecked());
        act.findViewById(R.id.category_application).performClick();
        // Geo-localisation defaults to yes; choosing no is saved as "N".
        assertTrue(((RadioButton) act.findViewById(R.id.geo_group_yes)).isChecked());
        ((RadioButton) act.findViewById(R.id.geo_group_no)).setChecked(true);
        save(act, act.getString(R.string.save_profile_success_toast));

        BackendServer.User user = backend.userByEmail(email);
        assertEquals("Anna", user.info.getString("firstName"));
        // On the server, PayPal becomes the default with "Y" and bank transfer "N".
        assertEquals("anna@pay.example", method(user, "PAYPAL").getString("account"));
        assertEquals("Y", method(user, "PAYPAL").getString("isDefault"));
        assertEquals("N", method(user, "BANK_TRANSFER").getString("isDefault"));
        assertEquals("N", user.geoLocalization);
        // A second save right after a successful one reports no change, so the screen compares
        // against what it last saved.
        save(act, act.getString(R.string.save_profile_no_change_toast));

        act.findViewById(R.id.user_favor).performClick();
        ShadowActivity.IntentForResult camera = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.intent.getAction());
        // The camera result carries a 4x4 bitmap in the "data" extra, the form
        // ACTION_IMAGE_CAPTURE returns without an output URI.
        Intent photo = new Intent().putExtra("data", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        shadowOf(act).receiveResult(camera.intent, Activity.RESULT_OK, photo);
        save(act, act.getString(R.string.save_profile_success_toast));
        assertNotNull(user.icon);
        // Saving the photo uploads it, and iconUrl ends with the icon path plus the user's id.
        assertTrue(user.info.getString("iconUrl").endsWith("/rest/user/icon/" + user.id));

        // a new photo shows over the stored one
        UserProfileActivity reopened = open();
        final ImageView favor = (ImageView) reopened.findViewById(R.id.user_favor);
        // The reopened screen loads the stored icon asynchronously; a new photo then replaces it
        // with the very bitmap received.
        waitFor(() -> favor.getDrawable() != null);
        favor.performClick();
        Bitmap second = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        shadowOf(reopened).receiveResult(shadowOf(reopened).getNextStartedActivityForResult().intent, Activity.RESULT_OK,
                new Intent().putExtra("data", second));
        assertSame(second, ((BitmapDrawable) favor.getDrawable()).getBitmap());
        reopened.findViewById(R.id.category_pament).performClick();
        assertEquals("anna@pay.example", ((EditText) reopened.findViewById(R.id.paypal_account)).getText().toString());
    }

    @Test
    public void logoutClearsTheLocalUserAndOpensLogin() throws Exception {
        registerUser();
        final UserProfileActivity act = open();
        // Both screens hold the same session; once the first logs out, the stale one's logout
        // answers "Please log in first".
        final UserProfileActivity stale = open();
        act.findViewById(R.id.logout_btn).performClick();
        waitFor(() -> act.isFinishing());
        stale.findViewById(R.id.logout_btn).performClick();
        waitFor(() -> "Please log in first".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(UserInfoDbHelper.getInstance(act).getSessionId());
        ShadowActivity.IntentForResult login = shadowOf(act).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        // Logging out starts LoginActivity for result with request code 5 and clears the local
        // session id.
        assertEquals(5, login.requestCode);

        final UserProfileActivity loggedOut = start(UserProfileActivity.class, new Intent());
        // Without a session a new profile screen shows the retry view instead of its content.
        waitFor(() -> shown(loggedOut.findViewById(R.id.retry)));
    }

    @Test
    public void updateFailsOnAMissingPaymentMethod() throws Exception {
        String email = registerUser();
        UserProfileActivity act = open();
        ((EditText) act.findViewById(R.id.profile_first_name)).setText("Anna");
        // Removing the second payment method on the server makes the update fail with "Unknown
        // payment method", and the stored first name stays "Ann".
        backend.userByEmail(email).paymentMethods.remove(1);
        save(act, "Unknown payment method");
        assertEquals("Ann", backend.userByEmail(email).info.getString("firstName"));
    }
}
