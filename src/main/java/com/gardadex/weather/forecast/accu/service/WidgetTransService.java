/*
 * Keeps the weather widgets current through a second job id, with the same flow as the other
 * widget job. startWork enqueues an intent that names an address. refreshForAddress either
 * triggers location lookups or starts a CoordinateTask that reads cached weather and asks the
 * network when the entry is missing or at least half an hour old. Responses come back through
 * startFetch and startWeatherTask, which run AsyncTasks that cache or load weather before
 * redrawing. A self-rescheduling handler message redraws the widgets every half hour while the
 * service is alive.
 */
package com.gardadex.weather.forecast.accu.service;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.PowerManager;

import androidx.core.app.JobIntentService;

import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.ConnectionChecker;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.LocationNetwork;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.network.LocationIpRequester;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.WeatherRequest;
import com.gardadex.weather.forecast.accu.widgets.WidgetState;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;

public class WidgetTransService extends JobIntentService implements RequestCallback, Handler.Callback {

    private Context context;
    private LocationIpRequester locationRequester;
    private WeatherRequest weatherRequester;
    private Handler handler;

    /**
     * Cancels the pending redraw; returning true asks JobIntentService to reschedule the stopped
     * work.
     */
    @Override
    public boolean onStopCurrentWork() {
        removeRefresh();
        return true;
    }

    public void removeRefresh() {
        if (handler != null) {
            handler.removeMessages(WIDGET_AUTO_SCHEDULE);
        }
    }

    /**
     * After each redraw the next message is posted half an hour ahead, so redraws repeat until
     * removeRefresh clears them.
     */
    @Override
    public boolean handleMessage(Message msg) {
        if (msg.what == WIDGET_AUTO_SCHEDULE) {
            WeatherUtils.updateWidgets(context);
            if (context != null) {
                scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);
            }
        }
        return false;
    }

    /**
     * Identifies the periodic redraw message for posting, removal and handling.
     */
    private final int WIDGET_AUTO_SCHEDULE = 22;

    @Override
    public void onCreate() {
        super.onCreate();
        // Members that use context rely on it being set here in onCreate.
        context = this;
        locationRequester = new LocationIpRequester(this);
        weatherRequester = new WeatherRequest(this);

        //Timer Change
        scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
            // Registration failure is only logged, and creation goes on.
            WidgetState.registerClockReceiver(this);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    @Override
    public void onDestroy() {
        try {
            removeRefresh();
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * Exceptions from enqueueing are printed and not rethrown, so a failed enqueue is silent to
     * the caller.
     */
    public static void startWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, WidgetTransService.class, 103230,
                    work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent, missing extras or extras without WIDGET_REFRESH all leave the widgets
        // untouched.
        if (intent == null) return;
        try {
            Address add = null;
            if (intent.getExtras() == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("WIDGET_REFRESH")) {
                // The serialized address is preferred; the id lookup is only a fallback when no
                // address object was sent.
                add = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (add == null) {
                    String addressId = bundle.getString("ADDRESS_ENTITY_ID");
                    add = WeatherUtils.getAddressById(context, addressId);
                }
                if (add != null) {
                    DebugLog.logd("WIDGET_REFRESH MANUAL: " + add.getFormatted_address());
                    refreshForAddress(add);
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    public synchronized void refreshForAddress(Address add) {
        // Both a network connection and an address are required before anything else happens.
        if (!UtilsLib.isNetworkConnect(context) || add == null) {
            return;
        }
        DebugLog.logd("address_id: " + add.getFormatted_address());
        // Starts as on, and any exception while reading the power state keeps it on, so only a
        // confirmed screen-off stops the refresh.
        boolean isScreenOn = true;
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // Picks isInteractive on Lollipop and newer, and isScreenOn below that.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                isScreenOn = power.isInteractive();
            else isScreenOn = power.isScreenOn();
        } catch (Exception e) {
            isScreenOn = true;
        }
        if (!isScreenOn) return;
        // With no coordinates for the current address, an IP lookup is requested, and a
        // LocationService job is enqueued if location access is allowed; no weather is loaded on
        // this path.
        if (add.isCurrentAddress && add.getGeometry() == null) {
            locationRequester.requestLocation(context);
            if (ConnectionChecker.getInstance().canRequestLocation(context)) {
                Intent work = new Intent(context, LocationService.class);
                LocationService.enqueueWork(context, work);
            }
        } else {
            // Reaching here requires geometry with a location; an address without one fails on
            // these calls, and the exception surfaces to the caller.
            double latitude = add.getGeometry().getLocation().getLat();
            double longitude = add.getGeometry().getLocation().getLng();
            if (coordinateTask != null) {
                coordinateTask.cancel(true);
            }
            // For example, latitude 48.85 and longitude 2.35 produce "48.85,2.35", the cache key
            // CoordinateTask reads.
            String coordinatesKey = latitude + "," + longitude;
            coordinateTask = new CoordinateTask(WidgetTransService.this, coordinatesKey, latitude, longitude);
            coordinateTask.execute("");
        }
    }

    /**
     * Replaces any running parse task, which redraws the widgets once the parse has finished.
     */
    @Override
    public void startFetch(RequestType requestType, String result, String addressId) {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        // The response text is passed as the text to parse, and the address id as the cache key.
        fetchTask = new FetchTask(requestType, this, result, addressId);
        fetchTask.execute("");
    }

    private FetchTask fetchTask;

    /**
     * Handles one callback result in the background: weather text is parsed, stamped and saved,
     * while IP location text becomes the stored current address.
     */
    private class FetchTask extends AsyncTask<String, Void, Boolean> {

        private RequestType requestType;
        private WeatherEntity weather = null;
        private String queryKey;
        private String cacheKey;
        private Context appContext;

        FetchTask(RequestType requestType, Context appContext, String queryKey, String cacheKey) {
            this.queryKey = queryKey;
            this.cacheKey = cacheKey;
            this.appContext = appContext;
            this.requestType = requestType;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(queryKey);
                if (weather != null) {
                    // Setting the update time here is what CoordinateTask later compares against
                    // the half-hour limit.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    // A null address id skips saving, but the widget state for that key is still
                    // cleared.
                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(context, cacheKey, weather);
                    }

                    WidgetState.clearWidgetForAddress(cacheKey);
                    // Ends the refreshing mark that WeatherTask set for this key when its cache
                    // was empty.
                    if (WidgetState.refreshingAddressIds.contains(cacheKey)) {
                        WidgetState.refreshingAddressIds.remove(cacheKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork info = parseLocation(queryKey);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    // City and country are joined with a comma, for example "Paris,France";
                    // because the new address carries geometry, refreshForAddress takes the
                    // coordinate branch.
                    currentAddress.setFormatted_address(info.getCity() + "," + info.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(info.getLatitude(), info.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    refreshForAddress(currentAddress);
                } catch (Exception e) {
                    // A location that fails to parse is not refreshed, so no new location lookup
                    // follows.
                }
            }
            // Always true; the value is not read in onPostExecute.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Widgets are redrawn after every fetch, whether or not anything was parsed.
            WeatherUtils.updateWidgets(context);
        }
    }

    WeatherTask weatherTask = null;
    CoordinateTask coordinateTask = null;

    @Override
    public void startWeatherTask(RequestType requestType, int id, String result) {
        // Only weather requests are handled, and result is used as the cache key to read; other
        // request types do nothing.
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherTask(this, result);
            weatherTask.execute("");
        }
    }

    /**
     * Parses in two steps, text to JsonObject and then to LocationNetwork; null on any failure,
     * which FetchTask's catch absorbs.
     */
    private LocationNetwork parseLocation(String responseLocaion) {
        LocationNetwork locationNetwork = null;
        try {
            JsonObject json;
            Gson gson = new Gson();
            json = gson.fromJson(responseLocaion, JsonObject.class);
            Type targetType = new TypeToken<LocationNetwork>() {
            }.getType();
            locationNetwork = gson.fromJson(json, targetType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
        return locationNetwork;
    }

    /**
     * Reads cached weather for a key; an empty result adds the key to refreshingAddressIds before
     * the widgets are redrawn.
     */
    private class WeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String cityKey;

        public WeatherTask(Context c, String key) {
            this.context = c;
            this.cityKey = key;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, cityKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            if (result == null) {
                WidgetState.refreshingAddressIds.add(cityKey);
            }
            WidgetState.clearWidgetForAddress(cityKey);
            // Uses the service's context for the redraw, not the one passed to the task.
            WeatherUtils.updateWidgets(WidgetTransService.this.context);
        }
    }

    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String coordsKey;
        double lat;
        double lng;
        /**
         * Also holds the loaded entry, the same value that is passed to onPostExecute.
         */
        WeatherEntity result;

        public CoordinateTask(Context context, String coordsKey, double lat, double lng) {
            this.context = context;
            this.coordsKey = coordsKey;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            result = ApplicationModules.getInstants().getWeatherData(context, coordsKey);
            return result;
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // An exact 0 on either axis ends the task with no network request and no redraw.
            if (lat == 0 || lng == 0) return;
            // Stale after INTERVAL_HALF_HOUR (1,800,000 ms): an entry updated 1,800,000 ms ago is
            // fetched again, one updated 1,799,999 ms ago is shown as is.
            if (result == null || System.currentTimeMillis() - result.getUpdatedTime() >= AlarmManager.INTERVAL_HALF_HOUR) {
                // Tags the request with the same "lat,lng" text that was used for the cache
                // lookup.
                weatherRequester.setAddressId(lat + "," + lng);
                weatherRequester.requestWeather(lat, lng, 0);
            } else {
                // The widget key comes from buildLocationKey, separately from the lookup key.
                String coordinateKey = WeatherUtils.buildLocationKey(lat, lng);
                WidgetState.clearWidgetForAddress(coordinateKey);
                // The redraw waits one second and runs on the main looper, where onPostExecute is
                // called.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetTransService.this.context);
                    }
                }, 1000);
            }
        }
    }

    /**
     * The handler is built once on the first caller's looper; removing pending messages first
     * keeps a single redraw queued, however often this is called.
     */
    public void scheduleRefresh(long millis) {
        if (handler == null) {
            handler = new Handler(this);
        }
        handler.removeMessages(WIDGET_AUTO_SCHEDULE);
        Message message = new Message();
        message.what = WIDGET_AUTO_SCHEDULE;
        handler.sendMessageDelayed(message, millis);
    }
}
