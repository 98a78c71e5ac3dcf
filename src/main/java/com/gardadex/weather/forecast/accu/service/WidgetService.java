/*
 * Background job that keeps the home-screen weather widgets current for one address at a time.
 * Work enqueued by startWork names an address, either as an object or by id. refreshForAddress
 * then asks for the device location, or starts a CoordinateTask that reads cached weather and
 * requests fresh data once the cache is missing or half an hour old. Network results arrive
 * through the RequestCallback methods, and startFetch parses, caches and then redraws. While the
 * service lives, a handler message also redraws the widgets every half hour. Each task field holds
 * the latest task, and a new task cancels the one held before it.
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

public class WidgetService extends JobIntentService implements RequestCallback, Handler.Callback {

    private Context context;
    private LocationIpRequester locationRequester;
    private WeatherRequest weatherRequester;
    private Handler handler;

    /**
     * Clears the pending redraw and returns true, which asks JobIntentService to reschedule the
     * interrupted work.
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
     * Each redraw message schedules the next one half an hour later, so the cycle runs until
     * removeRefresh or a stop clears it.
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
     * Message code shared by scheduleRefresh, removeRefresh and handleMessage to identify the
     * periodic redraw.
     */
    private final int WIDGET_AUTO_SCHEDULE = 22;

    @Override
    public void onCreate() {
        super.onCreate();
        // Every member that reads context depends on onCreate having set it here.
        context = this;
        locationRequester = new LocationIpRequester(this);
        weatherRequester = new WeatherRequest(this);

        scheduleRefresh(AlarmManager.INTERVAL_HALF_HOUR);

        try {
            DebugLog.logd("register ACTION_TIME_TICK");
            // A failure to register the clock receiver is logged and does not abort creation.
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
     * Enqueues work under a fixed job id; any exception is printed and swallowed, so the caller
     * gets no signal.
     */
    public static void startWork(Context context, Intent work) {
        try {
            JobIntentService.enqueueWork(context, WidgetService.class, 103400,
                    work);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Only intents whose extras contain WIDGET_REFRESH lead to a refresh; everything else
        // returns with no effect.
        if (intent == null) return;
        try {
            Address add = null;
            if (intent.getExtras() == null) {
                return;
            }
            Bundle bundle = intent.getExtras();
            if (bundle.containsKey("WIDGET_REFRESH")) {
                // A serialized address in the extras wins; the stored id is looked up only when
                // that is missing.
                add = (Address) bundle.getSerializable("ADDRESS_ENTITY");
                if (add == null) {
                    addressId = bundle.getString("ADDRESS_ENTITY_ID");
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
        // Without a network connection or an address, nothing is requested or redrawn.
        if (!UtilsLib.isNetworkConnect(context) || add == null) {
            return;
        }
        DebugLog.logd("address_id: " + add.getFormatted_address());
        // Screen state defaults to on and is treated as on if reading it throws, so a failed check
        // never blocks the refresh.
        boolean isScreenOn = true;
        try {
            PowerManager power = (PowerManager) getSystemService(Context.POWER_SERVICE);
            // isInteractive is used from API 21 on, and isScreenOn on older versions.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP)
                isScreenOn = power.isInteractive();
            else isScreenOn = power.isScreenOn();
        } catch (Exception e) {
            isScreenOn = true;
        }
        if (!isScreenOn) return;
        // A current-location address without coordinates triggers an IP location request, plus a
        // LocationService job when location access is allowed; IP results of type
        // CURRENT_LOCATION_IP are handled in FetchTask.
        if (add.isCurrentAddress && add.getGeometry() == null) {
            locationRequester.requestLocation(context);
            if (ConnectionChecker.getInstance().canRequestLocation(context)) {
                Intent work = new Intent(context, LocationService.class);
                LocationService.enqueueWork(context, work);
            }
        } else {
            // Every other address must carry geometry with a location, because these calls
            // dereference it directly.
            double latitude = add.getGeometry().getLocation().getLat();
            double longitude = add.getGeometry().getLocation().getLng();
            if (coordinateTask != null) {
                coordinateTask.cancel(true);
            }
            // Raw double concatenation; for example, 21.03 and 105.85 give "21.03,105.85", the key
            // that CoordinateTask reads from the cache.
            String coordinatesKey = latitude + "," + longitude;
            coordinateTask = new CoordinateTask(WidgetService.this, coordinatesKey, latitude, longitude);
            coordinateTask.execute("");
        }
    }

    private FetchTask fetchTask;
    String addressId;

    /**
     * Request callback: it replaces any running parse task with a new one, which redraws the
     * widgets once it has finished.
     */
    @Override
    public void startFetch(RequestType requestType, String result, String addressId) {
        if (fetchTask != null) {
            fetchTask.cancel(true);
            fetchTask = null;
        }
        // The addressId argument becomes the cache key, and the raw response text becomes the text
        // to parse.
        fetchTask = new FetchTask(requestType, this, result, addressId);
        fetchTask.execute("");
    }

    /**
     * Parses one network response off the main thread. A weather response is stamped and cached,
     * and a location response becomes the current address.
     */
    private class FetchTask extends AsyncTask<String, Void, Boolean> {

        private RequestType requestType;
        private WeatherEntity weather = null;
        private String queryKey;
        private String cacheKey;
        private Context appContext;

        FetchTask(RequestType requestType, Context appContext, String queryKey, String cacheKey) {
            this.requestType = requestType;
            this.queryKey = queryKey;
            this.cacheKey = cacheKey;
            this.appContext = appContext;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            if (requestType.equals(RequestType.WEATHER_REQUEST)) {
                weather = WeatherUtils.parseWeatherEntity(queryKey);
                if (weather != null) {
                    // The timestamp lets CoordinateTask treat this cache entry as fresh for the
                    // next half hour.
                    weather.setUpdatedTime(System.currentTimeMillis());
                    // Without an address id, the weather is parsed but not saved, yet widget state
                    // for that key is still cleared.
                    if (cacheKey != null) {
                        ApplicationModules.getInstants().saveWeatherData(context, cacheKey, weather);
                    }

                    WidgetState.clearWidgetForAddress(cacheKey);
                    // Drops the key from the ids that WeatherTask marked as refreshing when it
                    // found no cached data.
                    if (WidgetState.refreshingAddressIds.contains(cacheKey)) {
                        WidgetState.refreshingAddressIds.remove(cacheKey);
                    }
                }
            } else if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
                LocationNetwork addressObj = parseLocation(queryKey);
                Address currentAddress = new Address();
                currentAddress.isCurrentAddress = true;
                try {
                    // Joins city and country with a comma, for example "Hanoi,Vietnam"; because
                    // geometry is set next, the refreshForAddress call below takes the coordinate
                    // branch instead of asking for a location again.
                    currentAddress.setFormatted_address(addressObj.getCity() + "," + addressObj.getCountry());
                    currentAddress.setGeometry(new Geometry(new Location(addressObj.getLatitude(), addressObj.getLongitude())));
                    PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", appContext);
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(appContext, ApplicationModules.IS_NEED_UPDATE_CURRENT);
                    refreshForAddress(currentAddress);
                } catch (Exception e) {
                    // If the location did not parse, addressObj is null and lands here. The
                    // address is not refreshed, so no new lookup follows.
                }
            }
            // The result is always true, and onPostExecute ignores it.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
            // Redraws the widgets after either response type, including when parsing produced
            // nothing.
            WeatherUtils.updateWidgets(context);
        }
    }

    /**
     * Converts the text to a JsonObject and then to LocationNetwork; any parse failure returns
     * null, which makes FetchTask skip the current-address update.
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
     * Only WEATHER_REQUEST starts a task, and result serves as the cache key to load; other types
     * are ignored.
     */
    @Override
    public void startWeatherTask(RequestType requestType, int id, String result) {
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            weatherTask = new WeatherTask(this, result);
            weatherTask.execute("");
        }
    }

    WeatherTask weatherTask = null;

    /**
     * Loads cached weather for one key and redraws the widgets; when nothing is cached, the key is
     * first added to refreshingAddressIds.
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
            // Redraws through the service's context field, not the task's own.
            WeatherUtils.updateWidgets(WidgetService.this.context);
        }
    }

    /**
     * Only the latest CoordinateTask is kept, and refreshForAddress cancels the one before it.
     */
    CoordinateTask coordinateTask = null;

    private class CoordinateTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private String coordsKey;
        private double lat;
        private double lng;

        public CoordinateTask(Context context, String coordsKey, double lat, double lng) {
            this.context = context;
            this.coordsKey = coordsKey;
            this.lat = lat;
            this.lng = lng;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            return ApplicationModules.getInstants().getWeatherData(context, coordsKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity result) {
            // A latitude or longitude of exactly 0 ends here, with neither a request nor a redraw.
            if (lat == 0 || lng == 0) return;
            // Freshness limit is INTERVAL_HALF_HOUR, 1,800,000 ms: an entry stamped 1,800,000 ms
            // ago triggers a network request, while one stamped 1,799,999 ms ago is reused.
            if (result == null || System.currentTimeMillis() - result.getUpdatedTime() >= AlarmManager.INTERVAL_HALF_HOUR) {
                // The id uses the same "lat,lng" form as the key this task looked up.
                weatherRequester.setAddressId(lat + "," + lng);
                weatherRequester.requestWeather(lat, lng, 0);
            } else {
                String coordinateKey = WeatherUtils.buildLocationKey(lat, lng);
                WidgetState.clearWidgetForAddress(coordinateKey);
                // Runs the redraw one second later on the looper of the thread running
                // onPostExecute, which is the main thread.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        WeatherUtils.updateWidgets(WidgetService.this.context);
                    }
                }, 1000);
            }
        }
    }

    /**
     * Creates the handler lazily on the calling thread's looper and drops any pending redraw
     * before posting a new one, so at most one redraw message is queued.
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
