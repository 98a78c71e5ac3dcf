/*
 * Tests the three widget providers through Robolectric's ShadowAppWidgetManager, which places the
 * widgets and exposes the views they draw. The app enqueues its JobIntentService work through the
 * job scheduler, but that work is never run there; the QueuedWork shadow captures it, and
 * runQueuedWork replays it in FIFO order by calling onHandleWork by reflection on one instance per
 * service class. Waits poll with waitFor, and the place-waiting helper drains the queue on every
 * poll so that fetches enqueued by the widgets actually run. The static queues, the WidgetState
 * data and the host shadow are reset before each test, and the services map starts empty for each
 * new test instance.
 */
package com.gardadex.weather.forecast.accu.widgets;

import android.app.job.JobInfo;
import android.app.job.JobWorkItem;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.app.JobIntentService;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.models.weather.Currently;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.receiver.ClockReceiver;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowJobScheduler;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The three home-screen widgets (issue 9), placed with Robolectric's widget host: each draws its place and the
 * weather its refresh service fetched from the stand-in server, the transparent one moves through the places,
 * refresh fetches again, no places give the empty layout, and the clock tick redraws them.
 */
@Config(shadows = WidgetsTest.QueuedWork.class)
public class WidgetsTest extends AppTestBase {

    /**
     * Each string is "lat,lng". It is used both to build a place and as the key for cached weather
     * in getWeatherData and saveWeatherData.
     */
    private static final String PARIS = "48.8566,2.3522";
    private static final String TOKYO = "35.6762,139.6503";

    /** Keeps the work the app enqueues for its JobIntentServices, which the host's job scheduler never runs. */
    @Implements(className = "android.app.JobSchedulerImpl", isInAndroidSdk = false)
    public static class QueuedWork extends ShadowJobScheduler.ShadowJobSchedulerImpl {
        /**
         * Index-aligned with services: item i was enqueued for service i. Both lists are
         * synchronized so that adds and removes from different threads do not interleave inside a
         * list.
         */
        static final List<JobWorkItem> items = Collections.synchronizedList(new ArrayList<>());
        static final List<String> services = Collections.synchronizedList(new ArrayList<>());

        @Implementation
        @Override
        public int enqueue(JobInfo job, JobWorkItem item) {
            // Adding to both lists in the same order, before delegating, keeps the two lists
            // paired.
            services.add(job.getService().getClassName());
            items.add(item);
            return super.enqueue(job, item);
        }
    }

    /**
     * Maps a service class name to the instance created for it. Later work for the same name
     * reuses that instance, as a scheduler keeps one service running.
     */
    private final Map<String, JobIntentService> started = new HashMap<>();
    private ShadowAppWidgetManager host;

    @Before
    public void reset() {
        QueuedWork.items.clear();
        QueuedWork.services.clear();
        // Widget state and the set of refreshing address ids are cleared, because otherwise they
        // would carry over from the previous test.
        WidgetState.clearWidgetState(app);
        WidgetState.refreshingAddressIds.clear();
        host = shadowOf(AppWidgetManager.getInstance(app));
    }

    private static Address place(String name, String key) {
        Address address = new Address();
        address.setFormatted_address(name);
        String[] latLng = key.split(",");
        address.setGeometry(new Geometry(new Location(Double.parseDouble(latLng[0]), Double.parseDouble(latLng[1]))));
        return address;
    }

    private void savePlaces(Address... places) {
        ArrayList<Address> list = new ArrayList<>();
        Collections.addAll(list, places);
        Preference.saveAddressList(app, list);
    }

    /** Runs the queued service work as the job scheduler would: the service is created once, then handles each. */
    private void runQueuedWork() {
        try {
            // Loops until the queue is empty, so work enqueued while earlier work was being
            // handled is run in the same call.
            while (!QueuedWork.items.isEmpty()) {
                // Removing index 0 from both lists keeps the name and intent of one enqueue
                // together, in FIFO order.
                String name = QueuedWork.services.remove(0);
                Intent work = QueuedWork.items.remove(0).getIntent();
                JobIntentService service = started.get(name);
                if (service == null) {
                    service = Robolectric.buildService(Class.forName(name).asSubclass(JobIntentService.class))
                            .create().get();
                    started.put(name, service);
                }
                // onHandleWork is protected on JobIntentService, so it is looked up on the base
                // class and made accessible. invoke() then dispatches to the subclass override.
                Method handle = JobIntentService.class.getDeclaredMethod("onHandleWork", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, work);
                // Idles the main looper so that widget updates posted by the work are applied
                // before the next item runs.
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (ReflectiveOperationException e) {
            // Reflection failures become an AssertionError, so the test fails without having to
            // declare a checked exception.
            throw new AssertionError(e);
        }
    }

    private View view(int widgetId, int viewId) {
        // Looks up the view in the view tree the host shows for that widget id.
        return host.getViewFor(widgetId).findViewById(viewId);
    }

    private String text(int widgetId, int viewId) {
        return ((TextView) view(widgetId, viewId)).getText().toString();
    }

    private void waitForPlace(int widgetId, String name) {
        waitFor("widget " + widgetId + " showing " + name, () -> {
            runQueuedWork();
            // The null check covers a widget whose current layout has no address view.
            return view(widgetId, R.id.tv_address_widget) != null && name.equals(text(widgetId, R.id.tv_address_widget));
        });
    }

    private int placeWidget(Class<? extends AppWidgetProvider> provider, int layout) {
        // Creates a single widget and returns its id.
        return host.createWidgets(provider, layout, 1)[0];
    }

    /** The server's °F as the widgets show it in °C: rounded, converted, rounded. */
    private static String celsius(Currently weather) {
        // Worked example: 200 °F rounds to 200, then (200 - 32) / 1.8 = 93.33, which rounds to 93.
        // This matches the "93" in the refresh test.
        return String.valueOf(Math.round((Math.round(weather.getTemperature()) - 32) / 1.8));
    }

    private static int drawableOf(View image) {
        // Compares drawables by the resource id they were created from.
        return shadowOf(((ImageView) image).getDrawable()).getCreatedFromResId();
    }

    /** The system's minute tick, to which the widget service's clock receiver answers with a redraw. */
    private void tick() {
        // Idling after the broadcast delivers it to any registered receiver before the caller
        // checks the widgets.
        app.sendBroadcast(new Intent(Intent.ACTION_TIME_TICK));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void eachWidgetShowsItsPlaceWithTheServersWeatherInCelsiusThenFahrenheit() {
        savePlaces(place("Paris, France", PARIS), place("Tokyo, Japan", TOKYO));
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "false", app);
        int[] ids = {
                placeWidget(WidgetProvider.class, R.layout.view_widget),
                placeWidget(WidgetProviderTrans.class, R.layout.view_widget_trans),
                placeWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans)};
        // No weather yet: placeholders and the spinner, while the refresh service fetches.
        waitFor("placeholders", () -> "--".equals(text(ids[2], R.id.tv_address_widget)));
        for (int id : ids) {
            // The waitFor above only checks the third widget's address; every widget must also
            // show the "--" summary and the spinner.
            assertEquals("--", text(id, R.id.tv_summary_widget));
            assertEquals(View.VISIBLE, view(id, R.id.iv_refresh_widget_animation).getVisibility());
        }
        for (int id : ids) {
            // With two saved places, every widget starts on the first one.
            waitForPlace(id, "Paris, France");
        }
        Currently now = ApplicationModules.getInstants().getWeatherData(app, PARIS).getCurrently();
        for (int id : ids) {
            assertEquals(celsius(now), text(id, R.id.tv_temperature_widget));
            assertEquals("O C", text(id, R.id.tv_temperature_type));
            assertEquals(WeatherUtils.getLocalizedSummary(now.getSummary(), app), text(id, R.id.tv_summary_widget));
            assertEquals(WeatherUtils.getWeatherIconResource(now.getIcon()),
                    drawableOf(view(id, R.id.iv_weather_status_widget)));
            assertEquals(View.GONE, view(id, R.id.iv_refresh_widget_animation).getVisibility());
        }
        // Only the first provider's layout is checked for the weather-based background.
        assertEquals(WeatherUtils.getWidgetBackground(now.getIcon()),
                drawableOf(view(ids[0], R.id.iv_default_background_widget)));

        // A tap opens the app's entry screen on the widget's place.
        view(ids[0], R.id.ll_widget).performClick();
        // The click's start is recorded on the application, because it does not come from an
        // activity.
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals("Paris, France", opened.getStringExtra("KEY_LOCATION_WIDGET"));

        // The unit setting shows at the next minute's redraw.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", "true", app);
        tick();
        for (int id : ids) {
            waitFor("Fahrenheit on widget " + id, () -> "O F".equals(text(id, R.id.tv_temperature_type)));
            // In Fahrenheit the widgets show the cached value rounded, without conversion.
            assertEquals(String.valueOf(Math.round(now.getTemperature())), text(id, R.id.tv_temperature_widget));
            assertEquals("Paris, France", text(id, R.id.tv_address_widget));
        }
    }

    @Test
    public void everyWidgetOfOneUpdateIsDrawn() {
        savePlaces(place("Paris, France", PARIS));
        // Two widgets per provider are created in one call, and each of the six must end up drawn.
        int[][] ids = {
                host.createWidgets(WidgetProvider.class, R.layout.view_widget, 2),
                host.createWidgets(WidgetProviderTrans.class, R.layout.view_widget_trans, 2),
                host.createWidgets(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans, 2)};
        for (int[] pair : ids) {
            for (int id : pair) {
                waitForPlace(id, "Paris, France");
            }
        }
    }

    @Test
    public void theClockReceiverStopsWhenUnregistered() {
        WidgetState.registerClockReceiver(app);
        WidgetState.unregisterClockReceiver(app);
        // After unregistering, no ClockReceiver may remain among the application's registered
        // receivers.
        for (ShadowApplication.Wrapper wrapper : shadowOf(app).getRegisteredReceivers()) {
            assertFalse(wrapper.getBroadcastReceiver() instanceof ClockReceiver);
        }
    }

    @Test
    public void nextAndPreviousOnTheTransparentWidgetCycleThroughThePlaces() {
        savePlaces(place("Paris, France", PARIS), place("Tokyo, Japan", TOKYO));
        int id = placeWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        waitForPlace(id, "Paris, France");

        view(id, R.id.iv_next_widget).performClick();
        // With two places, next wraps from Tokyo back to Paris, and previous wraps from Paris to
        // Tokyo.
        waitForPlace(id, "Tokyo, Japan");
        view(id, R.id.iv_next_widget).performClick();
        waitForPlace(id, "Paris, France");
        view(id, R.id.iv_previous_widget).performClick();
        waitForPlace(id, "Tokyo, Japan");
        view(id, R.id.iv_previous_widget).performClick();
        waitForPlace(id, "Paris, France");

        // Its own service (WidgetTransService) keeps its clock: the minute tick redraws it in the 12-hour format.
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", "true", app);
        tick();
        // Matches a 12-hour time such as "03:07 PM".
        waitFor("12-hour clock", () -> text(id, R.id.tv_date_time).matches("\\d\\d:\\d\\d [AP]M"));
        assertEquals("Paris, France", text(id, R.id.tv_address_widget));
    }

    @Test
    public void refreshFetchesTheWeatherAgain() {
        savePlaces(place("Paris, France", PARIS));
        int id = placeWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans);
        waitForPlace(id, "Paris, France");
        // The cached forecast is over half an hour old and says 200 °F.
        Gson gson = new Gson();
        // The cached entity goes through a Gson JSON tree so that one field can be changed while
        // all the others are kept.
        JsonObject json = gson.toJsonTree(ApplicationModules.getInstants().getWeatherData(app, PARIS)).getAsJsonObject();
        json.getAsJsonObject("currently").addProperty("temperature", 200);
        WeatherEntity cached = gson.fromJson(json, WeatherEntity.class);
        // 31 minutes before now, which is older than half an hour.
        long stale = System.currentTimeMillis() - 31 * 60 * 1000;
        cached.setUpdatedTime(stale);
        ApplicationModules.getInstants().saveWeatherData(app, PARIS, cached);
        tick();
        // The tick redraws from the cache, and 200 °F shows as 93.
        waitFor("the stale forecast shown", () -> "93".equals(text(id, R.id.tv_temperature_widget)));

        view(id, R.id.iv_refresh_widget).performClick();
        waitFor("the spinner", () -> view(id, R.id.iv_refresh_widget_animation)
                .getVisibility() == View.VISIBLE);
        waitFor("a new forecast", () -> {
            runQueuedWork();
            // A new fetch is proven both by an update time more than a minute after the stale one
            // and by the 93 disappearing.
            return ApplicationModules.getInstants().getWeatherData(app, PARIS).getUpdatedTime() > stale + 60000
                    && !"93".equals(text(id, R.id.tv_temperature_widget));
        });
        assertEquals(celsius(ApplicationModules.getInstants().getWeatherData(app, PARIS).getCurrently()),
                text(id, R.id.tv_temperature_widget));
        assertEquals(View.GONE, view(id, R.id.iv_refresh_widget_animation).getVisibility());
    }

    @Test
    public void noPlacesGiveTheEmptyLayoutWhichOpensTheSettings() {
        // With no current location and no saved places, the empty layout is expected.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", false, app);
        int[] ids = {
                placeWidget(WidgetProvider.class, R.layout.view_widget),
                placeWidget(WidgetProviderTrans.class, R.layout.view_widget_trans),
                placeWidget(NewWidgetProviderTrans.class, R.layout.view_widget_new_trans)};
        for (int id : ids) {
            // The empty layout shows a clock in HH:mm form.
            assertTrue(text(id, R.id.tv_time_widget_empty).matches("\\d\\d:\\d\\d"));
            view(id, R.id.ll_widget_empty).performClick();
            Intent opened = shadowOf(app).getNextStartedActivity();
            assertEquals(SettingActivity.class.getName(), opened.getComponent().getClassName());
            // The settings screen is opened with the widget's own id as an extra.
            assertEquals(id, opened.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, -1));
        }
    }

    @Test
    public void currentLocationWithoutAFixIsSkippedForTheSavedPlace() {
        // With the current location on but no fix, only Tokyo can be shown, so next stays on
        // Tokyo.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        savePlaces(place("Tokyo, Japan", TOKYO));
        int id = placeWidget(WidgetProviderTrans.class, R.layout.view_widget_trans);
        waitForPlace(id, "Tokyo, Japan");
        view(id, R.id.iv_next_widget).performClick();
        waitForPlace(id, "Tokyo, Japan");
    }
}
