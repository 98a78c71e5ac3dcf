package com.gardadex.weather.forecast.accu.exit;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;

import com.gardadex.lib.RateState;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home as the app reaches it: the launcher's settings screen, with the settings remembered, hands on to
 * MainActivity, whose splash then ends (the open-app ad never fills).
 */
abstract class HomeTestBase extends AppTestBase {

    /** The last home started, to close it before the next start. */
    private ActivityController<MainActivity> lastHome;

    @Before
    @After
    public void clearRateState() {
        // The flag is static: a prompt closed in one test must not finish another test's home.
        RateState.setFinished(false);
    }

    /** Starts the app from its launcher with the settings remembered; the home after its splash. */
    protected MainActivity startHome() {
        if (lastHome != null && !lastHome.get().isDestroyed()) {
            lastHome.pause().stop().destroy();
        }
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity settings = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        Intent home = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        lastHome = Robolectric.buildActivity(MainActivity.class, home).setup();
        MainActivity main = lastHome.get();
        idle(1000);
        // The location permission request of the start.
        while (shadowOf(main).getNextStartedActivity() != null) {
            continue;
        }
        return main;
    }

    /** Presses back on the activity. */
    protected static void back(Activity activity) {
        activity.onBackPressed();
        idle(0);
    }

    /** Runs the main looper's tasks due within the given time. */
    protected static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Presses a button of a dialog. */
    protected static void press(androidx.appcompat.app.AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        idle(0);
    }

    /** The alert dialog shown last and still showing, or null (progress dialogs aside). */
    protected static androidx.appcompat.app.AlertDialog shownDialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            if (shown.get(i) instanceof androidx.appcompat.app.AlertDialog && shown.get(i).isShowing()) {
                return (androidx.appcompat.app.AlertDialog) shown.get(i);
            }
        }
        return null;
    }
}
