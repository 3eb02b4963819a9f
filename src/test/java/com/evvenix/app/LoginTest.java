/*
 * Drives the login screen under Robolectric against the test backend. Most tests register a user,
 * fill and submit the form, then use waitFor until the activity finishes or a toast appears, since
 * the login request completes asynchronously. The assertions then read the local user store, the
 * preferences and the next started activity, so each result depends on the request code put in the
 * launching intent. The forgot-password test works through the dialog fragment tagged
 * "forgot_dlg". The device-registration test needs a main menu start before a device id shows up
 * in preferences.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.dialog.MyDialogFragment;
import com.evvenix.app.util.Prefs;
import com.google.android.gcm.GCMRegistrar;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    /**
     * Starts LoginActivity with the given value as "extra_request_code". As the assertions show,
     * the tests pass 5 for the path that ends on the main menu, -1 for the profile path and 4 for
     * a plain finish that starts nothing.
     */
    private static LoginActivity login(int reqCode) {
        return start(LoginActivity.class, new Intent().putExtra("extra_request_code", reqCode));
    }

    /**
     * Types both fields before clicking, so the click reads the new values. Nothing is checked
     * here, which lets tests send blank or wrong input.
     */
    private static void submit(LoginActivity act, String email, String password) {
        type(act, R.id.user_name, email);
        type(act, R.id.password, password);
        act.findViewById(R.id.login_btn).performClick();
    }

    private static void type(Activity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    @Test
    public void loginStoresSessionAcceptsCguAndOpensMainMenu() throws Exception {
        String email = registerUser();
        // Clearing the stored user after registration means the session id and e-mail checked
        // below are written by this login, not left over from registration.
        UserInfoDbHelper.getInstance(app()).cleanUserInfo();
        final LoginActivity act = login(5);
        submit(act, email, "secret");
        waitFor(() -> act.isFinishing());
        assertNotNull(UserInfoDbHelper.getInstance(act).getSessionId());
        assertEquals(email, UserInfoDbHelper.getInstance(act).getEmail());
        android.database.Cursor user = UserInfoDbHelper.getInstance(act).getCurrentUserInfo();
        user.moveToFirst();
        // The stored user row must have a null password column: the login keeps the session but
        // not the credential.
        assertNull("no password on the device", user.getString(user.getColumnIndexOrThrow("password")));
        user.close();
        assertTrue(Prefs.isCguAccept(act));
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void loginRoutesByRequestCode() throws Exception {
        String email = registerUser();
        final LoginActivity profile = login(-1);
        submit(profile, email, "secret");
        waitFor(() -> profile.isFinishing());
        assertEquals(UserProfileActivity.class.getName(),
                shadowOf(profile).getNextStartedActivity().getComponent().getClassName());

        final LoginActivity other = login(4);
        submit(other, email, "secret");
        waitFor(() -> other.isFinishing());
        assertNull(shadowOf(other).getNextStartedActivity());
    }

    @Test
    public void emptyFieldsShowErrorsAndSendNothing() {
        LoginActivity act = login(5);
        type(act, R.id.password, "secret");
        act.findViewById(R.id.login_btn).performClick();
        EditText user = (EditText) act.findViewById(R.id.user_name);
        assertEquals(act.getString(R.string.error_field_required), user.getError());
        assertTrue(user.hasFocus());
        // No "login_dlg" fragment means the blank user name stopped the request before any
        // progress dialog was shown.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("login_dlg"));

        // A password of two spaces counts as empty, so the password field gets an error and the
        // screen stays open.
        submit(act, "a@b.example", "  ");
        assertNotNull(((EditText) act.findViewById(R.id.password)).getError());
        assertFalse(act.isFinishing());
    }

    @Test
    public void wrongPasswordToastsAndStays() throws Exception {
        String email = registerUser();
        UserInfoDbHelper.getInstance(app()).cleanUserInfo();
        final LoginActivity act = login(5);
        submit(act, email, "wrong");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Login fail, you can retry again", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
        // A failed login must leave no session id in the local store.
        assertNull(UserInfoDbHelper.getInstance(act).getSessionId());
        // rotated while logging in: the request is cancelled and its dialog goes too
        ActivityController<LoginActivity> controller = Robolectric.buildActivity(LoginActivity.class,
                new Intent().putExtra("extra_request_code", 5)).setup();
        assertFalse(dialogSurvivesRotation(controller, () -> submit(controller.get(), email, "secret"), "login_dlg"));
    }

    @Test
    public void backExitsTheAppThroughApp() {
        MainMenuActivity menu = start(MainMenuActivity.class, new Intent());
        LoginActivity act = login(5);
        // onKeyDown must consume back by returning true, and must finish the main menu started
        // earlier as well as the login screen, so back leaves the app instead of returning to the
        // menu.
        assertTrue(act.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        assertTrue(menu.isFinishing());
        assertTrue(act.isFinishing());
    }

    @Test
    public void forgotPasswordToastsServerDescriptionOrFailure() throws Exception {
        String email = registerUser();
        final LoginActivity act = login(5);
        submitForgot(act, email);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // For a known address the toast text is built from that address.
        assertEquals("Your password has been sent to " + email, ShadowToast.getTextOfLatestToast());

        // Resetting the toast record matters because the next waitFor would otherwise match the
        // success toast still recorded.
        ShadowToast.reset();
        submitForgot(act, "nobody@test.example");
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("Get password fail, you can retry again", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Opens the forgot dialog and runs pending fragment transactions so findFragmentByTag can see
     * it. It then fills the dialog's edit text and presses its positive button,
     * android.R.id.button1.
     */
    private static void submitForgot(LoginActivity act, String email) {
        act.findViewById(R.id.forgot_btn).performClick();
        act.getSupportFragmentManager().executePendingTransactions();
        MyDialogFragment f = (MyDialogFragment) act.getSupportFragmentManager().findFragmentByTag("forgot_dlg");
        ((EditText) f.getView().findViewById(R.id.dlg_edit_text)).setText(email);
        f.getView().findViewById(android.R.id.button1).performClick();
    }

    @Test
    public void deviceRegistrationPostsTheRegistrationIdOnceItExists() throws Exception {
        final LoginActivity first = login(5);
        // A registration id must already exist once the login screen has started, but no device id
        // is stored yet. The id only appears after MainMenuActivity starts, and it must equal the
        // value the backend recorded for that registration id.
        String regId = GCMRegistrar.getRegistrationId(first);
        assertFalse(regId.isEmpty());
        assertNull(Prefs.getDeviceId(first));

        start(MainMenuActivity.class, new Intent());
        waitFor(() -> Prefs.getDeviceId(first) != null);
        assertEquals(backend.devices.get(regId), Prefs.getDeviceId(first));
    }

}
