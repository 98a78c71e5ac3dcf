/*
 * Drives the lock screen feature end to end, with Robolectric standing in for the system at every
 * hand-off: a click or broadcast records a started or stopped service, and the test drains those
 * records and builds and runs the named service itself. nextStarted and stopped drain the shadow
 * application's queues, so each call consumes everything recorded so far. screenOn ties these
 * together: it broadcasts, runs the LockScreen it finds, and returns the single overlay window
 * that LockScreen added. shown carries the last LockScreen controller across calls, so a stopped
 * instance is destroyed before the next one is built.
 */
package com.gardadex.weather.forecast.accu.lock;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.Currently;
import com.gardadex.weather.forecast.accu.service.LockScreen;
import com.gardadex.weather.forecast.accu.service.ServiceLockScreen;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The weather lock screen: armed by ServiceLockScreen while it is on, shown by LockScreenReceiver on screen-on as the
 * LockScreen overlay, unlocked with its control, kept away during a call, and asked for with the overlay permission.
 * Started services are taken from Robolectric's records and run as the system would.
 */
public class LockScreenTest extends AppTestBase {

    /**
     * Every test starts with the overlay permission granted; the refusal test revokes it again as
     * its first step.
     */
    @Before
    public void grantOverlay() {
        ShadowSettings.setCanDrawOverlays(true);
    }

    @Test
    public void settingsSwitchArmsTheLockScreenWhichShowsTheWeatherUntilUnlocked() {
        SettingActivity settings = launchSettings();
        settings.findViewById(R.id.tgLock_settings).performClick();
        // With the permission already granted, the switch turns on directly and starts no
        // permission screen.
        assertNull("no permission asked when granted", shadowOf(settings).getNextStartedActivity());
        settings.findViewById(R.id.tvDone).performClick();
        // Done is expected to start MainActivity, so the home is built from that recorded intent
        // and not from a fresh one.
        MainActivity home = Robolectric.buildActivity(MainActivity.class, shadowOf(settings).getNextStartedActivity()).setup().get();
        Intent arm = nextStarted(ServiceLockScreen.class);
        assertNotNull("the lock service started", arm);
        // Runs the arming service as the system would after the recorded start; without this step
        // no screen-on receiver would be armed.
        Robolectric.buildService(ServiceLockScreen.class, arm).create().startCommand(0, 1);

        // The current place (found by IP) with the weather the home cached for it.
        waitFor("the current place", () -> ApplicationModules.getCurrentAddress(app) != null);
        Address place = ApplicationModules.getCurrentAddress(app);
        // The cache is keyed by the place's coordinates, so the key is rebuilt from the stored
        // current address.
        String key = WeatherUtils.buildLocationKey(place.getGeometry().getLocation().getLat(), place.getGeometry().getLocation().getLng());
        waitFor("the home's weather", () -> ApplicationModules.getInstants().getWeatherData(app, key) != null);

        View overlay = screenOn(Intent.ACTION_SCREEN_ON);
        assertNotNull("the overlay shows", overlay);
        Currently weather = ApplicationModules.getInstants().getWeatherData(app, key).getCurrently();
        assertEquals(place.getFormatted_address(), text(overlay, R.id.tv_lock_address));
        // The overlay is expected in °C while the cached temperature is in Fahrenheit; for
        // example, 68 gives (68 − 32) × 5 / 9 = 20, shown as "20°C".
        assertEquals(Math.round((weather.getTemperature() - 32) * 5 / 9) + "°C", text(overlay, R.id.tv_lock_temperature));
        assertEquals(weather.getSummary(), text(overlay, R.id.tv_lock_summary));

        ImageView lockIcon = home.findViewById(R.id.iv_lock_home);
        // While the overlay is up, the home's lock icon shows the unlock drawable; after unlocking
        // it switches to the lock drawable.
        assertEquals(R.drawable.ic_unlock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());
        overlay.findViewById(R.id.ll_lock_unlock).performClick();
        // Runs the main-thread work posted by the unlock click, so the window is removed before
        // the window list is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue("the overlay is gone", overlays().isEmpty());
        assertEquals(R.drawable.ic_lock_home, shadowOf(lockIcon.getDrawable()).getCreatedFromResId());

        // Turned off from the drawer (after confirming): the lock service stops.
        home.findViewById(R.id.nav_lock_screen).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the dialog's confirmation take effect before the preference and the stop records
        // are checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertTrue("the lock service stopped", stopped(ServiceLockScreen.class));
    }

    @Test
    public void noOverlayWhileACallRings() {
        // Turns the lock screen on through the preference alone, without going through the
        // settings screen.
        new PreferenceHelper().saveBooleanSPR("KEY_LOCK_SCREEN", true, app);
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager telephony = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        // Started with no intent, unlike the first test, since only the running service matters
        // here.
        Robolectric.buildService(ServiceLockScreen.class).create().startCommand(0, 1);

        // While a call rings, screen-on must start no LockScreen, so screenOn returns null; once
        // idle, the next screen-on shows the overlay.
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_RINGING);
        assertNull(screenOn(Intent.ACTION_SCREEN_ON));
        shadowOf(telephony).setCallState(TelephonyManager.CALL_STATE_IDLE);
        assertNotNull(screenOn(Intent.ACTION_SCREEN_ON));

        // After a boot (the manifest's receiver), the overlay shows and arms the lock service again.
        assertNotNull(screenOn(Intent.ACTION_BOOT_COMPLETED));
        // The boot broadcast must also restart the arming service, found among the services
        // started during that broadcast.
        assertNotNull(nextStarted(ServiceLockScreen.class));
    }

    @Test
    public void withoutThePermissionTheSwitchAsksForItAndIsUndoneWhenRefused() {
        ShadowSettings.setCanDrawOverlays(false);
        SettingActivity settings = launchSettings();
        settings.findViewById(R.id.tgLock_settings).performClick();
        // Without the permission, the switch opens the system overlay-permission screen for a
        // result instead of turning on.
        Intent request = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.getAction());
        // Refusing there must leave the switch off, so Done saves the lock screen as disabled.
        shadowOf(settings).receiveResult(request, Activity.RESULT_CANCELED, null);
        settings.findViewById(R.id.tvDone).performClick();
        assertFalse(new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", app));
    }

    /**
     * Builds the settings screen from the package's launcher intent, as the first launch would.
     */
    private SettingActivity launchSettings() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
    }

    /**
     * Sends screen-on (or boot) as the system does and runs the LockScreen it starts; returns its overlay, or null
     * when none was started.
     */
    private View screenOn(String action) {
        app.sendBroadcast(new Intent(action));
        // The broadcast is only delivered when the main looper runs, so this idle is what lets the
        // receiver start LockScreen.
        shadowOf(Looper.getMainLooper()).idle();
        Intent show = nextStarted(LockScreen.class);
        if (show == null) {
            return null;
        }
        // stopped also drains the stop records, so an earlier controller is destroyed only when
        // its stop was recorded since the last look.
        if (shown != null && stopped(LockScreen.class)) {
            shown.destroy();
        }
        shown = Robolectric.buildService(LockScreen.class, show).create().startCommand(0, 1);
        List<View> overlays = overlays();
        // Exactly one overlay window must exist, which also shows the previous one was removed on
        // unlock or stop.
        assertEquals(1, overlays.size());
        return overlays.get(0);
    }

    /**
     * Controller of the LockScreen run by the latest screenOn, or null before any.
     */
    private ServiceController<LockScreen> shown;

    /**
     * The lock screen windows shown (the window list holds the activities' windows too).
     */
    private List<View> overlays() {
        List<View> overlays = new ArrayList<>();
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(app.getSystemService(Context.WINDOW_SERVICE))).getViews()) {
            // Only the lock overlay has the unlock control, which tells it apart from activity
            // windows.
            if (view.findViewById(R.id.ll_lock_unlock) != null) {
                overlays.add(view);
            }
        }
        return overlays;
    }

    private Intent nextStarted(Class<?> service) {
        Intent found = null;
        // Drains all recorded service starts and keeps the last one of the given class; starts of
        // other classes are discarded. For a queue of LockScreen, ServiceLockScreen, LockScreen,
        // asking for LockScreen returns the third intent.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            found = service.getName().equals(intent.getComponent().getClassName()) ? intent : found;
        }
        return found;
    }

    /**
     * Whether a stop of the given service was recorded since the previous look.
     */
    private boolean stopped(Class<?> service) {
        boolean found = false;
        // True if any drained stop record names the class; all records are consumed either way.
        for (Intent intent = shadowOf(app).getNextStoppedService(); intent != null; intent = shadowOf(app).getNextStoppedService()) {
            found |= service.getName().equals(intent.getComponent().getClassName());
        }
        return found;
    }

    private static String text(View overlay, int id) {
        // The id must name a TextView inside the overlay, or the cast fails.
        return ((TextView) overlay.findViewById(id)).getText().toString();
    }
}
