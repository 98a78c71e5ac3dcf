/*
 * Refreshes the weather notification when an hourly alarm fires. onHandleIntent acts only when the
 * current hour equals the one in the intent and at most five minutes have passed. refreshWeather
 * then picks an address from preferences and at once shows the stored weather for its coordinates.
 * When that data is at least fifteen minutes old and a network is up, it asks the server for fresh
 * data. onSuccess hands the answer to WeatherFetchTask, which parses and stores it; its
 * onPostExecute reposts the notification and releases the latch that the worker thread waits on.
 * address, addressTitle, weatherData and pendingRefresh are shared by the worker thread, the
 * request callbacks and the task.
 */
package com.gardadex.weather.forecast.accu.service;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Build;

import androidx.core.app.NotificationManagerCompat;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.Currently;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.WeatherRequest;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.lang.reflect.Type;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own request callback, so responses arrive in onSuccess and onError on this
 * instance.
 */
public class AlarmService extends IntentService implements Response.ErrorListener, RequestCallback {
    private Address address = new Address();
    private WeatherFetchTask weatherTask;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Formatted address of the chosen place, used as the notification title and, on Android O and
     * later, as the channel name.
     */
    private String addressTitle;
    /**
     * Counted down once the requested weather is shown or has failed.
     */
    private CountDownLatch pendingRefresh;

    public AlarmService() {
        super("AlarmService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Only intents that carry HOUR_OF_DAY start any work; every other intent is ignored.
        if (intent != null && intent.getExtras() != null && intent.getExtras().containsKey("HOUR_OF_DAY")) {
            int hour = intent.getExtras().getInt("HOUR_OF_DAY");
            int currentHour =  Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "HH"));
            int currentMinutes = Integer.parseInt(UtilsLib.getDateTime(System.currentTimeMillis(), "mm"));
            DebugLog.loge("hour: " + hour);
            DebugLog.loge("currentHour: " + currentHour);
            DebugLog.loge("currentMinutes: " + currentMinutes);

            // Example: an alarm for hour 7 handled at 07:03 refreshes, while one handled at 07:06
            // or at 08:02 does nothing.
            if (hour == currentHour && currentMinutes <= 5) {
                refreshWeather();
            }
        }
    }

    /**
     * Entity that showWeatherNotification renders; refreshWeather fills it from the database and
     * WeatherFetchTask replaces it with the parsed response.
     */
    private WeatherEntity weatherData;

    /**
     * Retrieve current weather on server
     */
    private void refreshWeather() {
        // True means the stored device-location address is used; otherwise the first entry of the
        // saved address list is used.
        boolean useCurrentLocation = preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", this);

        final Type type = new TypeToken<Address>() {
        }.getType();
        // Cleared first so an address from an earlier run is not reused when none is found now.
        address = null;
        if (useCurrentLocation) {
            address = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", type, this);
        } else {
            List<Address> addressList = Preference.getAddressList(this);
            if (addressList != null && addressList.size() != 0) {
                address = addressList.get(0);
            }
        }
        // With no address there is nothing to show, so the notification posted under the same id
        // 1100 is removed.
        if (address == null) {
            NotificationManagerCompat.from(this).cancel(1100);
        }
        // An address without coordinates cannot be looked up, but unlike a null address it leaves
        // the existing notification in place.
        if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
            return;
        }

        addressTitle = address.getFormatted_address();

        double lat = address.getGeometry().getLocation().getLat();
        double lng = address.getGeometry().getLocation().getLng();
        // The key has the form "lat,lng", e.g. "21.0,105.8". WeatherFetchTask builds it the same
        // way when saving, so this read finds data stored for the same coordinates.
        String addressDetails = lat + "," + lng;
        WeatherEntity currentWeatherNow = ApplicationModules.getInstants().getWeatherData(this, addressDetails);

        weatherData = currentWeatherNow;
        // Shown before the age check so the notification reflects stored data even when no request
        // follows or the request fails.
        showWeatherNotification();
        //check have data from db
        long updateTime = 0;
        if(currentWeatherNow != null){
            updateTime = currentWeatherNow.getUpdatedTime();
            long dataAge = System.currentTimeMillis() - updateTime;
            // if data is younger than 15 minutes - use data in DB
            if (dataAge < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(updateTime, "dd-MM-yyyy HH:mm:ss"));
                return;
            }
        }


        // Without a network the cached notification stays as it is and nothing is fetched. The
        // worker waits for the answer, so the service does not stop before it is shown.
        if (WeatherUtils.isNetworkAvailable(this)) {
            // A new latch for each run; onError or WeatherFetchTask.onPostExecute counts it down.
            pendingRefresh = new CountDownLatch(1);
            WeatherRequest request = new WeatherRequest(RequestType.NOTIFI_WEATHER, this);
            request.requestWeather(lat, lng, 0);
            try {
                // Waits at most one minute; after a timeout or an interrupt the method returns
                // even if the response is still pending.
                pendingRefresh.await(1, TimeUnit.MINUTES);
            } catch (InterruptedException e) {
            }
        }
    }

    private void showWeatherNotification() {



        // Tapping the notification opens MainActivity; CLEAR_TOP closes activities above an
        // existing instance of it.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);



        String text = "";

         WeatherEntity fc = weatherData;


        // Without weather data, no notification is posted or updated.
        if (fc != null ) {
            Currently currently = fc.getCurrently();
            int ResDrawIdWeather = WeatherUtils.getWeatherIconResource(currently.getIcon());
            // The Celsius value is always computed but used only when the Fahrenheit setting is
            // off.
            double temp = WeatherUtils.convertFahrenheitToCelsius(currently.getTemperature());
            // The setting is stored as a string; Boolean.parseBoolean treats null and anything
            // except "true" (ignoring case) as false, so Celsius is the default.
            boolean fah = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));
            if(!fah){
                // Example: a converted 20.4 rounds to 20 and gives "20°C (summary)".
                text = Math.round(temp) + "\u00B0C" + " (" + WeatherUtils.getLocalizedSummary( currently.getSummary(), this) +")";
            }else{
                text = Math.round(currently.getTemperature()) + "\u00B0F"+ " (" + WeatherUtils.getLocalizedSummary( currently.getSummary(), this) +")";
            }

            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = null;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {

                CharSequence name = addressTitle;
                int importance = NotificationManager.IMPORTANCE_LOW;


                // Every channel except the fixed id is deleted. Failures are printed and ignored,
                // so the notification is still posted.
                try{
                    List<NotificationChannel> channelList = notificationManager.getNotificationChannels();
                    for (NotificationChannel channel : channelList){
                        if(!"com.gardadex.weather.forecast.accu_Notification_weather_1.65.247".equals(channel.getId())){
                            notificationManager.deleteNotificationChannel(channel.getId());
                        }
                    }
                }catch (Exception e){
                    e.printStackTrace();
                }


                // IMPORTANCE_LOW makes the channel silent on O and later, while setDefaults below
                // still asks for sound and vibration on older versions.
                NotificationChannel notificationChannel = new NotificationChannel("com.gardadex.weather.forecast.accu_Notification_weather_1.65.247", name, importance);


                builder = new Notification.Builder(this, "com.gardadex.weather.forecast.accu_Notification_weather_1.65.247");




                notificationManager.createNotificationChannel(notificationChannel);
            } else {
                builder = new Notification.Builder(this);
            }

             // The fixed id 1100 replaces the earlier notification instead of adding one.
             // FLAG_CANCEL_CURRENT replaces the earlier pending intent for request code 0.
             notificationManager.notify(1100, builder.setContentIntent(
                    PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_CANCEL_CURRENT))
                    .setContentTitle(addressTitle)
                    .setContentText(text)
                    .setDefaults(Notification.DEFAULT_ALL)
                    .setSmallIcon(ResDrawIdWeather)
                    .build());
        }
    }

    @Override
    public void onErrorResponse(VolleyError error) {

    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        // Responses of any other type are ignored, so they do not release the latch.
        if (requestType.equals(RequestType.NOTIFI_WEATHER)) {
            // A cancelled AsyncTask skips onPostExecute, so only the newest response updates the
            // notification and releases the latch.
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new WeatherFetchTask(this, response);
            weatherTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String message) {
        // A failed request releases the waiting worker at once and leaves the stored notification
        // as shown.
        pendingRefresh.countDown();
    }

    /**
     * Parses and saves the response off the main thread, then applies it to the notification on
     * the main thread.
     */
    private class WeatherFetchTask extends AsyncTask<String, Void, Boolean> {

        private String responseBody;
        Context context;
        WeatherEntity weatherData = null;

        WeatherFetchTask(Context context, String responseBody) {
            this.responseBody = responseBody;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... params) {

            // A null result means the response could not be used, and nothing is saved.
            weatherData = WeatherUtils.parseWeatherEntity(responseBody);
            if (weatherData != null) {
                // This timestamp drives the fifteen-minute age check on the next run.
                weatherData.setUpdatedTime(System.currentTimeMillis());
                // Reads the service's address field; the "lat,lng" key matches the one
                // refreshWeather reads back.
                if (address != null) {
                    weatherData.setAddressFormatted(address.getFormatted_address());
                    try {

                        String addressDetails = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        // save data in DB
                        ApplicationModules.getInstants().saveWeatherData(context, addressDetails, weatherData);
                    } catch (Exception  e) {
                        e.printStackTrace();
                    }
                }
            }

            // Always true; onPostExecute looks at weatherData, not at this value.
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // After a failed parse the stored entity is kept and posted again.
            if (weatherData != null) {
                AlarmService.this.weatherData = weatherData;
            }
            showWeatherNotification();
            // Counted down only after the notification is posted, so the worker does not return
            // before it.
            pendingRefresh.countDown();
        }
    }

}
