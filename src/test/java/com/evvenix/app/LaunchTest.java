/*
 * Checks the launcher's routing. With no session, it finishes and starts the login screen for a
 * result with request code 5. After registerUser, a fresh launcher starts the main menu and
 * finishes.
 */
package com.evvenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;

public class LaunchTest extends AppTestBase {

    @Test
    public void withoutSessionOpensLoginElseMainMenu() throws Exception {
        Activity launcher = start(LogicControlActivity.class, new Intent());
        assertTrue(launcher.isFinishing());
        org.robolectric.shadows.ShadowActivity.IntentForResult login = shadowOf(launcher).getNextStartedActivityForResult();
        assertEquals(LoginActivity.class.getName(), login.intent.getComponent().getClassName());
        assertEquals(5, login.requestCode);

        // The register task stores the session locally, so the second launch finds a logged-in
        // user.
        registerUser();
        Activity again = start(LogicControlActivity.class, new Intent());
        assertEquals(MainMenuActivity.class.getName(),
                shadowOf(again).getNextStartedActivity().getComponent().getClassName());
        assertTrue(again.isFinishing());
    }
}
