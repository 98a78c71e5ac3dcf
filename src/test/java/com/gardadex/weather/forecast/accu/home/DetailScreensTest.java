package com.gardadex.weather.forecast.accu.home;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;

import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.fragments.DailyFragment;
import com.gardadex.weather.forecast.accu.fragments.DayDetailFragment;
import com.gardadex.weather.forecast.accu.fragments.HourlyFragment;
import com.gardadex.weather.forecast.accu.fragments.NavigationDrawerFragment;
import com.gardadex.weather.forecast.accu.models.weather.DataDay;
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSettings;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;
import java.util.TimeZone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The detail screens opened from a home page and back to it, and the navigation drawer (issue 6).
 */
public class DetailScreensTest extends HomeScreens {

    @Test
    public void detailScreensShowThePlacesForecastInBothUnitsAndBackReturnsToItsPage() {
        rememberSettings();
        MainActivity main = launch();
        View page = swipeTo(main, 2).getView();
        WeatherEntity weather = cached(ApplicationModules.getAddressList(app).get(1));
        int offset = (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        DataHour hour = weather.getHourly().getData().get(0);
        DataDay day = weather.getDaily().getData().get(1);

        // °C, 24 h: "more hours"; "more days" and a day of it; back by the key and the arrow.
        click(page.findViewById(R.id.llMoreHour));
        View row = firstRow(main, HourlyFragment.class, weather.getHourly().getData().size());
        assertEquals(time(hour.getTime(), offset, "HH:mm") + " " + Math.round((hour.getTemperature() - 32) * 5 / 9) + "°C",
                text(row, R.id.tv_row_title) + " " + text(row, R.id.tv_row_value));
        back(main);
        click(page.findViewById(R.id.llMoreDay));
        row = firstRow(main, DailyFragment.class, weather.getDaily().getData().size());
        assertEquals(time(weather.getDaily().getData().get(0).getTime(), offset, "EEEE"), text(row, R.id.tv_row_title));
        click(((ViewGroup) row.getParent()).getChildAt(1));
        Fragment detail = shown(main, DayDetailFragment.class);
        assertEquals(PARIS, text(detail, R.id.tv_day_detail_address));
        assertEquals(celsius(day.getTemperatureMin()) + " / " + celsius(day.getTemperatureMax()), text(detail, R.id.tv_day_detail_min_max));
        assertEquals(Math.round(day.getPressure()) + " hPa", text(detail, R.id.tv_day_detail_pressure));
        assertEquals(Math.round(day.getWindSpeed() * 1.609344) + " km/h " + WeatherUtils.windBearingText(day.getWindBearing(), app), text(detail, R.id.tv_day_detail_wind));
        tapToolbarIcon(main);
        shown(main, DailyFragment.class);
        tapToolbarIcon(main);
        assertHome(main);

        // °F and 12 hours: a tap on the page's hour list, and on a day of its day list.
        units(true);
        click(((RecyclerView) page.findViewById(R.id.rvHour)).getChildAt(0));
        row = firstRow(main, HourlyFragment.class, weather.getHourly().getData().size());
        assertEquals(time(hour.getTime(), offset, "hh:mm a") + " " + Math.round(hour.getTemperature()) + "°F",
                text(row, R.id.tv_row_title) + " " + text(row, R.id.tv_row_value));
        back(main);
        click(((RecyclerView) page.findViewById(R.id.rvDay)).getChildAt(1).findViewById(R.id.rl_day_of_week));
        detail = shown(main, DayDetailFragment.class);
        assertEquals(Math.round(day.getTemperatureMin()) + "°F / " + Math.round(day.getTemperatureMax()) + "°F",
                text(detail, R.id.tv_day_detail_min_max));
        assertEquals(Math.round(day.getPressure() * 0.750062) + " mmHg", text(detail, R.id.tv_day_detail_pressure));
        back(main);
    }

    @Test
    public void theMenuIconOpensTheDrawerAndEachItemDoesWhatItSays() {
        rememberSettings();
        MainActivity main = launch();
        swipeTo(main, 3);
        DrawerLayout drawer = main.findViewById(R.id.drawer_layout);
        View nav = main.findViewById(R.id.navigation_drawer);
        PreferenceHelper prefs = new PreferenceHelper();

        tapToolbarIcon(main);
        assertTrue(drawer.isDrawerOpen(GravityCompat.START));
        click(nav.findViewById(R.id.nav_home));
        assertFalse(drawer.isDrawerOpen(GravityCompat.START));
        assertEquals(1, pager(main).getCurrentItem());
        click(nav.findViewById(R.id.nav_my_locations));
        assertTrue(shadowOf(main).getNextStartedActivity().getComponent().getClassName().endsWith(".MyLocationActivity"));
        click(nav.findViewById(R.id.nav_settings));
        Intent settings = shadowOf(main).getNextStartedActivity();
        assertTrue(settings.getComponent().getClassName().endsWith(".SettingActivity"));
        assertTrue(settings.getBooleanExtra("key_resetting_unit", false));

        // The lock switch and the home lock button: one preference, each follows the other.
        ShadowSettings.setCanDrawOverlays(true);
        click(nav.findViewById(R.id.nav_lock_screen));
        assertTrue(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        assertEquals(R.drawable.ic_lock_home, image(main.findViewById(R.id.iv_lock_home)));
        click(nav.findViewById(R.id.nav_lock_screen));
        click(((androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(-1));
        assertFalse(prefs.getBooleanSPR("KEY_LOCK_SCREEN", app));
        main.findViewById(R.id.ll_lock_home).performClick();
        assertTrue(((CompoundButton) nav.findViewById(R.id.switch_nav_lock_screen)).isChecked());

        // The auto-background switch and home button: off is the plain colour, on the weather's picture.
        click(nav.findViewById(R.id.nav_auto_change_bg));
        assertFalse(prefs.getBooleanSPR("key_auto_change_bg", app, true));
        ImageView background = main.findViewById(R.id.ivHome);
        assertEquals(app.getColor(R.color.blue_background_2), ((ColorDrawable) background.getDrawable()).getColor());
        click(main.findViewById(R.id.auto_change_bg));
        assertTrue(((CompoundButton) nav.findViewById(R.id.switch_nav_auto_change_bg)).isChecked());
        String icon = cached(ApplicationModules.getCurrentAddress(app)).getCurrently().getIcon();
        assertEquals(WeatherUtils.backgroundForIcon(icon), image(background));
    }

    /** The detail screen over the pager, with the back arrow; a list is titled by the place. */
    private static Fragment shown(MainActivity main, Class<? extends Fragment> kind) {
        Fragment fragment = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        assertEquals(kind, fragment.getClass());
        assertEquals(View.GONE, pager(main).getVisibility());
        assertEquals(R.drawable.ic_back, navigationIcon(main));
        if (fragment instanceof DailyFragment) {
            assertEquals(PARIS, text(fragment, R.id.tv_detail_list_title));
        }
        return fragment;
    }

    /** The first row of the list screen shown, after checking it lists every item. */
    private static View firstRow(MainActivity main, Class<? extends Fragment> kind, int count) {
        RecyclerView rows = shown(main, kind).getView().findViewById(R.id.rv_detail_list);
        assertEquals(count, rows.getAdapter().getItemCount());
        return rows.getChildAt(0);
    }

    private static void back(MainActivity main) {
        main.onBackPressed();
        settle();
        assertHome(main);
    }

    /** The pager on Paris's page, with its title, the menu icon and the drawer free. */
    private static void assertHome(MainActivity main) {
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertEquals(View.VISIBLE, pager(main).getVisibility());
        assertEquals(2, pager(main).getCurrentItem());
        assertEquals(PARIS, title(main));
        assertEquals(R.drawable.ic_menu, navigationIcon(main));
        assertEquals(DrawerLayout.LOCK_MODE_UNLOCKED,
                ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(GravityCompat.START));
    }

    private static void tapToolbarIcon(MainActivity main) {
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof android.widget.ImageButton) {
                click(toolbar.getChildAt(i));
            }
        }
    }

    private static int navigationIcon(MainActivity main) {
        return shadowOf(((Toolbar) main.findViewById(R.id.toolbar)).getNavigationIcon()).getCreatedFromResId();
    }

    private static void click(View view) {
        view.performClick();
        settle();
    }

    /** A second of frames: the drawer slides at each frame drawn, which this host does not draw. */
    private static void settle() {
        for (int frame = 0; frame < 60; frame++) {
            shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            NavigationDrawerFragment.mDrawerLayout.computeScroll();
        }
    }

    private static String celsius(double fahrenheit) {
        return Math.round((fahrenheit - 32) * 5 / 9) + "°C";
    }

    /** A time of the forecast (epoch seconds) at the place's offset. */
    private static String time(long seconds, int offsetMs, String pattern) {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.format(new Date(seconds * 1000L + offsetMs));
    }
}
