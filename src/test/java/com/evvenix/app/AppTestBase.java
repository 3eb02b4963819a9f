/*
 * Shared base for the Robolectric tests. A static initializer brings up the test backend before
 * the first test of any subclass, and @Before clears static fields so each test starts with fresh
 * helpers, preferences and location state. Static helpers drive activities, wait on the main
 * looper and search view trees, and registerUser blocks through waitFor until the register
 * callback fires.
 */
package com.evvenix.app;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.evvenix.app.db.MissionDbHelper;
import com.evvenix.app.db.UserInfoDbHelper;
import com.evvenix.app.pojo.RegisterInfo;
import com.evvenix.app.service.LocationTraceService;
import com.evvenix.app.task.UserRegisterTsk;
import com.evvenix.app.util.Prefs;
import com.evvenix.backend.BackendServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Starts the backend replacement once per test JVM on a loopback port, points the app's host
 * setting at it, and resets the app's singletons that outlive one Robolectric test.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static BackendServer backend;
    private static final AtomicInteger sUserCount = new AtomicInteger();

    static {
        try {
            // Port 0 asks the system for any free port. A failure here aborts class
            // initialization, so every subclass's tests fail.
            backend = BackendServer.start(0);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("evvenix.host", backend.url());
    }

    @Before
    public void resetSingletons() throws Exception {
        // Nulls the static mInstance of each of these three classes. getDeclaredField throws
        // NoSuchFieldException if one is renamed, which fails every test.
        for (Class<?> c : new Class<?>[] { UserInfoDbHelper.class, MissionDbHelper.class, Prefs.class }) {
            Field f = c.getDeclaredField("mInstance");
            f.setAccessible(true);
            // An instance that is a SQLiteOpenHelper is closed before it is dropped, so its
            // database handle does not carry into the next test. Any other instance is only
            // nulled.
            if (f.get(null) instanceof android.database.sqlite.SQLiteOpenHelper) {
                ((android.database.sqlite.SQLiteOpenHelper) f.get(null)).close();
            }
            f.set(null, null);
        }
        // These static fields would otherwise carry one test's location callbacks and fixes into
        // the next test.
        setStatic(LocationTraceService.class, "mCallbacks", null);
        setStatic(LocationTraceService.class, "mCurrentLocation", null);
        setStatic(LocationTraceService.class, "mFineLocation", null);
    }

    private static void setStatic(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    /** Runs the main looper until the condition holds, letting background tasks finish. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        // 500 rounds with a 20 ms sleep each bound the wait at about 10 s, plus the time spent
        // idling and checking.
        for (int i = 0; i < 500; i++) {
            // Idling runs work posted to the main thread, such as onPostExecute of finished
            // AsyncTasks, before the condition is checked.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        fail("condition not met in time");
    }

    /** Registers a new user through the app's own task, which stores the session locally. */
    protected static String registerUser() throws Exception {
        RegisterInfo info = new RegisterInfo();
        info.setFirstName("Ann");
        info.setLastName("Lee");
        info.setEmail("user" + sUserCount.incrementAndGet() + "@test.example");
        info.setPassword("secret");
        info.setBirthYear(1990);
        // A one-element array, because the anonymous callback can only capture effectively final
        // locals.
        final String[] session = new String[1];
        UserRegisterTsk tsk = new UserRegisterTsk(app(), info);
        tsk.setCallback(new UserRegisterTsk.OnRegisterResult() {
            @Override
            public void registerResult(String sessionId, String desc) {
                session[0] = sessionId;
            }
        });
        tsk.execute();
        // Waits for a non-null session id and then returns the e-mail, not the session. A null id
        // keeps the loop going until fail.
        waitFor(() -> session[0] != null);
        return info.getEmail();
    }

    /**
     * Taps with the app's background requests held back, then rebuilds the screen as a rotation
     * does; tells whether the rebuilt screen still has the dialog under the tag.
     */
    protected static boolean dialogSurvivesRotation(ActivityController<? extends FragmentActivity> controller,
            Runnable tap, String tag) {
        return dialogSurvivesRotation(controller, tap, tag, new java.util.ArrayList<Runnable>());
    }

    /** As above, keeping the held requests in the given list. */
    protected static boolean dialogSurvivesRotation(ActivityController<? extends FragmentActivity> controller,
            Runnable tap, String tag, java.util.List<Runnable> held) {
        // While the executor is overridden, executed AsyncTasks are added to held instead of
        // running, so the tap's request is still pending when the screen is rebuilt.
        ShadowPausedAsyncTask.overrideExecutor(held::add);
        tap.run();
        // Restored before recreate, so tasks started by the rebuilt screen run normally.
        ShadowPausedAsyncTask.overrideExecutor(null);
        controller.recreate();
        controller.get().getSupportFragmentManager().executePendingTransactions();
        return controller.get().getSupportFragmentManager().findFragmentByTag(tag) != null;
    }

    protected static android.content.Context app() {
        return org.robolectric.RuntimeEnvironment.getApplication();
    }

    protected static <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        return controller.setup().get();
    }

    /** Starts the activity the given one started last, as the system would. */
    protected static Activity follow(Activity from) {
        // getNextStartedActivity consumes the intent, so a second follow on the same activity gets
        // the next one started, or fails.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertNotNull("no activity started", next);
        try {
            @SuppressWarnings("unchecked")
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(next.getComponent().getClassName());
            return start(type, next);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    protected static String text(Activity act, int id) {
        return ((TextView) act.findViewById(id)).getText().toString();
    }

    protected static boolean shown(View v) {
        return v.getVisibility() == View.VISIBLE;
    }

    /** Finds a visible view showing the given text, searching from root. */
    protected static View findText(View root, String text) {
        // Searches depth-first in child order and returns the first match. The text must match
        // exactly, and isShown also requires every ancestor to be visible.
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text) && root.isShown()) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View found = findText(g.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
