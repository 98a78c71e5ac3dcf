/*
 * Checks how the home finds and shows places: saved ones managed in MyLocationActivity and shown
 * as pager pages, and the current one found from a GPS fix or, when that path is refused or
 * cancelled, from the IP place. The GPS path is run by hand: the click's pending job names
 * LocationService, whose onHandleWork runs on a worker thread while the main looper is idled, and
 * the FetchAddressIntentService it starts is then built and run from the recorded intent. Geocoder
 * answers come from the AnsweringGeocoder shadow, and results travel back through a
 * ResultReceiver. waitForPage is the shared check that a page shows the right title and the cached
 * forecast's temperature in Celsius.
 */
package com.gardadex.weather.forecast.accu.places;

import android.Manifest;
import android.app.Activity;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Geocoder;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.app.JobIntentService;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.MyLocationActivity;
import com.gardadex.weather.forecast.accu.adapters.WeatherPagerAdapter;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.service.FetchAddressIntentService;
import com.gardadex.weather.forecast.accu.service.LocationService;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Places (issue 5): the saved places of MyLocationActivity as home pages, and the current place found by GPS
 * (LocationService, FetchAddressIntentService, the server's reverse geocoding) or, without the location
 * permission, by IP.
 */
public class PlacesTest extends AppTestBase {

    private static final String FINE = Manifest.permission.ACCESS_FINE_LOCATION;
    private static final String COARSE = Manifest.permission.ACCESS_COARSE_LOCATION;

    /** The Geocoder's answer to every getFromLocation (the framework's one cannot be set for a new Geocoder). */
    @Implements(Geocoder.class)
    public static class AnsweringGeocoder {
        /**
         * Static, so it carries over between lookups; each use in the test sets it right before
         * the lookup that needs it.
         */
        static List<android.location.Address> answer = new ArrayList<>();

        /**
         * Ignores the coordinates and the maximum count and returns the same list on every call.
         */
        @Implementation
        protected List<android.location.Address> getFromLocation(double lat, double lng, int max) {
            return answer;
        }
    }

    @Before
    public void currentLocationOn() throws Exception {
        // The current location must be on for the home to show a current-place page at position 1.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // JobIntentService keeps its enqueuers (with the JobScheduler of the first app) in a static map.
        Field enqueuers = JobIntentService.class.getDeclaredField("sClassWorkEnqueuer");
        // Clearing the map makes the next enqueue create a new enqueuer bound to this test's
        // JobScheduler, so getAllPendingJobs sees the job.
        enqueuers.setAccessible(true);
        ((Map<?, ?>) enqueuers.get(null)).clear();
    }

    private void storeCurrent(String name, double lat, double lng) {
        // Seeds the stored current place, so the home starts on that name and the tests can see it
        // replaced.
        PreferenceHelper.saveObjectSPR(place(name, lat, lng), "KEY_OBJECT_ADDRESS", app);
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static String title(MainActivity main) {
        // Reads the title by id from the whole activity, so it is the first view found with that
        // id.
        return ((TextView) main.findViewById(R.id.tvTitle)).getText().toString();
    }

    /** Waits until the home shows a place on page `page`: its title, and its forecast's temperature. */
    private void waitForPage(MainActivity main, int page, String name, double lat, double lng) {
        // Both conditions must hold at once, so a title that appears while the pager is still on
        // another page does not count.
        waitFor(name + " on page " + page, () -> main.getPager().getCurrentItem() == page && name.equals(title(main)));
        String key = WeatherUtils.buildLocationKey(lat, lng);
        waitFor("the weather of " + name, () -> {
            WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, key);
            Fragment shown = ((WeatherPagerAdapter) main.getPager().getAdapter()).getFragment(page);
            TextView temperature = shown == null || shown.getView() == null ? null
                    : (TextView) shown.getView().findViewById(R.id.tvTemperature);
            // The page shows whole degrees Celsius while the cache holds Fahrenheit; a cached 50.0
            // converts to 10.0 and must be displayed as "10". A missing fragment, view or text
            // keeps the wait going instead of failing.
            return weather != null && temperature != null && temperature.getText().length() > 0
                    && Integer.parseInt(temperature.getText().toString())
                    == Math.round(WeatherUtils.convertFahrenheitToCelsius(weather.getCurrently().getTemperature()));
        });
    }

    private static android.location.Location fix(double lat, double lng) {
        android.location.Location fix = new android.location.Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(lat);
        fix.setLongitude(lng);
        // Stamped with the current time, so the fix reads as a fresh reading from the GPS
        // provider.
        fix.setTime(System.currentTimeMillis());
        return fix;
    }

    @Test
    public void locationButtonShowsTheGpsPlaceWithItsWeather() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // With no location permission yet, the home first shows the IP place.
        waitFor("the IP place first", () -> "New York,United States".equals(title(main)));
        shadowOf(app).grantPermissions(FINE, COARSE);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        // Enabling the provider and setting its last known fix are what the location button relies
        // on once permission is granted.
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        shadowOf(manager).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix(48.8566, 2.3522));

        main.findViewById(R.id.ivLocation).performClick();
        JobScheduler jobs = (JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        // The button click must schedule exactly this job; the test reads the first pending one.
        JobInfo job = jobs.getAllPendingJobs().get(0);
        assertEquals(LocationService.class.getName(), job.getService().getClassName());
        // The job runs as JobIntentService runs it: onHandleWork on a worker thread, then the service stops. The
        // job lasts until the fix has come and its address lookup started.
        ServiceController<LocationService> service = Robolectric.buildService(LocationService.class).create();
        Method work = LocationService.class.getDeclaredMethod("onHandleWork", Intent.class);
        work.setAccessible(true);
        // onHandleWork is protected, so it is called through reflection on a plain thread, as
        // JobIntentService would call it off the main thread.
        Thread worker = new Thread(() -> {
            try {
                work.invoke(service.get(), new Intent(app, LocationService.class));
            } catch (ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        });
        worker.start();
        // The worker waits for callbacks delivered on the main thread, so the main looper is idled
        // between 10 ms joins; without this, the loop would never see the worker finish.
        while (worker.isAlive()) {
            shadowOf(Looper.getMainLooper()).idle();
            worker.join(10);
        }
        // Destroying the service and idling once more lets its teardown and any posted work finish
        // before the recorded starts are read.
        service.destroy();
        shadowOf(Looper.getMainLooper()).idle();
        // The next recorded start must be the address lookup.
        Intent lookup = shadowOf(app).getNextStartedService();
        assertNotNull(lookup);
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        Robolectric.buildService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);

        // The geocoder has no answer here, so the server's reverse geocoding names the place (short form).
        waitForPage(main, 1, "Île-de-France, France", 48.8566, 2.3522);
        // The short server name also becomes the stored current address, not only the page title.
        assertEquals("Île-de-France, France", ApplicationModules.getCurrentAddress(app).getFormatted_address());
    }

    @Test
    @Config(shadows = AnsweringGeocoder.class)
    public void geocoderAnswersAreJoinedFromLineZeroAndCachedForNearbyFixes() {
        List<String> results = new ArrayList<>();
        // Results are handed to the main looper's handler, so they arrive as the looper idles
        // while lookUp waits.
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int code, Bundle data) {
                // Each result is recorded as "code:text", which makes the whole sequence one list
                // comparison at the end.
                results.add(code + ":" + data.getString("com.gardadex.weather.forecast.accu.RESULT_DATA_KEY"));
            }
        };
        android.location.Address answer = new android.location.Address(Locale.US);
        answer.setAddressLine(0, "Rue de Rivoli");
        answer.setAddressLine(1, "Paris");
        answer.setAddressLine(2, "France");
        List<String> expected = new ArrayList<>();
        // Runs the same pair of lookups once with the full address and once with the short form.
        for (boolean full : new boolean[]{true, false}) {
            new PreferenceHelper().saveBooleanSPR("KEY_FULL_ADDRESS", full, app);
            expected.add(full ? "0:Rue de Rivoli, Paris, France" : "0:Paris, France");
            AnsweringGeocoder.answer = Arrays.asList(answer);
            // The geocoder answers here, so the expected text is built from its lines.
            lookUp(receiver, 48.85661, 2.35221, results, expected.size());
            // Silent geocoder: a fix within the same four decimals gets the cached name, a far one none.
            AnsweringGeocoder.answer = new ArrayList<>();
            // The nearby fix repeats the previous expected result, since 48.85661, 2.35221 and
            // 48.85664, 2.35218 both round to 48.8566, 2.3522.
            expected.add(expected.get(expected.size() - 1));
            lookUp(receiver, 48.85664, 2.35218, results, expected.size());
        }
        // A far fix with a silent geocoder has nothing cached near it and must report code 1 with
        // the no-address text.
        expected.add("1:No address found");
        lookUp(receiver, 10, 10, results, expected.size());
        // The whole address in line 0, as geocoders commonly give it, is the short form too.
        android.location.Address oneLine = new android.location.Address(Locale.US);
        // The address sits in a single line, so the short form, still selected from the loop's
        // last round, must keep it whole.
        oneLine.setAddressLine(0, "Rue de Rivoli, 75001 Paris, France");
        AnsweringGeocoder.answer = Arrays.asList(oneLine);
        expected.add("0:Rue de Rivoli, 75001 Paris, France");
        lookUp(receiver, 48.8606, 2.3376, results, expected.size());
        // The order matters: each lookUp waits for its own result, so the list mirrors the order
        // of the calls.
        assertEquals(expected, results);
    }

    private void lookUp(ResultReceiver receiver, double lat, double lng, List<String> results, int count) {
        // Passes the receiver and the fix in the extras the service reads, under the app's own
        // keys.
        Intent intent = new Intent(app, FetchAddressIntentService.class)
                .putExtra("com.gardadex.weather.forecast.accu.RECEIVER", receiver)
                .putExtra("com.gardadex.weather.forecast.accu.LOCATION_DATA_EXTRA", fix(lat, lng));
        Robolectric.buildService(FetchAddressIntentService.class, intent).create().startCommand(0, 1);
        // count is cumulative over the test, so each call waits for exactly one new result.
        waitFor("geocoder result " + count, () -> results.size() == count);
    }

    @Test
    public void refusedPermissionOrCancelledGpsFindsThePlaceByIp() {
        // Seeding Paris first makes the later switch to the IP place visible.
        storeCurrent("Paris, Île-de-France, France", 48.8566, 2.3522);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForPage(main, 1, "Paris, Île-de-France, France", 48.8566, 2.3522);
        // Approximate location alone is not enough for LocationService: the button asks again.
        shadowOf(app).grantPermissions(COARSE);
        // Kept to prove the click made a new permission request instead of reusing an older one.
        ShadowActivity.PermissionsRequest before = shadowOf(main).getLastRequestedPermission();
        main.findViewById(R.id.ivLocation).performClick();
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertNotSame(before, request);
        // The home is expected to use request code 1004 and to include fine location, because
        // coarse alone does not satisfy the button.
        assertEquals(1004, request.requestCode);
        assertTrue(Arrays.asList(request.requestedPermissions).contains(FINE));
        // The denial is set in the shadow and also delivered by hand, since no system dialog runs
        // here.
        shadowOf(app).denyPermissions(FINE, COARSE);
        int[] denied = new int[request.requestedPermissions.length];
        Arrays.fill(denied, PackageManager.PERMISSION_DENIED);
        main.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, denied);
        waitForPage(main, 1, "New York,United States", 40.7128, -74.006);

        // Permission granted but GPS off: cancelling the GPS dialog also ends on the IP place.
        storeCurrent("Paris, Île-de-France, France", 48.8566, 2.3522);
        shadowOf(app).grantPermissions(FINE, COARSE);
        LocationManager manager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        main.findViewById(R.id.ivLocation).performClick();
        AlertDialog gps = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancelling the enable-GPS dialog must fall back to the IP place as well.
        gps.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        // The stored current address is checked first, then the page, since the page follows the
        // stored value.
        waitFor("the IP place again", () -> "New York,United States".equals(
                ApplicationModules.getCurrentAddress(app).getFormatted_address()));
        waitForPage(main, 1, "New York,United States", 40.7128, -74.006);
    }

    private static View row(Activity screen, int listId, int index) {
        RecyclerView list = screen.findViewById(listId);
        // An unlaid RecyclerView has no child views, so it is measured and laid out at 1080 × 1920
        // to bind the row asked for.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(index).itemView;
    }

    private static void search(MyLocationActivity screen, String name) {
        ((EditText) screen.findViewById(R.id.et_search_location)).setText(name);
        // Only the button starts the search; setting the text alone does not.
        screen.findViewById(R.id.btn_search_location).performClick();
    }

    /** Searches a name and adds its first result. */
    private static void add(MyLocationActivity screen, String name) {
        RecyclerView results = screen.findViewById(R.id.rv_search_results);
        search(screen, name);
        // Results arrive asynchronously, so the first row exists only once the adapter has items.
        waitFor("results for " + name, () -> results.getAdapter().getItemCount() > 0);
        row(screen, R.id.rv_search_results, 0).performClick();
    }

    /** Opens My locations with a tap on an entry of the home (the title bar, the drawer's item). */
    private static MyLocationActivity open(MainActivity main, int entry, ShadowActivity.IntentForResult[] opened) {
        // The entry may start other activities too, so recorded starts for a result are drained
        // until one names MyLocationActivity.
        main.findViewById(entry).performClick();
        do {
            opened[0] = shadowOf(main).getNextStartedActivityForResult();
        } while (opened[0].intent.getComponent() == null
                || !MyLocationActivity.class.getName().equals(opened[0].intent.getComponent().getClassName()));
        // The home is expected to open My locations with request code 110, which is how it reads
        // the answer back.
        assertEquals(110, opened[0].requestCode);
        return Robolectric.buildActivity(MyLocationActivity.class, opened[0].intent).setup().get();
    }

    @Test
    public void placesAddedDeletedAndPickedInMyLocationsFollowOnTheHome() {
        // The current place is seeded so page 1 is New York before places are added.
        storeCurrent("New York,United States", 40.7128, -74.006);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitForPage(main, 1, "New York,United States", 40.7128, -74.006);
        ShadowActivity.IntentForResult[] opened = new ShadowActivity.IntentForResult[1];

        MyLocationActivity screen = open(main, R.id.llTitleToolbar, opened);
        add(screen, "paris");
        add(screen, "tokyo");
        screen.findViewById(R.id.btn_back_my_location).performClick();
        // Adding places must make the back button return OK, and that result is then handed to the
        // home by hand.
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        shadowOf(main).receiveResult(opened[0].intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // After two additions the pager is expected to hold four pages, with the first added
        // place, Paris, at position 2.
        assertEquals(4, main.getPager().getAdapter().getCount());
        main.getPager().setCurrentItem(2);
        waitForPage(main, 2, "Paris, Île-de-France, France", 48.8566, 2.3522);

        screen = open(main, R.id.nav_my_locations, opened);
        // Deletes the first saved place (Paris) through its row action, then taps the new first
        // row (Tokyo) to pick it.
        row(screen, R.id.rv_my_locations, 0).findViewById(R.id.tv_item_location_action).performClick();
        row(screen, R.id.rv_my_locations, 0).performClick();
        Intent result = shadowOf(screen).getResultIntent();
        // The result must both flag the changed list and name the picked place.
        assertTrue(result.getBooleanExtra("KEY_ADDRESS_LIST_BE_CHANGED", false));
        assertEquals("Tokyo, Tokyo, Japan", result.getStringExtra("KEY_FORMATTED_ADDRESS"));
        shadowOf(main).receiveResult(opened[0].intent, shadowOf(screen).getResultCode(), result);
        // With Paris deleted the pager shrinks to three pages, and the picked Tokyo shows at
        // position 2.
        assertEquals(3, main.getPager().getAdapter().getCount());
        waitForPage(main, 2, "Tokyo, Tokyo, Japan", 35.6762, 139.6503);
    }

    @Test
    public void emptyUnknownAndDuplicateSearchesChangeNothing() {
        // One saved place, so a search for it can be checked as a duplicate.
        ArrayList<Address> saved = new ArrayList<>(Arrays.asList(place("Paris, Île-de-France, France", 48.8566, 2.3522)));
        Preference.saveAddressList(app, saved);
        MyLocationActivity screen = Robolectric.buildActivity(MyLocationActivity.class).setup().get();
        // A blank search is refused at once with a toast, without waiting for results.
        search(screen, "  ");
        assertEquals(app.getString(R.string.my_location_empty_search), ShadowToast.getTextOfLatestToast());
        search(screen, "Atlantis");
        String none = app.getString(R.string.my_location_no_result);
        // An unknown name gets its no-result toast only after the search returns, so this is
        // waited for.
        waitFor("the no-result message", () -> none.equals(ShadowToast.getTextOfLatestToast()));
        add(screen, "PARIS");
        // "PARIS" matches the saved place despite its case, so adding it is refused and the list
        // stays at one.
        assertEquals(app.getString(R.string.my_location_already_saved), ShadowToast.getTextOfLatestToast());
        assertEquals(1, Preference.getAddressList(app).size());
        screen.findViewById(R.id.btn_back_my_location).performClick();
        // Nothing changed, so leaving returns RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }
}
