package com.gardadex.weather.forecast.accu.home;

import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.adapters.WeatherPagerAdapter;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.fragments.HomeWeatherFragment;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home as the app reaches it after the first settings: the settings remembered, the current location on and
 * two saved places, launched through the manifest's launcher activity, which hands over to MainActivity.
 */
abstract class HomeScreens extends AppTestBase {

    static final String PARIS = "Paris, Ile-de-France, France";

    private ActivityController<MainActivity> home;

    /** Remembers the settings as the settings screen's Done does, and saves two places. */
    void rememberSettings() {
        // KEY_REMEMBER is saved as the string "true" while the next two flags are saved as
        // booleans, so each key has to be written with the type used here.
        PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", app);
        new PreferenceHelper().saveBooleanSPR("KEY_FIRT_SETTINGS", true, app);
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        units(false);
        ArrayList<Address> places = new ArrayList<>();
        places.add(place(PARIS, 48.8566, 2.3522));
        places.add(place("Tokyo, Tokyo, Japan", 35.6762, 139.6503));
        Preference.saveAddressList(app, places);
    }

    /** °C, 24 h, km/h and hPa; or °F, 12 h, mph and mmHg. */
    void units(boolean imperial) {
        // Both flags are stored as the strings "true" or "false", not as booleans.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(imperial), app);
        PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", String.valueOf(imperial), app);
        // The two unit indices run in opposite directions: imperial gives wind 1 (mph) and
        // pressure 0 (mmHg), metric gives wind 0 (km/h) and pressure 1 (hPa).
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", imperial ? 1 : 0, app);
        PreferenceHelper.saveIntSPR("key_pressure_unit", imperial ? 0 : 1, app);
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Starts the app from its launcher and waits until the first place's page shows its weather. */
    MainActivity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent resolves to SettingActivity; with the settings remembered it has to
        // forward to MainActivity at once, which the assert below checks.
        SettingActivity settings = Robolectric.buildActivity(SettingActivity.class, launcher).setup().get();
        Intent next = shadowOf(settings).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the forwarded intent, so it receives whatever SettingActivity
        // put in it. The controller is kept so close() can finish this same instance.
        home = Robolectric.buildActivity(MainActivity.class, next).setup();
        MainActivity main = home.get();
        // The home opens on position 1, not 0. An empty temperature covers a page whose fragment
        // or view does not exist yet, as well as a page whose forecast is not bound yet.
        waitFor("the first page's weather", () -> pager(main).getCurrentItem() == 1 && !text(page(main, 1), R.id.tvTemperature).isEmpty());
        return main;
    }

    /** Closes the home launched last. */
    void close() {
        // Needs a prior launch(). Only the last launched home is closed.
        home.pause().stop().destroy();
    }

    /** Shows the page at a position, as a swipe does, and waits for its weather. */
    static HomeWeatherFragment swipeTo(MainActivity main, int position) {
        // The fragment for a distant page may not exist right after this call, so the wait relies
        // on text() returning "" instead of throwing.
        pager(main).setCurrentItem(position);
        waitFor("page " + position + "'s weather", () -> !text(page(main, position), R.id.tvTemperature).isEmpty());
        return page(main, position);
    }

    static ViewPager pager(MainActivity main) {
        return main.findViewById(R.id.pager);
    }

    static HomeWeatherFragment page(MainActivity main, int position) {
        return (HomeWeatherFragment) ((WeatherPagerAdapter) pager(main).getAdapter()).getFragment(position);
    }

    static String text(androidx.fragment.app.Fragment fragment, int id) {
        // Returns "" while the page has no fragment or view yet, so waits keep polling instead of
        // failing.
        return fragment == null || fragment.getView() == null ? "" : text(fragment.getView(), id);
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    static String title(MainActivity main) {
        return text(main.findViewById(R.id.toolbar), R.id.tvTitle);
    }

    /** The drawable resource an image view shows. */
    static int image(View view) {
        return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
    }

    /** The forecast cached for a place. */
    WeatherEntity cached(Address address) {
        Location at = address.getGeometry().getLocation();
        // The cache key is "lat,lng" built from Java's double-to-string conversion, e.g. 48.8566
        // and 2.3522 give "48.8566,2.3522".
        return ApplicationModules.getInstants().getWeatherData(app, at.getLat() + "," + at.getLng());
    }
}
