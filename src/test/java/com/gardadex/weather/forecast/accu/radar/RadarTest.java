/*
 * Tests the radar screen under Robolectric, with every WebView replaced by a recording shadow that
 * keeps each URL it is asked to load. The screen is opened in two ways: from a page of the home
 * pager, where MainActivity's recorded start intent is replayed, or directly with the three
 * address extras. Tests then compare the first page URL, the javascript: calls made by the drop
 * menu and the reload button, and the progress views driven through the WebViewClient callbacks.
 * Each test clears the shadow's list before an action, so only that action's calls are compared,
 * and idles the main looper after clicks so posted work has run.
 */
package com.gardadex.weather.forecast.accu.radar;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.radar.RadarActivity;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The radar screen (issue 8): opened from the home page for its place, it loads the radar page with the place's
 * coordinates and the overlay and units of the settings; the drop menu changes the type in the loaded page.
 */
@Config(shadows = RadarTest.RecordingWebView.class)
public class RadarTest extends AppTestBase {

    /** Keeps every URL (pages and javascript: calls) a WebView was asked to load. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * One list per shadowed WebView, in load order; nothing empties it except the tests'
         * explicit clear() calls.
         */
        final List<String> urls = new ArrayList<>();

        @Implementation
        @Override
        protected void loadUrl(String url) {
            // The super call comes first so that ShadowWebView still records the last loaded URL,
            // which getLastLoadedUrl() returns in the assertions.
            super.loadUrl(url);
            urls.add(url);
        }
    }

    /**
     * Builds a saved place that has only a formatted name and a geometry holding the given
     * coordinates.
     */
    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    /** Saves the unit settings as the settings screen does. */
    private void units(boolean fahrenheit, int wind, int precipitation) {
        // Temperature is stored as the string "true" or "false", while wind and precipitation are
        // stored as int indexes. Here (false, 0, 0) yields °C, km/h and mm, (true, 1, 1) yields
        // °F, mph and in, and wind index 2 yields m/s.
        PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", String.valueOf(fahrenheit), app);
        PreferenceHelper.saveIntSPR("key_wind_speed_unit", wind, app);
        PreferenceHelper.saveIntSPR("key_precipitation_unit", precipitation, app);
    }

    /** Opens the radar from the given home page, as its radar preview, button and label do (openRadar). */
    private static RadarActivity openRadarFromPage(MainActivity main, int page) {
        ((ViewPager) main.findViewById(R.id.pager)).setCurrentItem(page);
        // In these tests, page 1 opens the first saved place and page 2 the second.
        main.openRadar();
        // Robolectric records the start instead of performing it, so the intent is read back and
        // built by hand, and the radar receives exactly the extras MainActivity put in.
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RadarActivity.class.getName(), started.getComponent().getClassName());
        // setup() runs the lifecycle through resume, so the first page load has already happened
        // when this returns.
        return Robolectric.buildActivity(RadarActivity.class, started).setup().get();
    }

    private RadarActivity openRadar(String name, double lat, double lng) {
        // Skips the home page and passes the name and coordinates as the extras the radar reads.
        Intent intent = new Intent(app, RadarActivity.class)
                .putExtra("ADDRESS_NAME", name).putExtra("ADDRESS_LAT", lat).putExtra("ADDRESS_LNG", lng);
        return Robolectric.buildActivity(RadarActivity.class, intent).setup().get();
    }

    private static RecordingWebView web(RadarActivity radar) {
        // Returns a RecordingWebView because the class-level @Config installs it as the shadow for
        // WebView.
        return Shadow.extract(radar.findViewById(R.id.web_view_radar));
    }

    private static String text(RadarActivity radar, int id) {
        return ((TextView) radar.findViewById(id)).getText().toString();
    }

    private static void click(RadarActivity radar, int id) {
        radar.findViewById(id).performClick();
        // Runs the work the click posted to the main thread before the caller asserts.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    @Test
    public void homePageOpensRadarOnItsPlaceWithTheUnitsOfTheSettings() {
        ArrayList<Address> places = new ArrayList<>();
        places.add(place("Paris, France", 48.8566, 2.3522));
        places.add(place("Tokyo, Japan", 35.6762, 139.6503));
        // The places are saved before MainActivity is built, so its pager is built with both of
        // them.
        Preference.saveAddressList(app, places);

        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The units are saved after the home is built; the radar picks them up when it is created.
        units(false, 0, 0);
        RadarActivity radar = openRadarFromPage(main, 1);
        assertEquals("Paris, France", text(radar, R.id.tv_address_radar));
        assertEquals("Rain", text(radar, R.id.tv_type_radar));
        // Trace: lat and lng come from Paris, the overlay starts as rain, °C is URL-encoded as
        // %C2%B0C and km/h as km%2Fh.
        assertEquals("https://radar.forecast-maps.example/en/radar-mobile?lat=48.8566&lng=2.3522&overlay=rain"
                        + "&metric=mm&metricTemp=%C2%B0C&metricWind=km%2Fh&metricRain=mm&metricPressure=hPa",
                web(radar).getLastLoadedUrl());

        // Switching to Fahrenheit and index 1 changes metric, metricTemp, metricWind and
        // metricRain, while metricPressure stays hPa in both URLs.
        units(true, 1, 1);
        radar = openRadarFromPage(main, 2);
        assertEquals("Tokyo, Japan", text(radar, R.id.tv_address_radar));
        assertEquals("https://radar.forecast-maps.example/en/radar-mobile?lat=35.6762&lng=139.6503&overlay=rain"
                        + "&metric=in&metricTemp=%C2%B0F&metricWind=mph&metricRain=in&metricPressure=hPa",
                web(radar).getLastLoadedUrl());
    }

    @Test
    public void menuTypeChangesOverlayAndMetricInThePageAndReloadMovesBack() {
        units(true, 2, 0);
        RadarActivity radar = openRadar("Oslo, Norway", 59.91, 10.75);
        ViewGroup menu = radar.findViewById(R.id.fr_drop_menu_radar);
        RecordingWebView web = web(radar);

        click(radar, R.id.iv_drop_menu);
        assertEquals(View.VISIBLE, menu.getVisibility());
        ViewGroup types = menu.findViewById(R.id.ll_radar_types);
        // Five type entries are expected; index 1 is Wind and index 3 is Clouds.
        assertEquals(5, types.getChildCount());
        web.urls.clear();
        types.getChildAt(1).performClick();
        assertEquals("Wind", text(radar, R.id.tv_type_radar));
        assertEquals(View.GONE, menu.getVisibility());
        // Choosing a type does not reload the page. It sends the overlay change and then the wind
        // unit (m/s, from index 2) as javascript: URLs.
        assertEquals(List.of("javascript:W.store.set('overlay', 'wind')",
                "javascript:W.overlays.wind.setMetric('m/s')"), web.urls);

        // A second opening builds the menu again; clouds have no unit, so only the layer changes.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        click(radar, R.id.iv_drop_menu);
        web.urls.clear();
        ((ViewGroup) menu.findViewById(R.id.ll_radar_types)).getChildAt(3).performClick();
        assertEquals("Clouds", text(radar, R.id.tv_type_radar));
        // Only one call is made here, because clouds have no unit to set.
        assertEquals(List.of("javascript:W.store.set('overlay', 'clouds')"), web.urls);

        web.urls.clear();
        click(radar, R.id.btn_radar_reload);
        // Reload sends no new page URL. It re-centres the map on the place and then reapplies the
        // overlay chosen last, clouds.
        assertEquals(List.of("javascript:W.maps.setView([59.91,10.75])",
                "javascript:W.store.set('overlay', 'clouds')"), web.urls);

        click(radar, R.id.btn_back_radar);
        assertTrue(radar.isFinishing());
    }

    @Test
    public void progressShowsWhileThePageLoadsAndHidesOnFinishOrTimeout() {
        RadarActivity radar = openRadar("Oslo, Norway", 59.91, 10.75);
        WebView view = radar.findViewById(R.id.web_view_radar);
        View progress = radar.findViewById(R.id.rl_progress);
        RecordingWebView web = web(radar);

        // The shadow WebView never loads pages, so the client's callbacks are called by hand to
        // simulate a load.
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        assertEquals(View.VISIBLE, progress.getVisibility());
        // While the page loads, the WebView is INVISIBLE rather than GONE.
        assertEquals(View.INVISIBLE, view.getVisibility());
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.GONE, progress.getVisibility());
        assertEquals(View.VISIBLE, view.getVisibility());

        // A later load that never finishes is stopped after 90 s and its progress hidden.
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(89));
        assertEquals(View.VISIBLE, progress.getVisibility());
        // Still visible at 89 s and gone at 91 s, so the timeout falls between the two.
        shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, progress.getVisibility());

        // The page loading again (a redirect) is shown once it finishes.
        web.getWebViewClient().onPageStarted(view, web.getLastLoadedUrl(), null);
        // A start that follows the timeout and then finishes makes the WebView visible again.
        web.getWebViewClient().onPageFinished(view, web.getLastLoadedUrl());
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, view.getVisibility());
    }

    @Test
    public void menuDoesNotOpenOfflineAndSaysSo() {
        RadarActivity radar = openRadar("Oslo, Norway", 59.91, 10.75);
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network stands in for being offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);

        click(radar, R.id.iv_drop_menu);
        assertEquals(app.getString(R.string.network_not_found), ShadowToast.getTextOfLatestToast());
        ViewGroup menu = radar.findViewById(R.id.fr_drop_menu_radar);
        assertEquals(View.GONE, menu.getVisibility());
        // With no network, the menu has no children at all; its entries exist only after an online
        // opening.
        assertEquals(0, menu.getChildCount());
    }
}
