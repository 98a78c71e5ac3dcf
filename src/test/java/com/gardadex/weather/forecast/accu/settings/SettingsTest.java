package com.gardadex.weather.forecast.accu.settings;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.service.AlarmService;
import com.gardadex.weather.forecast.accu.service.NotificationService;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The first-run settings, the daily notification (AlarmService, id 1100) and the ongoing one (NotificationService,
 * id 1200). Alarms and started services are taken from Robolectric's records and run as the system would. The wall
 * clock's hour is set through the default time zone, since AlarmService acts only early in its hour.
 */
public class SettingsTest extends AppTestBase {

    /**
     * Weather is cached under LAT + "," + LNG, so every lookup must build the key the same way.
     */
    private static final double LAT = 21.0278, LNG = 105.8342;
    private static final long MINUTE = 60000L;
    /**
     * Captured once at class load. Restored after each test because setWallClock replaces the
     * default zone.
     */
    private static final TimeZone ZONE = TimeZone.getDefault();

    @After
    public void restoreZone() {
        TimeZone.setDefault(ZONE);
    }

    @Test
    public void doneStoresTheChosenUnitsAndOpensTheHome() {
        // Empty extras: a plain launcher start, i.e. the first run.
        SettingActivity activity = launch(new Intent());
        pick(activity, R.id.layout_temp_setting, R.string.F);
        pick(activity, R.id.layout_time_setting, R.string.TwelveHour);
        pick(activity, R.id.layout_precipitation_setting_setting, R.string.inch_str);
        pick(activity, R.id.layout_wind_speed_setting_setting, R.string.distance_mpers);
        pick(activity, R.id.layout_pressure_setting, R.string.atm_str);
        activity.findViewById(R.id.tvDone).performClick();

        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
        // Read back as the home reads them.
        assertTrue(WeatherUtils.isFahrenheit(app));
        // The 12-hour format is stored as the string "true".
        assertEquals("true", PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", app));
        // The defaults differ by key (pressure reads with default 1). Inch gives 1, m/s gives 2
        // and atm gives 2.
        assertEquals(1, PreferenceHelper.getIntSPR("key_precipitation_unit", app, 0));
        assertEquals(2, PreferenceHelper.getIntSPR("key_wind_speed_unit", app, 0));
        assertEquals(2, PreferenceHelper.getIntSPR("key_pressure_unit", app, 1));

        // A later launch, here from a widget, goes straight on to the home with the widget's place.
        SettingActivity again = launch(new Intent().putExtra("KEY_LOCATION_WIDGET", LAT + "," + LNG));
        Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        assertEquals(LAT + "," + LNG, home.getStringExtra("KEY_LOCATION_WIDGET"));

        // The drawer's unit reset stays, shows only the units (as stored) and has a back arrow.
        SettingActivity reset = launch(new Intent().putExtra("key_resetting_unit", true));
        // null: the reset screen starts nothing and stays open.
        assertNull(shadowOf(reset).getNextStartedActivity());
        assertEquals(View.GONE, reset.findViewById(R.id.ll_lockscreen).getVisibility());
        assertEquals(View.GONE, reset.findViewById(R.id.ll_nottif_setting).getVisibility());
        assertEquals(View.VISIBLE, reset.findViewById(R.id.toolbar).getVisibility());
        assertEquals(app.getString(R.string.atm_str), text(reset, R.id.txt_pressure_setting));
    }

    @Test
    public void dailyAlarmReachesAlarmServiceWhichPostsTheWeather() throws Exception {
        done(R.id.tgNotifi_settings);
        List<ScheduledAlarm> alarms = alarmsOf(AlarmService.class);
        // Three daily alarms. Each carries its own trigger hour in HOUR_OF_DAY, fires in the first
        // 5 minutes of that hour and repeats every day.
        assertEquals(3, alarms.size());
        ScheduledAlarm noon = null;
        for (ScheduledAlarm alarm : alarms) {
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(alarm.triggerAtTime);
            assertEquals(at.get(Calendar.HOUR_OF_DAY), shadowOf(alarm.operation).getSavedIntent().getIntExtra("HOUR_OF_DAY", -1));
            assertTrue(at.get(Calendar.MINUTE) < 5);
            assertEquals(AlarmManager.INTERVAL_DAY, alarm.interval);
            // Keeps the 12 o'clock alarm. If there is none it stays null and fire() fails on it.
            noon = at.get(Calendar.HOUR_OF_DAY) == 12 ? alarm : noon;
        }

        // 68 °F is (68 - 32) * 5 / 9 = 20 °C, the "20°C" checked below.
        seedPlace(System.currentTimeMillis(), 68);
        // 12:02 is within the first minutes of hour 12, so the noon alarm acts.
        setWallClock(12, 2);
        Notification notification = fire(noon, AlarmService.class, 1100);
        assertEquals("Hanoi,Vietnam", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("20°C (Clear)", text(1100));
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void alarmServiceActsOnlyEarlyInItsHourAndRefreshesOldWeather() {
        seedPlace(System.currentTimeMillis() - 20 * MINUTE, 212);
        // 12:07 is too late in hour 12, so this run posts nothing.
        setWallClock(12, 7);
        runAlarmService(12);
        // 12:02 is in time, but hour 18 does not match the clock, so this run posts nothing
        // either.
        setWallClock(12, 2);
        runAlarmService(18);
        assertNull(notifications().getNotification(1100));

        // In time, with weather older than 15 minutes: fetched again, cached and shown before the service stops.
        runAlarmService(12);
        // The 20-minute-old weather is past the 15-minute limit, so it is fetched again. 212 °F
        // would have shown as 100 °C.
        assertTrue(isFresh(cached()));
        assertEquals(expectedText(cached()), text(1100));
    }

    @Test
    public void ongoingNotificationShowsRefreshesAndBothGoWhenTurnedOff() throws Exception {
        done(R.id.tgNotifi_settings, R.id.tg_notifi_second_settings);
        List<ScheduledAlarm> ongoing = alarmsOf(NotificationService.class);
        assertEquals(1, ongoing.size());
        // The ongoing notification repeats every 30 minutes.
        assertEquals(30 * MINUTE, ongoing.get(0).interval);

        // Weather older than 30 minutes is fetched again and the notification follows it.
        seedPlace(System.currentTimeMillis() - 31 * MINUTE, 212);
        Notification shown = fire(ongoing.get(0), NotificationService.class, 1200);
        assertTrue((shown.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        // Polls because the refresh runs off the test thread. The text must follow the newly
        // cached weather.
        waitFor("the refreshed notification", () -> isFresh(cached()) && expectedText(cached()).equals(text(1200)));

        // The daily notification leaves the ongoing one's channel alone (on a device, deleting a channel takes its
        // notifications away).
        setWallClock(6, 1);
        fire(alarmsOf(AlarmService.class).get(0), AlarmService.class, 1100);
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The ongoing notification's channel must still exist after the daily one posts.
        assertNotNull(manager.getNotificationChannel(notifications().getNotification(1200).getChannelId()));

        // Back on the first-run screen (Done not yet remembered), both switches are turned off.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "false", app);
        // Both switches were turned on by the first done() call, so clicking them again turns them
        // off.
        done(R.id.tgNotifi_settings, R.id.tg_notifi_second_settings);
        assertTrue(alarmsOf(AlarmService.class).isEmpty());
        assertTrue(alarmsOf(NotificationService.class).isEmpty());
        // The latest NotificationService start is the one that tells it to stop.
        Intent stop = nextStarted(NotificationService.class);
        assertNotNull("the ongoing notification is told to go", stop);
        // Runs that stop command, which removes notification 1200.
        Robolectric.buildService(NotificationService.class, stop).create().startCommand(0, 1);
        assertNull(notifications().getNotification(1200));
    }

    private SettingActivity launch(Intent extras) {
        // The launcher intent with the test's extras merged in, so every launch starts the way the
        // system starts the app.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).putExtras(extras);
        return Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
    }

    /**
     * On the first-run screen, flips the given switches and presses Done.
     */
    private void done(int... switches) {
        SettingActivity activity = launch(new Intent());
        for (int id : switches) {
            // Each click toggles the switch. Passing the same id on two runs turns it on, then
            // off.
            activity.findViewById(id).performClick();
        }
        activity.findViewById(R.id.tvDone).performClick();
    }

    /**
     * Opens a unit row's drop-down and picks its entry with the given text.
     */
    private static void pick(SettingActivity activity, int row, int text) {
        activity.findViewById(row).performClick();
        ArrayList<View> entry = new ArrayList<>();
        activity.findViewById(R.id.popup_parrent).findViewsWithText(entry, activity.getString(text), View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view with that text, and throws if the open popup has none.
        entry.get(0).performClick();
    }

    private static String text(SettingActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Stores Hanoi as the current place with cached weather of the given time and temperature (°F).
     */
    private void seedPlace(long updatedTime, double fahrenheit) {
        // saveBooleanSPR is called on an instance, unlike the static savers.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Address address = new Address("Hanoi,Vietnam", false);
        address.setGeometry(new Geometry(new Location(LAT, LNG)));
        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", app);
        // Only "currently" and "updatedTime" are given. The key must match cached().
        ApplicationModules.getInstants().saveWeatherData(app, LAT + "," + LNG, WeatherUtils.parseWeatherEntity("{\"currently\":"
                + "{\"temperature\":" + fahrenheit + ",\"summary\":\"Clear\",\"icon\":\"clear-day\"},\"updatedTime\":" + updatedTime + "}"));
    }

    private WeatherEntity cached() {
        return ApplicationModules.getInstants().getWeatherData(app, LAT + "," + LNG);
    }

    private static boolean isFresh(WeatherEntity weather) {
        // Fresh means saved within the last minute.
        return weather.getUpdatedTime() > System.currentTimeMillis() - MINUTE;
    }

    private static String expectedText(WeatherEntity weather) {
        // Subtracts before scaling: 212 °F gives 180 * 5 / 9 = 100, shown as "100°C (Clear)".
        return Math.round((weather.getCurrently().getTemperature() - 32) * 5 / 9) + "°C (" + weather.getCurrently().getSummary() + ")";
    }

    /**
     * Sets the default time zone so that the wall clock reads hour:minute now.
     */
    private static void setWallClock(int hour, int minute) {
        // best starts at a whole day, so the first candidate always replaces it.
        long now = System.currentTimeMillis(), day = 24 * 60 * MINUTE, best = day;
        for (int d = -1; d <= 1; d++) {
            // now % day is the time since UTC midnight, so this is the distance from now to
            // hour:minute on day d. Example: at 10:00 UTC, 12:02 gives +2 h 2 min.
            long offset = now - now % day + d * day + (hour * 60L + minute) * MINUTE - now;
            // The nearest of yesterday, today and tomorrow is kept, so the offset stays within ±12
            // h. At 01:00 UTC, a target of 23:00 gives -2 h, not +22 h.
            best = Math.abs(offset) < Math.abs(best) ? offset : best;
        }
        // ±12 h is at most 43,200,000 ms, which fits an int.
        TimeZone.setDefault(new SimpleTimeZone((int) best, "wall clock"));
    }

    private List<ScheduledAlarm> alarmsOf(Class<?> service) {
        List<ScheduledAlarm> found = new ArrayList<>();
        for (ScheduledAlarm alarm : shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms()) {
            // An alarm is matched by the component of the intent it would start.
            if (service.getName().equals(shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /**
     * The last start of the given service recorded since the previous look, or null.
     */
    private Intent nextStarted(Class<?> service) {
        Intent found = null;
        // Drains every recorded start, including other services'. Those are gone for later calls.
        for (Intent intent = shadowOf(app).getNextStartedService(); intent != null; intent = shadowOf(app).getNextStartedService()) {
            // When a service was started more than once, the last start wins.
            found = service.getName().equals(intent.getComponent().getClassName()) ? intent : found;
        }
        return found;
    }

    /**
     * Fires an alarm, runs the service it starts and waits for the service's notification.
     */
    private Notification fire(ScheduledAlarm alarm, Class<? extends Service> service, int id) throws Exception {
        // Under Robolectric, send() only records the start. The service is built and run by hand
        // below.
        alarm.operation.send();
        Intent started = nextStarted(service);
        assertNotNull(service.getSimpleName() + " started", started);
        Robolectric.buildService(service, started).create().startCommand(0, 1);
        // The service posts from another thread, so this polls.
        waitFor("notification " + id, () -> notifications().getNotification(id) != null);
        return notifications().getNotification(id);
    }

    /**
     * Runs AlarmService for the given hour until it stops itself (its work runs on its own thread).
     */
    private void runAlarmService(int hour) {
        Intent intent = new Intent(app, AlarmService.class).putExtra("HOUR_OF_DAY", hour);
        AlarmService service = Robolectric.buildService(AlarmService.class, intent).create().startCommand(0, 1).get();
        // Done once the service calls stopSelf.
        waitFor("AlarmService done", () -> shadowOf(service).isStoppedBySelf());
    }

    private org.robolectric.shadows.ShadowNotificationManager notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private String text(int id) {
        Notification notification = notifications().getNotification(id);
        // null when no notification with that id is posted.
        return notification == null ? null : notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString();
    }
}
