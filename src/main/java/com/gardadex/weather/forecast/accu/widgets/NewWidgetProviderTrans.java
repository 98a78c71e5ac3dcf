/*
 * Renders a home-screen weather widget and handles taps on its buttons. onUpdate reads the unit
 * and clock preferences, then for each widget picks an address and either shows an empty layout or
 * starts a background load whose result bindWeatherViews draws. Taps on next, previous and refresh
 * come back to this provider as broadcasts that carry an action extra and the widget id. Refresh
 * work is passed to WidgetService. The unit, time format, repository and latest load task sit in
 * instance fields that these paths share.
 */
package com.gardadex.weather.forecast.accu.widgets;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.service.WidgetService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class NewWidgetProviderTrans extends AppWidgetProvider {

    /**
     * Holds the default until loadPreferences runs; the render code only tests for "C", so any
     * other value shows Fahrenheit.
     */
    private String temperatureUnit = "C";
    /**
     * Only "12h" selects the AM/PM pattern; any other value gives the 24-hour "HH:mm" clock.
     */
    private String timeFormat = "12h";

    /**
     * The most recently started load, kept so that a newer update for the same widget can cancel
     * it.
     */
    private LoadWeatherTask loadTask = null;
    /**
     * Created on first use in onReceive or updateWidget, not at construction.
     */
    private WidgetDataHelper weatherRepository;
    private PreferenceHelper preferenceHelper = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        // Runs when the last widget instance is removed; errors are swallowed so super.onDisabled
        // still runs.
        try {
            WidgetState.clearWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                context.stopService(new Intent(context, WidgetService.class));
            }
        } catch (Exception ignored) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            // Starts the background service as soon as the first widget instance is placed.
            WidgetService.startWork(context, new Intent(context, WidgetService.class));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The superclass dispatches the standard widget broadcasts, such as the one that calls
        // onUpdate, before the custom actions below are checked.
        super.onReceive(context, intent);
        // Broadcasts without extras, and so without an action, are ignored.
        if (intent == null || intent.getExtras() == null) return;
        Bundle data = intent.getExtras();
        String action = "";

        if (data.containsKey("com.gardadex.weather.forecast.accuWIDGET_ACTION")) {
            action = String.valueOf(data.getString("com.gardadex.weather.forecast.accuWIDGET_ACTION", ""));
        }

        int appWidgetId = -1;
        // Matches the AppWidgetManager.EXTRA_APPWIDGET_ID key that buildActionIntent writes; stays
        // -1 if the key is absent.
        if (data.containsKey("appWidgetId")) {
            appWidgetId = data.getInt("appWidgetId", AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        if (!action.isEmpty()) {
            DebugLog.loge("[" + appWidgetId + "]: " + action);

            if (weatherRepository == null) {
                weatherRepository = new WidgetDataHelper();
            }

            if (action.equals("WIDGET_NEXT")) {
                weatherRepository.showNextAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_PREVIOUS")) {
                weatherRepository.showPreviousAddress(context, appWidgetId);
            }

            if (action.equals("WIDGET_REFRESH")) {
                String addressId = WidgetState.getWidgetAddressId(context, appWidgetId);

                // Drops the address from the shared in-progress set so the refresh below is not
                // treated as already running.
                if (WidgetState.refreshingAddressIds.contains(addressId)) {
                    WidgetState.refreshingAddressIds.remove(addressId);
                }
                WidgetState.setWidgetAddress(appWidgetId, addressId);

                // Redraws all widgets before the refresh request is queued, so the refresh-icon
                // state is redrawn right away.
                WeatherUtils.updateWidgets(context);
                requestRefresh(context, null, addressId);
            }
        }

    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        // Must run before any render, because the render code reads timeFormat and
        // temperatureUnit, including later in LoadWeatherTask.onPostExecute.
        loadPreferences(context);

        for (int appWidgetId : appWidgetIds) {
            try {
                // A failure on one widget is swallowed so the remaining ids are still updated.
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ignored) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int appWidgetId) {

        if (weatherRepository == null) {
            weatherRepository = new WidgetDataHelper();
        }

        preferenceHelper.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // A null result means this widget has no address to show, and the empty layout is used
        // instead.
        Address selectedAddress = weatherRepository.selectAddress(context, 0, appWidgetId);

        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_new_trans);

        if (selectedAddress == null) {
            RemoteViews emptyViews = buildEmptyViews(context, appWidgetId);
            appWidgetManager.updateAppWidget(appWidgetId, emptyViews);
        } else {
            // The key is built from latitude and longitude; it is both the cache key for
            // fetchWeather and the id checked in refreshingAddressIds.
            String addressHashCode = WeatherUtils.buildLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng());

            // Only the most recent load per widget is kept. A cancelled task never reaches
            // onPostExecute, so an older result cannot overwrite a newer render.
            if (loadTask != null && loadTask.appWidgetId == appWidgetId) {
                loadTask.cancel(true);
            }
            loadTask = new LoadWeatherTask(context, appWidgetManager, appWidgetId, views, selectedAddress, addressHashCode);
            loadTask.execute("");
        }
    }

    /**
     * Draws the clock and date first, then weather in one of three ways: current conditions if
     * they belong to this hour, else the matching hourly entry, else placeholders with a refresh
     * request when no data exists. Button intents, refresh-icon state and the settings tap are
     * then attached, and the whole view is pushed to the widget.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,  RemoteViews views, Address selectedAddress, String addressHashCode, WeatherEntity weatherEntity) {

        String currentDate = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDate(context);

        int offsetInMsec = 0;
        // Adds DST savings only while daylight time is in effect; for example a 3,600,000 ms raw
        // offset plus 3,600,000 ms savings gives 7,200,000 ms in summer.
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offsetInMsec = TimeZone.getDefault().getRawOffset() + TimeZone.getDefault().getDSTSavings();
        } else {
            offsetInMsec = TimeZone.getDefault().getRawOffset();
        }

        String currentTime = DateFormatter.formatCurrentTime(offsetInMsec, "HH:mm");
        if (timeFormat.equals("12h"))
            currentTime = DateFormatter.formatCurrentTime(offsetInMsec, "hh:mm a");

        // Keeps the device offset, since offsetInMsec is overwritten below with the offset from
        // the API.
        int finalOffsetInMsec = offsetInMsec;
        views.setTextViewText(R.id.tv_date_time, currentTime);
        views.setTextViewText(R.id.tv_day_widget, currentDate);
        views.setTextViewText(R.id.tv_address_widget, selectedAddress.getFormatted_address());

        boolean refresh = false;

        if (weatherEntity != null) {

            try {
                // The API offset is in hours, possibly fractional; "5.5" becomes 5.5 × 3,600,000 =
                // 19,800,000 ms. An offset that cannot be parsed falls back to 0.
                offsetInMsec = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60f * 60f * 1000f);
            } catch (Exception e) {
                DebugLog.loge(e);
                offsetInMsec = 0;
            }

            if (offsetInMsec != finalOffsetInMsec) {
                // always use the device's time zone offset
                offsetInMsec = finalOffsetInMsec;
            }


            currentTime = DateFormatter.formatCurrentTime(offsetInMsec, "HH:mm");
            if (timeFormat.equals("12h"))
                currentTime = DateFormatter.formatCurrentTime(offsetInMsec, "hh:mm a");

            // Detect Current Hour from local time
            String currentHours =  DateFormatter.formatCurrentTime(offsetInMsec, "yyMMddHH");

            // Get Hour time zone from api
            String time = DateFormatter.formatTimestamp( weatherEntity.getCurrently().getTime() * 1000L , offsetInMsec,  "yyMMddHH");


            if (time != null && time != null && currentHours.equals(time)) {
                views.setTextViewText(R.id.tv_address_widget, selectedAddress.getFormatted_address());
                views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));

                // The API temperature is treated as Fahrenheit: it is shown raw with the "O F"
                // label, and converted only for Celsius.
                if (temperatureUnit.equals("C")) {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    views.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    views.setTextViewText(R.id.tv_temperature_type, "O F");
                }
            } else {

                // When no hourly entry matches, the summary, icon and temperature views keep
                // whatever the layout already holds.
                ArrayList<DataHour> dataHourToAdd = new ArrayList<>();
                DataHour hourToShow = null;
                boolean gotHour = false;

                // Find the hourly entry for the current hour
                for (int i = 0; i < weatherEntity.getHourly().getData().size(); i++) {
                    DataHour hour = weatherEntity.getHourly().getData().get(i);
                    if (hour != null) {
                        // Get Hour time zone from api
                        time = DateFormatter.formatTimestamp( hour.getTime() * 1000L,  offsetInMsec,  "yyMMddHH");
                        if (currentHours.equals(time)) {
                            gotHour = true;
                            hourToShow = hour;
                            break;
                        }
                    }
                }

               if (gotHour) {
                   views.setTextViewText(R.id.tv_address_widget, selectedAddress.getFormatted_address());
                   views.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(hourToShow.getSummary(), context));
                   views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hourToShow.getIcon()));

                   if (temperatureUnit.equals("C")) {
                       views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(hourToShow.getTemperature()))));
                       views.setTextViewText(R.id.tv_temperature_type, "O C");
                   } else {
                       views.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hourToShow.getTemperature()));
                       views.setTextViewText(R.id.tv_temperature_type, "O F");
                   }
               }

               // check update data every 30 mins, with or without an entry for this hour
               long elapsedMillis = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
               // updatedTime is compared against System.currentTimeMillis(), so it is in epoch
               // milliseconds; the limit is 1,800,000 ms.
               if (elapsedMillis >= AlarmManager.INTERVAL_HALF_HOUR) {
                   requestRefresh(context, selectedAddress, null);
               }
            }
        } else {
            // Skips a second request while this location is already being refreshed; the refresh
            // flag records that a request was made during this render.
            if (!WidgetState.refreshingAddressIds.contains(addressHashCode)) {
                refresh = true;
                requestRefresh(context, selectedAddress, null);
            }
            // Overwrites the address set above, so a widget with no data shows only dashes.
            views.setTextViewText(R.id.tv_address_widget, "--");
            views.setTextViewText(R.id.tv_summary_widget, "--");

            views.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            views.setTextViewText(R.id.tv_temperature_widget, "");
            views.setTextViewText(R.id.tv_temperature_type, "");
        }

        // Every button gets its own PendingIntent, because buildActionIntent puts the widget id in
        // the action.
        PendingIntent nextPendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent previousPendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent refreshPendingIntent = buildActionIntent(context, appWidgetId, "WIDGET_REFRESH");

        views.setOnClickPendingIntent(R.id.iv_next_widget, nextPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_previous_widget, previousPendingIntent);
        views.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshPendingIntent);

        // Next and previous are always hidden here, even though their click intents are set.
        views.setViewVisibility(R.id.iv_next_widget, View.GONE);
        views.setViewVisibility(R.id.iv_previous_widget, View.GONE);

        DebugLog.loge("isWidgetRefreshing: " + WidgetState.isWidgetRefreshing(appWidgetId));

        if (WidgetState.isWidgetRefreshing(appWidgetId)) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            views.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // Forces the spinner when this render just issued a request, even if isWidgetRefreshing
        // does not yet report it.
        if (refresh) {
            views.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            views.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent settingIntent = new Intent(context, SettingActivity.class);
        // The widget id as the action keeps one settings PendingIntent per widget, since
        // requestCode 0 and FLAG_UPDATE_CURRENT would otherwise make all widgets share one intent
        // and its extras.
        settingIntent.setAction(String.valueOf(appWidgetId));
        settingIntent.putExtra("KEY_LOCATION_WIDGET", selectedAddress.getFormatted_address());
        // CLEAR_TASK takes effect only together with NEW_TASK, so settings opens in a fresh task.
        settingIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        PendingIntent settingPendingIntent = PendingIntent.getActivity(context, 0, settingIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget, settingPendingIntent);

        appWidgetManager.updateAppWidget(appWidgetId, views);
    }

    /**
     * The preferences are stored as strings and read with Boolean.parseBoolean, so only a
     * case-insensitive "true" selects 12h or Fahrenheit; a missing value gives 24h and Celsius.
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context)))
            timeFormat = "12h";
        else
            timeFormat = "24h";

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context)))
            temperatureUnit = "F";
        else
            temperatureUnit = "C";
    }

    /**
     * The layout shown when no address is selected; tapping it opens settings with the widget id
     * as an extra.
     */
    public RemoteViews buildEmptyViews(Context context, int appWidgetId) {
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        views.setTextViewText(R.id.tv_day_widget_empty, DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDate(context));
        if (timeFormat.equals("12h")) {
            // This clock uses the device time directly, unlike bindWeatherViews, which formats
            // with an explicit offset.
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            views.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP
                | Intent.FLAG_ACTIVITY_NEW_TASK);
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.ll_widget_empty, pendingIntent);

        return views;
    }

    private PendingIntent buildActionIntent(Context context, int appWidgetId, String action) {
        Intent intent = new Intent(context, NewWidgetProviderTrans.class);
        // The action string, widget id plus action name, makes each PendingIntent distinct; with
        // request code 0 and FLAG_UPDATE_CURRENT, a shared action would let one widget's extras
        // replace another's.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        intent.putExtra("com.gardadex.weather.forecast.accuWIDGET_ACTION", action);
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers pass either an Address or an address id and leave the other null; WidgetService
     * receives both extras.
     */
    public void requestRefresh(Context context, Address entity, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", entity);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.startWork(context, intent);
    }

    /**
     * doInBackground fetches weather off the main thread, and onPostExecute draws it on the main
     * thread; the RemoteViews are created in updateWidget and filled only here.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String locationKey;

        public LoadWeatherTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId, RemoteViews views, Address address, String locationKey) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.locationKey = locationKey;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // A null result is valid and makes bindWeatherViews show placeholders and request a
            // refresh.
            return weatherRepository.fetchWeather(context, locationKey);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Does not run for a cancelled task, so a superseded load never draws.
            bindWeatherViews(context, appWidgetManager, appWidgetId, views, address, locationKey, weatherEntity);
        }

    }
}
