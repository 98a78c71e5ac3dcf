package com.gardadex.weather.forecast.accu.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;
import android.os.IBinder;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.Currently;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.WeatherRequest;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.utility.DebugLog;

import java.util.List;

/**
 * Posts the ongoing notification (id 1200) with the weather of the current place. It is started
 * by the 30-minute alarm (PendingIntent request code 0) and directly by startService. Each start
 * shows the cached weather at once and fetches it again when it is missing or older than 30
 * minutes; the service stops itself when the work of its last start is done. While the
 * KEY_NOTIFICATION_ONGOING preference is off, a start only removes the notification.
 */
public class NotificationService extends Service implements RequestCallback {

    /**
     * Also the request code of the tap PendingIntent in showWeatherNotification.
     */
    private static final int NOTIFICATION_ID = 1200;

    /**
     * The daily notification's channel: AlarmService deletes every other channel of the app when
     * it posts, and deleting a channel takes its notifications away.
     */
    private static final String CHANNEL_ID = "com.gardadex.weather.forecast.accu_Notification_weather_1.65.247";

    /**
     * Cached weather younger than 30 minutes (1800000 ms) is shown without asking the server.
     */
    private static final long MAX_CACHE_AGE = 1800000L;

    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    private Address address;
    private WeatherEntity weatherData;
    private WeatherFetchTask weatherTask;
    /**
     * True from sending a forecast request until its answer is parsed or fails. It blocks a second
     * request and keeps the service running until then.
     */
    private boolean requesting = false;
    /**
     * Each start overwrites it, and stopSelf(lastStartId) stops the service only if no newer start
     * has arrived.
     */
    private int lastStartId;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        lastStartId = startId;
        if (!preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            cancelNotification(this);
            stopSelf();
            return START_NOT_STICKY;
        }
        refreshWeather();
        // START_NOT_STICKY means a killed service waits for the next alarm or startService.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        if (weatherTask != null) {
            // cancel(true) interrupts a running parse; a cancelled task never reaches
            // onPostExecute.
            weatherTask.cancel(true);
            weatherTask = null;
        }
        super.onDestroy();
    }

    /**
     * Shows the cached weather of the current place and asks the server for new data when the
     * cache is missing or stale. A request already on its way is not sent twice.
     */
    private void refreshWeather() {
        // Looked up again on every start, so a change of place shows at the next alarm.
        address = findCurrentPlace(this);
        // With no place that has coordinates, the notification is removed so it cannot show an
        // old place.
        if (address == null) {
            cancelNotification(this);
            stopSelf(lastStartId);
            return;
        }

        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        // The lat,lng key is the same one WeatherFetchTask saves under.
        weatherData = ApplicationModules.getInstants().getWeatherData(this, WeatherUtils.buildLocationKey(lat, lng));
        // Shown before any fetch, so the notification appears at once, even from a stale cache.
        showWeatherNotification();

        // For example, data updated 20 minutes ago gives 1200000 < 1800000, so no request is sent;
        // at 31 minutes (1860000) one is sent.
        if (weatherData != null && System.currentTimeMillis() - weatherData.getUpdatedTime() < MAX_CACHE_AGE) {
            // While a request is in flight, stopping is left to its answer.
            if (!requesting) {
                stopSelf(lastStartId);
            }
            return;
        }
        // Not sent twice; the pending answer will stop the service.
        if (requesting) {
            return;
        }
        // Without a network the cached notification stays as it is and nothing is fetched.
        if (!WeatherUtils.isNetworkAvailable(this)) {
            stopSelf(lastStartId);
            return;
        }
        requesting = true;
        // NOTIFI_WEATHER lets onSuccess pick out these answers.
        WeatherRequest request = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
        // A time of 0 asks for the forecast for now.
        request.requestWeather(lat, lng, 0);
    }

    /**
     * The place the notification and the lock screen show: the current-location address when
     * that option is on and it has coordinates, otherwise the first listed place with
     * coordinates. Returns null when there is none.
     */
    static Address findCurrentPlace(Context context) {
        // The current-location address counts only while that option is on.
        if (new PreferenceHelper().getBooleanSPR("KEY_CURRENT_LOCATION", context)) {
            Address current = ApplicationModules.getCurrentAddress(context);
            if (hasLocation(current)) {
                return current;
            }
        }
        List<Address> addressList = ApplicationModules.getAddressList(context);
        if (addressList != null) {
            for (Address item : addressList) {
                // Ad rows in the list are skipped.
                if (hasLocation(item) && !item.isAdView()) {
                    return item;
                }
            }
        }
        return null;
    }

    private static boolean hasLocation(Address address) {
        return address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null;
    }

    /**
     * Builds the temperature text in the chosen unit; the stored temperatures are Fahrenheit,
     * for example 68 F gives "20°C".
     */
    static String formatTemperature(Context context, double fahrenheit) {
        if (WeatherUtils.isFahrenheit(context)) {
            // Math.round rounds halves up, so 67.5 F gives "68°F".
            return Math.round(fahrenheit) + "\u00B0F";
        }
        // The same rounding applies here: 20.5 gives 21 and -0.5 gives 0.
        return Math.round(WeatherUtils.convertFahrenheitToCelsius(fahrenheit)) + "\u00B0C";
    }

    private static void cancelNotification(Context context) {
        NotificationManager mNotifyMgr = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr != null) {
            mNotifyMgr.cancel(NOTIFICATION_ID);
        }
    }

    /**
     * Posts or replaces the ongoing notification. Nothing is posted while there is no weather
     * data; the preference is read again because it may have been turned off while a request was
     * on its way.
     */
    @SuppressWarnings("deprecation")
    private void showWeatherNotification() {
        if (!preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this)) {
            cancelNotification(this);
            return;
        }
        // address is null after a start that found no place, and nothing is posted then.
        if (weatherData == null || weatherData.getCurrently() == null || address == null) {
            return;
        }
        Currently currently = weatherData.getCurrently();
        String title = address.getFormatted_address();
        String text = formatTemperature(this, currently.getTemperature())
                + " (" + WeatherUtils.getLocalizedSummary(currently.getSummary(), this) + ")";

        NotificationManager mNotifyMgr = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (mNotifyMgr == null) {
            return;
        }
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating an existing channel again only refreshes its name.
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    getString(R.string.svc_ongoing_channel_name), NotificationManager.IMPORTANCE_LOW);
            channel.setShowBadge(false);
            mNotifyMgr.createNotificationChannel(channel);
            builder = new Notification.Builder(this, CHANNEL_ID);
        } else {
            builder = new Notification.Builder(this);
            // Before API 26, low priority stands in for the low-importance channel.
            builder.setPriority(Notification.PRIORITY_LOW);
        }

        Intent intent = new Intent(this, MainActivity.class);
        // CLEAR_TOP brings back an existing MainActivity instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 1200, not 0: AlarmService cancels and replaces its own MainActivity
        // PendingIntent with code 0, which would leave this notification with a dead tap.
        PendingIntent contentIntent = PendingIntent.getActivity(this, NOTIFICATION_ID, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        // Posting with the same id replaces the notification, and setOnlyAlertOnce keeps each
        // replacement silent. setWhen shows the data's update time, or now when none is stored.
        mNotifyMgr.notify(NOTIFICATION_ID, builder.setContentIntent(contentIntent)
                .setContentTitle(title)
                .setContentText(text)
                .setSmallIcon(WeatherUtils.getWeatherIconResource(currently.getIcon()))
                .setOngoing(true)
                .setOnlyAlertOnce(true)
                .setShowWhen(true)
                .setWhen(weatherData.getUpdatedTime() > 0 ? weatherData.getUpdatedTime() : System.currentTimeMillis())
                .build());
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        // Answers of any other type are ignored.
        if (RequestType.NOTIFI_WEATHER.equals(requestType)) {
            // Only one parse task runs; a newer response cancels the one before it.
            if (weatherTask != null) {
                weatherTask.cancel(true);
            }
            // The parsed data is saved for the place held in address when the answer arrives.
            weatherTask = new WeatherFetchTask(address, response);
            // doInBackground does not use the argument.
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String message) {
        DebugLog.loge("NotificationService: weather request failed " + statusCode + " " + message);
        // Clears the flag so the next start may send again, then stops unless a newer start has
        // arrived.
        requesting = false;
        stopSelf(lastStartId);
    }

    /**
     * Parses the response off the main thread, stamps it with the current time and saves it under
     * the lat,lng key, then shows it.
     */
    @SuppressWarnings("deprecation")
    private class WeatherFetchTask extends AsyncTask<String, Void, WeatherEntity> {

        private final Address place;
        private final String response;

        WeatherFetchTask(Address place, String response) {
            this.place = place;
            this.response = response;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // A null parse result saves nothing and is returned as null.
            WeatherEntity entity = WeatherUtils.parseWeatherEntity(response);
            if (entity != null && place != null) {
                // Stamped with the time of receipt, which refreshWeather compares with
                // MAX_CACHE_AGE.
                entity.setUpdatedTime(System.currentTimeMillis());
                entity.setAddressFormatted(place.getFormatted_address());
                try {
                    double lat = place.getGeometry().getLocation().getLat();
                    double lng = place.getGeometry().getLocation().getLng();
                    ApplicationModules.getInstants().saveWeatherData(NotificationService.this,
                            WeatherUtils.buildLocationKey(lat, lng), entity);
                } catch (Exception e) {
                    // A failed save is only logged, and the entity is still shown.
                    DebugLog.loge(e);
                }
            }
            return entity;
        }

        @Override
        protected void onPostExecute(WeatherEntity entity) {
            // A failed parse keeps the earlier data on show.
            if (entity != null) {
                weatherData = entity;
            }
            weatherTask = null;
            // requesting is cleared only here and in onError. A task cancelled by a newer response
            // leaves the clearing to that response's task.
            requesting = false;
            showWeatherNotification();
            // Stops unless another start has come in meanwhile.
            stopSelf(lastStartId);
        }
    }
}
