/*
 * Runs the weather data path under Robolectric. WeatherRequest answers through a RequestCallback
 * whose startFetch here parses each body and caches it under its "lat,lng" key, where
 * ApplicationModules reads it back. Other tests cover the failures of forecasts and IP lookups,
 * trimming of past hours, the order of the place list and the ad-time gates. Failures are provoked
 * by pointing UrlBuilder's base URL at a closed port or at a server that sends non-JSON.
 * AppTestBase's @After points it back, so each change lasts one test.
 */
package com.gardadex.weather.forecast.accu.data;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppTestBase;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.models.weather.DataDay;
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.network.LocationIpRequester;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.UrlBuilder;
import com.gardadex.weather.forecast.accu.network.WeatherRequest;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * The weather data: forecasts fetched with network.WeatherRequest and cached by ApplicationModules under "lat,lng",
 * the current address from the IP lookup that MainActivity starts, their failures, and the rules of the cache, the
 * place list and the ad-time gates.
 */
public class WeatherDataTest extends AppTestBase {

    /**
     * Two places far apart, so that their forecasts and time zones differ.
     */
    private static final double NY_LAT = 40.7128, NY_LNG = -74.006, HANOI_LAT = 21.0278, HANOI_LNG = 105.8342;

    /**
     * Takes a forecast as the widget and notification services do: startFetch parses the body and caches it under the
     * request's key.
     */
    private class CachingCallback implements RequestCallback {
        /**
         * Raw bodies by address id. The tests wait on its size as the count of finished forecasts.
         */
        final Map<String, String> bodies = new HashMap<>();
        /**
         * Messages in arrival order, so errors.get(1) is the second failure.
         */
        final List<String> errors = new ArrayList<>();
        int successes;
        /**
         * Status code of the latest onError: the server's 400, or -1 when no answer arrives.
         */
        int lastStatus;

        @Override
        public void onSuccess(RequestType type, String response, String url) {
            // Only counted; the tests expect one call per forecast that also reaches startFetch.
            successes++;
        }

        @Override
        public void startFetch(RequestType type, String result, String addressId) {
            WeatherEntity weather = WeatherUtils.parseWeatherEntity(result);
            // Stamps the entity so that forecastsOfTwoPlaces can check that getUpdatedTime is
            // above zero.
            weather.setUpdatedTime(System.currentTimeMillis());
            ApplicationModules.getInstants().saveWeatherData(app, addressId, weather);
            // The body is stored only after the cache write, so once waitFor sees it,
            // getWeatherData already finds the entity.
            bodies.put(addressId, result);
        }

        @Override
        public void onError(RequestType type, int statusCode, String message) {
            lastStatus = statusCode;
            errors.add(message);
        }
    }

    @Test
    public void forecastsOfTwoPlacesAreParsedAndCachedByKey() {
        CachingCallback callback = new CachingCallback();
        WeatherRequest request = new WeatherRequest(callback);
        // The key joins latitude and longitude with a comma, as Double prints them: -74.006 stays
        // "-74.006".
        String ny = WeatherUtils.buildLocationKey(NY_LAT, NY_LNG);
        String hanoi = WeatherUtils.buildLocationKey(HANOI_LAT, HANOI_LNG);
        assertEquals("40.7128,-74.006", ny);
        // One request object for both places, as WidgetService reuses its requester: each answer keeps its own key.
        request.setAddressId(ny);
        // Requests run off the main thread; their answers come through the callback while waitFor
        // runs the main looper.
        request.requestWeather(NY_LAT, NY_LNG, 0);
        request.setAddressId(hanoi);
        request.requestWeather(HANOI_LAT, HANOI_LNG, 0);
        waitFor("both forecasts", () -> callback.bodies.size() == 2);
        assertEquals(2, callback.successes);

        WeatherEntity nyWeather = ApplicationModules.getInstants().getWeatherData(app, ny);
        WeatherEntity hanoiWeather = ApplicationModules.getInstants().getWeatherData(app, hanoi);
        assertParsed(callback.bodies.get(ny), nyWeather);
        assertParsed(callback.bodies.get(hanoi), hanoiWeather);
        // Each cached entity keeps its own time zone, so the second answer did not overwrite the
        // first key.
        assertEquals("America/New_York", nyWeather.getTimezone());
        assertEquals("Asia/Ho_Chi_Minh", hanoiWeather.getTimezone());
        assertTrue(nyWeather.getUpdatedTime() > 0);
        // A key that was never fetched reads as null; there is no fallback to another place.
        assertNull(ApplicationModules.getInstants().getWeatherData(app, "1.0,2.0"));
    }

    /**
     * The cached entity holds what the server sent, block by block.
     */
    private static void assertParsed(String body, WeatherEntity weather) {
        // Each value from the raw JSON is compared with the parsed entity at a delta of 0, so
        // parsing must not round.
        JsonObject json = JsonParser.parseString(body).getAsJsonObject();
        JsonObject now = json.getAsJsonObject("currently");
        JsonObject hour = json.getAsJsonObject("hourly").getAsJsonArray("data").get(1).getAsJsonObject();
        JsonObject day = json.getAsJsonObject("daily").getAsJsonArray("data").get(0).getAsJsonObject();
        // Latitude and offset are compared as strings, the type the entity returns them in.
        assertEquals(json.get("latitude").getAsString(), weather.getLatitude());
        assertEquals(json.get("offset").getAsString(), weather.getOffset());
        assertEquals(now.get("temperature").getAsDouble(), weather.getCurrently().getTemperature(), 0);
        assertEquals(now.get("humidity").getAsDouble(), weather.getCurrently().getHumidity(), 0);
        assertEquals(now.get("windSpeed").getAsDouble(), weather.getCurrently().getWindSpeed(), 0);
        assertEquals(now.get("icon").getAsString(), weather.getCurrently().getIcon());
        // The test fixes the server's answer at 49 hourly and 8 daily entries.
        assertEquals(49, weather.getHourly().getData().size());
        DataHour dataHour = weather.getHourly().getData().get(1);
        assertEquals(hour.get("time").getAsLong(), dataHour.getTime());
        assertEquals(hour.get("temperature").getAsDouble(), dataHour.getTemperature(), 0);
        assertEquals(8, weather.getDaily().getData().size());
        DataDay dataDay = weather.getDaily().getData().get(0);
        assertEquals(day.get("temperatureMax").getAsDouble(), dataDay.getTemperatureMax(), 0);
        assertEquals(day.get("sunriseTime").getAsLong(), dataDay.getSunriseTime());
        assertEquals(day.get("pressure").getAsDouble(), dataDay.getPressure(), 0);
    }

    @Test
    public void failedForecastsEndInOnError() throws IOException {
        CachingCallback callback = new CachingCallback();
        WeatherRequest request = new WeatherRequest(callback);
        // A latitude of 91 lies outside -90 to 90. The server refuses it with 400 and a message
        // naming "lat".
        request.setAddressId("91.0,0.0");
        request.requestWeather(91, 0, 0);
        waitFor("the server's refusal", () -> callback.errors.size() == 1);
        assertEquals(400, callback.lastStatus);
        assertTrue(callback.errors.get(0), callback.errors.get(0).contains("lat"));

        // Nothing listens on that port, so the connection fails and onError gets -1 with the
        // unreachable string.
        UrlBuilder.setBaseUrl("http://127.0.0.1:" + closedPort() + "/");
        request.requestWeather(NY_LAT, NY_LNG, 0);
        waitFor("no answer", () -> callback.errors.size() == 2);
        assertEquals(-1, callback.lastStatus);
        assertEquals(app.getString(R.string.data_error_unreachable), callback.errors.get(1));

        // A 200 answer that is not JSON still ends in onError, with the invalid-data string.
        HttpServer bad = badBodyServer();
        try {
            UrlBuilder.setBaseUrl("http://127.0.0.1:" + bad.getAddress().getPort() + "/");
            request.requestWeather(NY_LAT, NY_LNG, 0);
            waitFor("the bad body", () -> callback.errors.size() == 3);
        } finally {
            // Stopped in finally, so the server closes even when the wait times out.
            bad.stop(0);
        }
        assertEquals(app.getString(R.string.data_error_invalid), callback.errors.get(2));
        // None of the three failures reaches onSuccess or startFetch.
        assertEquals(0, callback.successes);
        assertTrue(callback.bodies.isEmpty());
    }

    @Test
    public void mainActivityFindsTheCurrentAddressByIp() {
        // The current-location setting makes MainActivity start the IP lookup.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        Robolectric.buildActivity(MainActivity.class).setup();
        waitFor("the address from the IP", () -> ApplicationModules.getCurrentAddress(app) != null);
        Address current = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, app);
        // The saved address has the form "city,country", with no space after the comma.
        assertEquals("New York,United States", current.getFormatted_address());
        assertEquals(NY_LAT, current.getGeometry().getLocation().getLat(), 0);
        assertEquals(NY_LNG, current.getGeometry().getLocation().getLng(), 0);
    }

    @Test
    public void failedIpLookupsEndInOnIpLocationFailed() throws IOException {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        // The base URL is set before the activity is built, so the lookup that MainActivity starts
        // at once already fails.
        UrlBuilder.setBaseUrl("http://127.0.0.1:" + closedPort() + "/");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String unreachable = app.getString(R.string.data_error_unreachable);
        waitFor("the failure toast", () -> unreachable.equals(ShadowToast.getTextOfLatestToast()));

        HttpServer bad = badBodyServer();
        try {
            UrlBuilder.setBaseUrl("http://127.0.0.1:" + bad.getAddress().getPort() + "/");
            // A second lookup is started directly, against the server that sends a bad body.
            LocationIpRequester requester = new LocationIpRequester(activity);
            requester.requestLocation(activity);
            // The flag is set before the call returns and cleared once the request fails.
            assertTrue(requester.isRequesting());
            String invalid = app.getString(R.string.data_error_invalid);
            waitFor("the bad-body toast", () -> invalid.equals(ShadowToast.getTextOfLatestToast()));
            assertFalse(requester.isRequesting());
        } finally {
            bad.stop(0);
        }
        // Neither failure saves an address, and neither closes the activity.
        assertNull(PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", Address.class, app));
        assertFalse(activity.isFinishing());
    }

    @Test
    public void clearOldDataKeepsTheHourlyForecastFromTheCurrentHour() {
        CachingCallback callback = new CachingCallback();
        WeatherRequest request = new WeatherRequest(callback);
        String key = WeatherUtils.buildLocationKey(NY_LAT, NY_LNG);
        request.setAddressId(key);
        // The time is given in epoch seconds, three hours back, so the cached hours begin about
        // three hours before now.
        request.requestWeather(NY_LAT, NY_LNG, System.currentTimeMillis() / 1000 - 3 * 3600);
        waitFor("the forecast of three hours ago", () -> callback.bodies.size() == 1);

        // The last cached hour, index 48, is kept so the test can check that trimming leaves the
        // end of the list alone.
        long lastHour = ApplicationModules.getInstants().getWeatherData(app, key).getHourly().getData().get(48).getTime();
        long before = System.currentTimeMillis();
        ApplicationModules.getInstants().clearOldDataOfHourlyWeather(app);
        long after = System.currentTimeMillis();
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(app, key);
        List<DataHour> hours = weather.getHourly().getData();
        long firstHour = hours.get(0).getTime() * 1000L;
        // Hour times are seconds, hence the ×1000. Example: if the call runs at 10:20, an entry at
        // 10:00 passes because 10:00 ≤ after and 10:20 < 11:00. An entry at 09:00 fails, because
        // 10:20 is not before 10:00. So the first entry left is the hour that holds now.
        assertTrue("the first hour left is the current one", firstHour <= after && before < firstHour + 3600000L);
        assertEquals(lastHour, hours.get(hours.size() - 1).getTime());
        // The daily list is not trimmed.
        assertEquals(8, weather.getDaily().getData().size());
    }

    @Test
    public void addressListPutsTheCurrentLocationBeforeTheSavedPlaces() {
        Address hanoi = place("Hanoi, Vietnam", HANOI_LAT, HANOI_LNG);
        Address paris = place("Paris, France", 48.8566, 2.3522);
        Address ny = place("New York,United States", NY_LAT, NY_LNG);
        ny.isCurrentAddress = true;
        Preference.saveAddressList(app, new ArrayList<>(Arrays.asList(ny, hanoi, paris)));
        // With the current-location setting off, entries flagged as current are dropped, and the
        // saved places keep their order.
        assertEquals(Arrays.asList("Hanoi, Vietnam", "Paris, France"), names(ApplicationModules.getAddressList(app)));

        // With the setting on but no address saved yet, a placeholder named by
        // txt_current_location, with no geometry, comes first.
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, app);
        List<Address> withoutFix = ApplicationModules.getAddressList(app);
        assertEquals(Arrays.asList(app.getString(R.string.txt_current_location), "Hanoi, Vietnam", "Paris, France"),
                names(withoutFix));
        assertTrue(withoutFix.get(0).isCurrentAddress);
        assertNull(withoutFix.get(0).getGeometry());

        // Once an address is saved, it replaces the placeholder. The flagged copy in the saved
        // list is still left out, so the list holds three entries.
        PreferenceHelper.saveObjectSPR(ny, "KEY_OBJECT_ADDRESS", app);
        List<Address> withFix = ApplicationModules.getAddressList(app);
        assertEquals(Arrays.asList("New York,United States", "Hanoi, Vietnam", "Paris, France"), names(withFix));
        assertTrue(withFix.get(0).isCurrentAddress);
        assertFalse(withFix.get(1).isCurrentAddress);
        // Lookup by id matches the "lat,lng" key built from an address's geometry.
        assertEquals("Paris, France", WeatherUtils.getAddressById(app, "48.8566,2.3522").getFormatted_address());
    }

    @Test
    public void adGatesWaitTenMinutesForOpenAppAndTwoForGift() {
        long now = System.currentTimeMillis();
        // With no times saved, both gates are open.
        assertTrue(PreferenceHelper.canShowAdsOPA(app));
        assertTrue(PreferenceHelper.canShowAdsGift(app));

        // The two gates keep separate times: setting one leaves the other open.
        PreferenceHelper.saveTimeShowAdsOPA(app, now - 9 * 60000L);
        assertFalse(PreferenceHelper.canShowAdsOPA(app));
        assertTrue(PreferenceHelper.canShowAdsGift(app));
        // The extra second keeps the check clear of the exact ten-minute limit and of time passing
        // during the test.
        PreferenceHelper.saveTimeShowAdsOPA(app, now - 10 * 60000L - 1000);
        assertTrue(PreferenceHelper.canShowAdsOPA(app));

        // 90 seconds is under the two-minute limit of the gift gate.
        PreferenceHelper.saveTimeShowAdsGift(app, now - 90000L);
        assertFalse(PreferenceHelper.canShowAdsGift(app));
        assertTrue(PreferenceHelper.canShowAdsOPA(app));
        PreferenceHelper.saveTimeShowAdsGift(app, now - 2 * 60000L - 1000);
        assertTrue(PreferenceHelper.canShowAdsGift(app));
    }

    private static Address place(String name, double lat, double lng) {
        Address address = new Address();
        address.setFormatted_address(name);
        address.setGeometry(new Geometry(new Location(lat, lng)));
        return address;
    }

    private static List<String> names(List<Address> addresses) {
        List<String> names = new ArrayList<>();
        for (Address address : addresses) {
            names.add(address.getFormatted_address());
        }
        return names;
    }

    /**
     * A port of this machine that nothing listens on.
     */
    private static int closedPort() throws IOException {
        // Port 0 lets the system pick a free loopback port. The socket closes when the try block
        // ends, so nothing is listening there afterwards.
        try (ServerSocket socket = new ServerSocket(0, 1, java.net.InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    /**
     * A server on 127.0.0.1 that answers every GET with 200 and a body that is not JSON.
     */
    private static HttpServer badBodyServer() throws IOException {
        // Port 0 again: the chosen port is read back through getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "<html>busy</html>".getBytes(StandardCharsets.UTF_8);
            // The length is sent first, then the body; close ends the exchange.
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        return server;
    }
}
