/*
 * Finds the device's position once per enqueued job and turns it into a saved address.
 * onHandleWork reconnects the Play services client and waits up to a minute on locationDone.
 * onConnected asks for a single high-accuracy fix, and onLocationChanged keeps it in lastLocation
 * and starts FetchAddressIntentService. That result returns through LocationResultReceiver into
 * ReverseGeocodeResultTask. When the geocoder result is empty or failed, requestAddressFromLatLng
 * queries the address web API and AddressLookupTask parses the answer. On success both tasks save
 * the address, mark current weather for update, send the location broadcast and refresh the
 * notification. On errors, broadcastLocationUpdate sends that broadcast without a new address and
 * releases locationDone.
 */
package com.gardadex.weather.forecast.accu.service;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.CountryTracker;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.GeoPlace;
import com.gardadex.weather.forecast.accu.models.address.AddressLocation;
import com.gardadex.weather.forecast.accu.models.address.Components;
import com.gardadex.weather.forecast.accu.models.address.CurrentLocation;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.network.ApiRequest;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.UrlBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;

import java.lang.reflect.Type;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The service is its own connection, location and web request listener, so every result lands in
 * this instance's fields.
 */
public class LocationService extends androidx.core.app.JobIntentService
        implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationSource.OnLocationChangedListener, LocationListener, RequestCallback, Response.ErrorListener {
    private PreferenceHelper preferenceHelper = new PreferenceHelper();
    /**
     * Receiver registered with this activity to get the response from FetchAddressIntentService.
     */
    private LocationResultReceiver resultReceiver;
    /**
     * The task handling the latest geocoder result; a new result cancels and replaces it.
     */
    private ReverseGeocodeResultTask resultTask;
    /**
     * The last received location.
     */
    protected Location lastLocation;
    /**
     * The task parsing the latest web address response; a new response cancels and replaces it.
     */
    private AddressLookupTask addressTask;
    /**
     * Set to the service itself in onCreate; onConnected returns early while it is still null.
     */
    private Context context;
    /**
     * Set by requestAddress and cleared when ReverseGeocodeResultTask runs; while it is true,
     * onConnected issues the address request again.
     */
    protected boolean pendingLocationFetch = false;
    /**
     * Stays null when Play services are not available; onHandleWork then does not wait.
     */
    private GoogleApiClient apiClient;
    /**
     * Counted down when a fix has arrived or listeners were told that none will come.
     */
    private volatile CountDownLatch locationDone = new CountDownLatch(1);

    /**
     * Connects the GoogleApiClient
     */
    private void connectClient() {
        // Disconnecting first makes each job open a fresh connection, and with it a new
        // onConnected call.
        disconnectClient();
        if (apiClient == null) {
            createApiClient();
        }

        // The null check is needed because createApiClient leaves the client null without Play
        // services.
        if (apiClient != null) {
            apiClient.connect();
        }
    }

    /**
     * Disconnects the GoogleApiClient
     */
    private void disconnectClient() {
        // Only a client that is connected or still connecting is disconnected.
        if (apiClient != null && (apiClient.isConnected() || apiClient.isConnecting())) {
            apiClient.disconnect();
        }
    }

    /**
     * Receives the address result from FetchAddressIntentService.
     */
    class LocationResultReceiver extends ResultReceiver {
        public LocationResultReceiver(Handler handler) {
            super(handler);
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // The earlier task is cancelled and dropped, so only the newest result is tracked.
            if (resultTask != null) {
                resultTask.cancel(true);
                resultTask = null;
            }
            // The receiver was built with a Handler on the onCreate thread; the task moves
            // preference writes and the broadcast to a background thread.
            resultTask = new ReverseGeocodeResultTask(resultCode, resultData);
            resultTask.execute("");
        }
    }

    private class ReverseGeocodeResultTask extends AsyncTask<String, Void, Boolean> {
        Bundle resultData;
        int resultCode;
        /**
         * Field initializers run when the task is built, so it keeps the fix that was current when
         * the result arrived, not a later one.
         */
        private final Location location = lastLocation;

        ReverseGeocodeResultTask(int resultCode, Bundle resultData) {
            this.resultCode = resultCode;
            this.resultData = resultData;
        }

        @Override
        protected Boolean doInBackground(String... params) {
            // Cleared here so a later onConnected does not start the same lookup again.
            pendingLocationFetch = false;
            String resultLine = resultData.getString("com.gardadex.weather.forecast.accu.RESULT_DATA_KEY");

            if (location != null) {
                // FetchAddressIntentService sends 0 with an address and 1 with "No address found".
                if (resultCode == 0) {
                    // An empty address line is handled like a failure and falls back to the web
                    // lookup.
                    if (resultLine != null && !resultLine.isEmpty()) {

                        Address address = new Address();
                        // The coordinates come from the kept fix, not from the geocoder.
                        Geometry geo = new Geometry(new com.gardadex.weather.forecast.accu.models.location.Location(location.getLatitude(), location.getLongitude()));

                        address.setFormatted_address(resultLine);
                        address.setGeometry(geo);

                        // Save new object to preferences
                        PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                        // Mark the current location's weather as needing an update
                        PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                        // Send broadcast so receivers can refresh the address
                        Intent locationIntent = new Intent("com.droidteam.weather.location.service");
                        sendBroadcast(locationIntent);

                        // Refresh weather notification for new location
                        refreshNotification();
                    } else {
                        requestAddressFromLatLng(location.getLatitude(), location.getLongitude());
                    }
                } else {
                    DebugLog.loge("ERROR: " + resultLine);
                    // After a geocoder failure, the web address service is tried with the same
                    // coordinates.
                    requestAddressFromLatLng(location.getLatitude(), location.getLongitude());
                }
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }

    /**
     * Tells WeatherUtils the location changed, then restarts the notification alarm only when the
     * ongoing-notification setting is on.
     */
    public void refreshNotification() {
        WeatherUtils.onLocationUpdated(this);
        boolean opt = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (opt) {
            scheduleNotificationAlarm();
        }
    }

    private void requestAddressFromLatLng(double latitude, double longitude) {
        try {
            // Without a network no lookup is made; the broadcast still goes out and the job's wait
            // ends.
            if (WeatherUtils.isNetworkAvailable(this)) {
                final ApiRequest request = new ApiRequest();
                // The answer comes back as RequestType.ADDRESS_DETAILS in onSuccess or onError, or
                // through onErrorResponse.
                request.sendRequest(UrlBuilder.getAddressUrl(latitude, longitude),
                        "GET_ADDRESS_FROM_LAT_LNG", true, this,
                        RequestType.ADDRESS_DETAILS);
            } else {
                broadcastLocationUpdate();
            }
        } catch (Exception ex) {
            broadcastLocationUpdate();
        }
    }

    /**
     * When GPS is turned on, the client reconnects to get a new fix; when it is turned off, the
     * address is resolved for the last fix, if any.
     */
    BroadcastReceiver gpsStateReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isGpsEnabled()) {
                connectClient();
            } else {
                fetchAddressIfLocated();
            }
        }
    };

    /**
     * Does nothing until a first fix has been received.
     */
    private void fetchAddressIfLocated() {
        if (lastLocation != null) {
            requestAddress();
        }
    }

    private void scheduleNotificationAlarm() {
        Intent alarmIntent = new Intent(this, NotificationService.class);
        AlarmManager alarmMgr = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // FLAG_CANCEL_CURRENT cancels the earlier pending intent for this service and request code
        // 0 before the alarm is set again.
        PendingIntent service = PendingIntent.getService(this, 0, alarmIntent, PendingIntent.FLAG_CANCEL_CURRENT);
        // The first trigger is now, then every half hour, and it wakes the device; since API 19,
        // setRepeating timing is inexact.
        alarmMgr.setRepeating(AlarmManager.RTC_WAKEUP, Calendar.getInstance().getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, service);
        // Started directly as well, so the notification updates without waiting for the alarm.
        startService(new Intent(this, NotificationService.class));
    }

    private void broadcastLocationUpdate() {
        Intent locationIntent = new Intent("com.droidteam.weather.location.service");
        sendBroadcast(locationIntent);
        // Releases the onHandleWork wait; on every error path the job ends here without a fix.
        locationDone.countDown();
    }

    /**
     * Creates an instance of the GoogleApiClient
     */
    protected synchronized void createApiClient() {
        try {
            // The client is built only when Play services report SUCCESS; otherwise apiClient
            // stays null and no fix is requested.
            if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) == ConnectionResult.SUCCESS) {
                GoogleApiClient.Builder builder = new GoogleApiClient.Builder(context);
                builder.addConnectionCallbacks(this);
                builder.addOnConnectionFailedListener(this);
                builder.addApi(LocationServices.API);
                apiClient = builder.build();
            }
        } catch (Exception ex) {
            broadcastLocationUpdate();
        }
    }

    /**
     * The flag is set first so that, if the client connects later, onConnected repeats the
     * request.
     */
    public void requestAddress() {
        this.pendingLocationFetch = true;
        startAddressService();
    }

    public boolean isGpsEnabled() {
        try {
            LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            // Only the GPS provider is checked, and any exception counts as disabled.
            return locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        } catch (Exception ex) {
            return false;
        }
    }

    /**
     * Creates an intent, adds location data to it as an extra, and starts the intent service for
     * fetching an address.
     */
    protected void startAddressService() {
        try {
            // Create an intent for passing to the intent service responsible for fetching the address.
            Intent intent = new Intent(this, FetchAddressIntentService.class);

            // Pass the result receiver as an extra to the service.
            intent.putExtra("com.gardadex.weather.forecast.accu.RECEIVER", resultReceiver);

            // Pass the location data as an extra to the service.
            intent.putExtra("com.gardadex.weather.forecast.accu.LOCATION_DATA_EXTRA", lastLocation);
            // The address comes back through resultReceiver.onReceiveResult.
            context.startService(intent);
        } catch (Exception e) {
            broadcastLocationUpdate();
        }
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (context == null) {
            return;
        }
        try {
            // Both fine and coarse permission must be granted; otherwise the job ends through
            // broadcastLocationUpdate.
            if (!hasLocationPermission(context)) {
                DebugLog.loge("Location permission not granted");
                broadcastLocationUpdate();
            } else {
                // When permission is granted, we can contact the location services API and obtain an updated location object.
                LocationRequest locationRequest = LocationRequest.create();
                locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
                // Asks for an update every 10 s and accepts them as often as every 1 s.
                // setNumUpdates(1) stops after the first fix, so onLocationChanged runs once per
                // connection.
                locationRequest.setInterval(10000L);
                locationRequest.setFastestInterval(1000L);
                locationRequest.setNumUpdates(1);
                LocationServices.FusedLocationApi.requestLocationUpdates(apiClient, locationRequest, this);
            }
            // Runs whether or not permission was granted, and repeats a lookup that was asked for
            // before the connection.
            if (pendingLocationFetch) {
                requestAddress();
            }
        } catch (Exception e) {
            broadcastLocationUpdate();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        disconnectClient();
        broadcastLocationUpdate();
    }

    @Override
    public void onConnectionSuspended(int i) {
        // A suspended connection is reopened at once.
        apiClient.connect();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        context = this;
        // The Handler binds result delivery to the thread that runs onCreate.
        resultReceiver = new LocationResultReceiver(new Handler());
        createApiClient();
        // Registered here and unregistered in onDestroy; the two calls must stay paired.
        registerReceiver(gpsStateReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(gpsStateReceiver);
        disconnectClient();
        super.onDestroy();
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        broadcastLocationUpdate();

    }

    @Override
    public void onLocationChanged(Location location) {
        // A null fix is ignored, and the job keeps waiting until the timeout.
        if (location != null) {
            this.lastLocation = location;
            requestAddress();
            // Counted down right after the lookup starts, so onHandleWork returns without waiting
            // for the address; the rest runs in FetchAddressIntentService and the tasks.
            locationDone.countDown();
        }
    }

    /**
     * Convenience method for enqueuing work in to this service.
     */
    public static void enqueueWork(Context context, Intent work) {
        try {
            // Every enqueue for this class uses the same job id; an exception is printed and the
            // work is dropped.
            androidx.core.app.JobIntentService.enqueueWork(context, LocationService.class, 104654, work);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A latch cannot be reset, so each job gets a new one; volatile lets callbacks on other
        // threads see it.
        locationDone = new CountDownLatch(1);
        connectClient();
        // The job, and with it the client, lasts until the fix or its failure has come.
        try {
            // Waits at most one minute, and only when a client exists to deliver a fix.
            if (apiClient != null) locationDone.await(1, TimeUnit.MINUTES);
        } catch (InterruptedException e) {
        }
    }

    @TargetApi(Build.VERSION_CODES.M)
    public boolean hasLocationPermission(Context context) {
        int fineLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_FINE_LOCATION);
        int coarseLocationPermission = androidx.core.content.ContextCompat.checkSelfPermission(context, android.Manifest.permission.ACCESS_COARSE_LOCATION);
        return fineLocationPermission == PackageManager.PERMISSION_GRANTED && coarseLocationPermission == PackageManager.PERMISSION_GRANTED;
    }

    @Override
    public void onSuccess(RequestType requestType, String response, String url) {
        // Empty responses and responses of other types are ignored.
        if (requestType == RequestType.ADDRESS_DETAILS && response != null && !response.isEmpty()) {
            if (addressTask != null) {
                addressTask.cancel(true);
                addressTask = null;
            }
            addressTask = new AddressLookupTask(this, response);
            addressTask.execute("");
        }
    }

    @Override
    public void onError(RequestType requestType, int statusCode, String message) {
        if (requestType == RequestType.ADDRESS_DETAILS) {
            broadcastLocationUpdate();
        }
    }

    private class AddressLookupTask extends AsyncTask<String, Void, Boolean> {
        private String responseJson;
        private Context context;
        /**
         * Captures the fix current when the response arrived, as ReverseGeocodeResultTask does.
         */
        private final Location location = lastLocation;

        AddressLookupTask(Context context, String responseJson) {
            this.responseJson = responseJson;
            this.context = context;
        }

        @Override
        protected Boolean doInBackground(String... strings) {
            // A parse failure yields null and takes the else branch.
            CurrentLocation results = parseCurrentLocation(responseJson);
            if (results != null && !results.getResults().isEmpty()) {
                try {
                    String addressName = results.getResults().get(0).getFormatted_address();
                    // The short form is region and country, built by formatAddress from the first
                    // result.
                    String shortAddressName = formatAddress(results.getResults().get(0));
                    // Use the short address
                    if (!WeatherUtils.isFullAddressEnabled(context)) {
                        addressName = shortAddressName;
                    }

                    // Get location
                    Address address = new Address();
                    // The fix is the one kept when the answer came, so a newer fix cannot pair
                    // this address with other coordinates.
                    Geometry geo = new Geometry(new com.gardadex.weather.forecast.accu.models.location.Location(location.getLatitude(), location.getLongitude()));
                    address.setFormatted_address(addressName);
                    address.setGeometry(geo);

                    // Save in default
                    PreferenceHelper.saveObjectSPR(address, "KEY_OBJECT_ADDRESS", context);

                    // Mark the current location's weather as needing an update
                    PreferenceHelper.saveKeyWeatherDataCurAllChange(context, ApplicationModules.IS_NEED_UPDATE_CURRENT);

                    // Send broadcast so receivers can refresh the address
                    Intent locationIntent = new Intent("com.droidteam.weather.location.service");
                    sendBroadcast(locationIntent);

                    refreshNotification();

                    WeatherUtils.onLocationUpdated(this.context);
                    // Cache the place for these coordinates
                    DecimalFormat df = new DecimalFormat("#.####");
                    GeoPlace gp = new GeoPlace();
                    gp.latitude = df.format(location.getLatitude());
                    gp.longitude = df.format(location.getLongitude());
                    // Holds addressName, which is the short form when the full-address setting is
                    // off.
                    gp.full_address_name = addressName;
                    gp.short_address_name = shortAddressName;
                    CountryTracker.savePlace(this.context, gp);

                } catch (Exception ex) {
                }
            } else {
                // With no results nothing is saved; listeners are told, but locationDone is not
                // counted down here.
                sendBroadcast(new Intent("com.droidteam.weather.location.service"));
                return false;
            }

            return true;
        }

        @Override
        protected void onPostExecute(Boolean aBoolean) {
        }
    }

    /**
     * Appends the first-level region and the country in the order the components list them. An
     * exception falls back to the full formatted address, and a null address gives "".
     */
    private String formatAddress(AddressLocation address) {
        // Builds the region and country, for example "California, United States", or the country
        // alone.
        if (address == null) {
            return "";
        }
        try {
            StringBuilder result = new StringBuilder();
            ArrayList<Components> address_components = address.address_components;
            for (int i = 0; i < address_components.size(); i++) {
                if (address_components.get(i).types.contains("administrative_area_level_1")) {
                    result.append(address_components.get(i).long_name);
                }
                if (address_components.get(i).types.contains("country")) {
                    result.append(result.length() > 0 ? ", " : "").append(address_components.get(i).long_name);
                }
            }
            return result.toString().trim();
        } catch (Exception ex) {
            DebugLog.loge(ex);
            return address.getFormatted_address();
        }
    }

    /**
     * Parses in two steps, first to a JsonObject and then to CurrentLocation; any failure returns
     * null.
     */
    private CurrentLocation parseCurrentLocation(String responseJson) {
        try {
            Gson gson = new Gson();
            JsonObject jsonObject = gson.fromJson(responseJson, JsonObject.class);

            Type type = new TypeToken<CurrentLocation>() {
            }.getType();
            return gson.fromJson(jsonObject, type);
        } catch (Exception ex) {
        }
        return null;
    }
}
