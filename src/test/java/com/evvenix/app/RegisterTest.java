/*
 * Robolectric tests for sign-up: the navigation screen, the account form with its field checks,
 * the district spinners filled by a request, the date picker and the create request during
 * rotation. open waits until the home district spinner has items, since the form depends on the
 * loaded districts; type, pickDate and confirm drive the form the way a user would. Created
 * accounts are checked on the in-process backend and in the local session store.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.dialog.DatePickerDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

public class RegisterTest extends AppTestBase {

    private CreateNewAccountActivity open(int reqCode) throws Exception {
        final CreateNewAccountActivity act = start(CreateNewAccountActivity.class,
                new Intent().putExtra("extra_request_code", reqCode));
        // The district spinners stay empty until the district request finishes, so waiting for
        // items means the form is ready.
        waitFor(() -> ((Spinner) act.findViewById(R.id.home_district)).getCount() > 0);
        return act;
    }

    private static void type(CreateNewAccountActivity act, int id, String text) {
        ((EditText) act.findViewById(id)).setText(text);
    }

    private static void pickDate(CreateNewAccountActivity act, int year, int month, int day) {
        act.findViewById(R.id.picker_date).performClick();
        // The click adds the picker DialogFragment in a pending transaction; executing it lets
        // findFragmentByTag return it.
        act.getSupportFragmentManager().executePendingTransactions();
        DatePickerDialogFragment f = (DatePickerDialogFragment) act.getSupportFragmentManager().findFragmentByTag("datePicker");
        DatePickerDialog dialog = (DatePickerDialog) f.getDialog();
        // Months are 0-based as in DatePickerDialog; pickDate(1995, 0, 31) shows "1995-1-31 (16 or
        // older)".
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private static String confirm(CreateNewAccountActivity act) {
        // Reset first, so a null result means this click raised no toast.
        ShadowToast.reset();
        act.findViewById(R.id.confirm_btn).performClick();
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void naviOpensAccountCreationOrToastsForFacebook() {
        // Request code 1 is passed on to CreateNewAccountActivity, and an OK result is forwarded
        // with its extras before the navigation screen finishes.
        RegisterNaviActivity navi = start(RegisterNaviActivity.class, new Intent().putExtra("extra_request_code", 1));
        navi.findViewById(R.id.fb_layout).performClick();
        assertEquals("Not Implemented Yet", ShadowToast.getTextOfLatestToast());
        navi.findViewById(R.id.new_account_layout).performClick();
        Intent next = shadowOf(navi).getNextStartedActivity();
        assertEquals(CreateNewAccountActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(1, next.getIntExtra("extra_request_code", 0));
        shadowOf(navi).receiveResult(next, Activity.RESULT_OK, new Intent().putExtra("created", true));
        assertTrue(navi.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(navi).getResultCode());
        assertTrue(shadowOf(navi).getResultIntent().getBooleanExtra("created", false));
    }

    @Test
    public void confirmBeforeDistrictsLoadAndRotationWhileRegistering() throws Exception {
        // the district request is held back, so the spinners stay empty
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        ActivityController<CreateNewAccountActivity> controller = Robolectric.buildActivity(
                CreateNewAccountActivity.class, new Intent().putExtra("extra_request_code", 5)).setup();
        ShadowPausedAsyncTask.overrideExecutor(null);
        CreateNewAccountActivity act = controller.get();
        type(act, R.id.first_name, "Kim");
        type(act, R.id.last_name, "Chan");
        type(act, R.id.password, "pw");
        type(act, R.id.confirm_password, "pw");
        type(act, R.id.email, "kim.early@test.example");
        // Sets the birth date directly, without the picker dialog.
        act.onDateSet(1990, 5, 1);
        // rotated while the request runs: the request is cancelled and its dialog goes too
        assertFalse(dialogSurvivesRotation(controller, () -> act.findViewById(R.id.confirm_btn).performClick(),
                "create_account_dlg"));
    }

    @Test
    public void registerStoresSessionAndOpensMainMenu() throws Exception {
        final CreateNewAccountActivity act = open(5);
        Spinner home = (Spinner) act.findViewById(R.id.home_district);
        // Position 0 is "None"; choosing "Wan Chai" at position 2 is sent as "HK_WC".
        assertEquals("None", home.getItemAtPosition(0).toString());
        assertEquals("Wan Chai", home.getItemAtPosition(2).toString());
        home.setSelection(2);
        type(act, R.id.first_name, "Kim");
        type(act, R.id.last_name, "Chan");
        type(act, R.id.password, "pw1");
        type(act, R.id.confirm_password, "pw1");
        type(act, R.id.email, "kim.chan@test.example");
        ((RadioButton) act.findViewById(R.id.gender_female)).setChecked(true);
        pickDate(act, 1995, 0, 31);
        assertEquals("1995-1-31 (16 or older)", text(act, R.id.birth_date));
        // Picking an adult birth date checks the age box on its own; the under-16 date later
        // leaves it unchecked.
        assertTrue(((CheckBox) act.findViewById(R.id.check_box)).isChecked());

        act.findViewById(R.id.confirm_btn).performClick();
        // On success the form finishes, a session id is stored and MainMenuActivity starts.
        waitFor(() -> act.isFinishing());
        assertNotNull(UserInfoDbHelper.getInstance(act).getSessionId());
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(act).getNextStartedActivity().getComponent().getClassName());
        org.json.JSONObject saved = backend.userByEmail("kim.chan@test.example").info;
        // The birth date is sent without zero padding and the female choice as "F".
        assertEquals("1995-1-31", saved.getString("birthDate"));
        assertEquals("F", saved.getString("gender"));
        assertEquals("HK_WC", saved.getString("homeDistrict"));
    }

    @Test
    public void usedEmailToastsServerDescription() throws Exception {
        String email = registerUser();
        final CreateNewAccountActivity act = open(5);
        type(act, R.id.first_name, "Kim");
        type(act, R.id.last_name, "Chan");
        type(act, R.id.password, "pw");
        type(act, R.id.confirm_password, "pw");
        type(act, R.id.email, email);
        pickDate(act, 1990, 5, 1);
        act.findViewById(R.id.confirm_btn).performClick();
        // Waits for any toast, then checks it carries the server's description; the form stays
        // open.
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("This e-mail address is already registered", ShadowToast.getTextOfLatestToast());
        assertFalse(act.isFinishing());
    }

    @Test
    public void fieldChecksToastTheFirstProblemInOrder() throws Exception {
        // Checks run in a fixed order, and each confirm toasts only the first failing one: first
        // name, last name, password match, email, birth date, then age.
        CreateNewAccountActivity act = open(5);
        assertEquals(act.getString(R.string.first_name_incomplete_toast), confirm(act));
        type(act, R.id.first_name, "Kim");
        assertEquals(act.getString(R.string.last_name_incomplete_toast), confirm(act));
        type(act, R.id.last_name, "Chan");
        type(act, R.id.password, "pw1");
        type(act, R.id.confirm_password, "pw2");
        assertEquals(act.getString(R.string.password_mismatch_toast), confirm(act));
        type(act, R.id.confirm_password, "pw1");
        // "kim.chan@" has no domain and is rejected as incomplete.
        type(act, R.id.email, "kim.chan@");
        assertEquals(act.getString(R.string.email_incomplete_toast), confirm(act));
        type(act, R.id.email, "kim.young@test.example");
        assertEquals(act.getString(R.string.birth_date_incomplete_toast), confirm(act));
        int thisYear = Calendar.getInstance().get(Calendar.YEAR);
        // December 31 of the year fifteen years back is always under 16, so the age toast appears.
        pickDate(act, thisYear - 15, 11, 31);
        assertFalse(((CheckBox) act.findViewById(R.id.check_box)).isChecked());
        assertEquals(act.getString(R.string.age_illegal_toast), confirm(act));
        // The rejected form shows no create dialog and sends no request, so no user exists on the
        // server.
        assertNull(act.getSupportFragmentManager().findFragmentByTag("create_account_dlg"));
        assertNull(backend.userByEmail("kim.young@test.example"));
    }
}
