/*
 * Renders a home-screen weather widget for one saved location per widget id. onUpdate calls
 * updateWidget for each id, which picks the widget's address and either shows an empty layout at
 * once or starts a WeatherLoadTask. That task loads preferences and fetches weather on a worker
 * thread, then calls bindWeatherViews on the main thread to fill and push the views. Button taps
 * come back as broadcasts built by createActionIntent and are handled in onReceive. The fields
 * temperatureUnit and timeFormat are shared state, and loadPreferences must run before any method
 * that reads them; the static refreshing sets in WidgetState decide whether a refresh is started
 * and whether the spinner is shown.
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

public class WidgetProvider extends AppWidgetProvider {

    /**
     * Created on first use in onReceive or updateWidget; WeatherLoadTask reads it from its worker
     * thread, so updateWidget must create it before starting a task.
     */
    private WidgetDataHelper weatherRepository;
    /**
     * Either "C" or "F", set only by loadPreferences; until that runs, the default "C" applies.
     */
    private String temperatureUnit = "C";
    /**
     * Either "12h" or "24h", set only by loadPreferences and read when formatting times in both
     * the empty and the filled layouts.
     */
    private String timeFormat = "12h";
    /**
     * Holds only the most recently started task, so updateWidget can cancel at most that one.
     */
    private WeatherLoadTask loadTask = null;
    private PreferenceHelper preferences = new PreferenceHelper();

    @Override
    public void onDisabled(Context context) {
        try {
            WidgetState.clearWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetService.class)) {
                Intent intent = new Intent(context, WidgetService.class);
                context.stopService(intent);
            }
        } catch (Exception e) {
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(Context context) {
        super.onEnabled(context);
        try {
            Intent i = new Intent(context, WidgetService.class);
            WidgetService.startWork(context, i);
        } catch (Exception e) {
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = "";
        int widgetId = -1;
        if (intent != null && intent.getExtras() != null) {
            Bundle extras = intent.getExtras();
            if (extras.containsKey("com.gardadex.weather.forecast.accuWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.gardadex.weather.forecast.accuWIDGET_ACTION", ""));
            }
            if (extras.containsKey("appWidgetId")) {
                widgetId = extras.getInt("appWidgetId", 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + widgetId + "]: " + action);
                if (this.weatherRepository == null) {
                    this.weatherRepository = new WidgetDataHelper();
                }

                if (action.equals("WIDGET_NEXT")) {
                    this.weatherRepository.showNextAddress(context, widgetId);
                }

                if (action.equals("WIDGET_PREVIOUS")) {
                    this.weatherRepository.showPreviousAddress(context, widgetId);
                }

                if (action.equals("WIDGET_REFRESH")) {
                    // Taking the address key out of refreshingAddressIds means a later bind with
                    // no cached weather for that key starts a refresh again instead of treating
                    // one as already running.
                    String previousAddressId = WidgetState.getWidgetAddressId(context, widgetId);
                    if (WidgetState.refreshingAddressIds.contains(previousAddressId)) {
                        WidgetState.refreshingAddressIds.remove(previousAddressId);
                    }
                    // The widget's address is stored again before updateWidgets redraws, so the
                    // redraw shows the same location.
                    WidgetState.setWidgetAddress(widgetId, previousAddressId);
                    WeatherUtils.updateWidgets(context);
                    // Only the key is passed here; the Address extra is null, whereas
                    // bindWeatherViews does the reverse.
                    this.startRefreshService(context, null, previousAddressId);
                }
            }
        }
        super.onReceive(context, intent);
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        for (int widgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, widgetId);
            } catch (Exception e) {

            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    /**
     * selectAddress is given index 0. With no address, preferences are loaded before
     * createEmptyViews because that method reads timeFormat, and the empty layout is pushed
     * synchronously. Otherwise the filled layout is pushed later by the task.
     */
    public void updateWidget(Context context, AppWidgetManager appWidgetManager, int widgetId) {
        if (weatherRepository == null) {
            this.weatherRepository = new WidgetDataHelper();
        }

        this.preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        Address selectedAddress = this.weatherRepository.selectAddress(context, 0, widgetId);
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget);
        if (selectedAddress == null) {
            this.loadPreferences(context);
            remoteViews = this.createEmptyViews(context, widgetId);
            appWidgetManager.updateAppWidget(widgetId, remoteViews);
        } else {
            // The key built from latitude and longitude becomes the task's addressId. It is used
            // both to fetch weather and as the entry checked in refreshingAddressIds.
            String locationKey = WeatherUtils.buildLocationKey(selectedAddress.getGeometry().getLocation().getLat(),
                    selectedAddress.getGeometry().getLocation().getLng());
            // One load runs per widget: a newer update of the same widget cancels its pending
            // one, while the other widget ids of the same onUpdate keep theirs.
            if (this.loadTask != null && this.loadTask.appWidgetId == widgetId) {
                this.loadTask.cancel(true);
            }

            // The RemoteViews made above is handed to the task and filled only in onPostExecute.
            this.loadTask = new WeatherLoadTask(context, appWidgetManager, widgetId, remoteViews, selectedAddress, locationKey);
            this.loadTask.execute("");
        }
    }

    /**
     * Called on the main thread from onPostExecute and pushes the complete view set for one
     * widget. There are three cases: fresh current conditions, a matching hourly entry, or no
     * weather at all. The last case starts a refresh unless one is already running for the key.
     */
    private void bindWeatherViews(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                                  RemoteViews remoteViews,
                                  Address address, String addressId, WeatherEntity weatherEntity) {
        String dayText = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDate(context);
        // The offset is the raw zone offset plus DST savings while daylight time is in effect. For
        // example, UTC+1 with a one-hour DST gives 3,600,000 + 3,600,000 = 7,200,000 ms.
        int offset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            offset += TimeZone.getDefault().getDSTSavings();
        }
        String timeText = DateFormatter.formatCurrentTime(offset, "HH:mm");
        timeText = this.timeFormat.equals("12h") ? DateFormatter.formatCurrentTime(offset, "hh:mm a") : timeText;
        remoteViews.setTextViewText(R.id.tv_date_time, timeText);
        remoteViews.setTextViewText(R.id.tv_day_widget, dayText);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        remoteViews.setImageViewResource(R.id.iv_default_background_widget, R.drawable
                .partly_cloudy_day_widget_bg);
        boolean refreshStarted;
        if (weatherEntity != null) {
            int newoffset = 0;
            try {
                // The entity stores its offset in hours as text, for example "5.5" × 3,600,000 =
                // 19,800,000 ms. A parse failure is logged and leaves 0.
                newoffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0F * 60.0F * 1000.0F);
            } catch (Exception e) {
                DebugLog.loge(e);
            }

            // Whichever branch the ternary takes, newoffset ends equal to offset, so the hour keys
            // below use the device offset.
            newoffset = newoffset != offset ? offset : newoffset;
            timeText = DateFormatter.formatCurrentTime(newoffset, "HH:mm");
            timeText = this.timeFormat.equals("12h") ? DateFormatter.formatCurrentTime(newoffset, "hh:mm a") : timeText;
            DataHour matchedHour = null;
            // The yyMMddHH pattern makes two times within the same clock hour produce equal keys,
            // while 14:59 and 15:00 produce different ones.
            String currentHourKey = DateFormatter.formatCurrentTime(newoffset, "yyMMddHH");
            // The currently time is in seconds and is multiplied by 1000 to get the milliseconds
            // the formatter takes.
            String currentlyHourKey = DateFormatter.formatTimestamp(weatherEntity.getCurrently().getTime() * 1000L, newoffset,
                    "yyMMddHH");
            boolean hourFound = false;
            if (currentlyHourKey == null || !currentHourKey.equals(currentlyHourKey)) {
                // Current conditions are not from this hour: use the matching hourly entry instead
                ArrayList<DataHour> hourlyData = new ArrayList<>();
                hourlyData = weatherEntity.getHourly().getData();

                // Entries are scanned in list order and the first one whose hour key matches wins;
                // null entries are skipped.
                for (int i = 0; i < hourlyData.size(); ++i) {
                    DataHour data = hourlyData.get(i);
                    if (data != null) {
                        String hourKey = DateFormatter.formatTimestamp(data.getTime() * 1000L, newoffset,
                                "yyMMddHH");
                        if (currentHourKey.equals(hourKey)) {
                            hourFound = true;
                            matchedHour = data;
                            break;
                        }
                    }
                }

                // When no hourly entry matches the current hour, the views keep the date, time and
                // address set above, with the default background and no summary or temperature,
                // and old data is refreshed all the same.
                if (hourFound) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(matchedHour.getSummary
                            (), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(matchedHour.getIcon()));
                    remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils
                            .getWidgetBackground(matchedHour.getIcon()));
                    // In the F branch the raw value is shown as it is. The Celsius path rounds
                    // that value, converts it, then rounds the result again.
                    if (this.temperatureUnit.equals("C")) {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.convertFahrenheitToCelsius
                                (Math.round(matchedHour.getTemperature()))) +
                                "");
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(matchedHour
                                .getTemperature()) +
                                "");
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }

                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // Data older than 30 minutes triggers a refresh
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() >= AlarmManager.INTERVAL_HALF_HOUR) {
                    this.startRefreshService(context, address, null);
                }
            } else {
                // The current conditions belong to this hour and are bound directly; this path
                // makes no staleness check and starts no refresh.
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherEntity
                        .getCurrently()
                        .getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource
                        (weatherEntity.getCurrently().getIcon()));
                remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground
                        (weatherEntity
                                .getCurrently().getIcon()));
                if (this.temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(WeatherUtils.convertFahrenheitToCelsius
                            (Math.round(weatherEntity
                                    .getCurrently().getTemperature()))) + "");
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, Math.round(weatherEntity
                            .getCurrently()
                            .getTemperature()) + "");
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }

                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            }

            // The flag stays false here even if a stale-data refresh was started above, so the
            // spinner then depends only on WidgetState.isWidgetRefreshing.
            refreshStarted = false;
        } else {
            // With no cached weather, a refresh starts only when none is recorded as running for
            // this key. The flag shows the spinner at once, before the service can mark the widget
            // as refreshing.
            if (!WidgetState.refreshingAddressIds.contains(addressId)) {
                this.startRefreshService(context, address, null);
                refreshStarted = true;
            } else {
                refreshStarted = false;
            }

            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }

        PendingIntent actionNext = this.createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        PendingIntent pendingIntentPrevious = this.createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        PendingIntent pendingIntentRefresh = this.createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, actionNext);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, pendingIntentPrevious);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, pendingIntentRefresh);
        // Next and previous are always hidden in this layout, so only refresh and a tap on the
        // body are reachable.
        remoteViews.setViewVisibility(R.id.iv_next_widget, View.GONE);
        remoteViews.setViewVisibility(R.id.iv_previous_widget, View.GONE);
        DebugLog.loge("isWidgetRefreshing: " + WidgetState.isWidgetRefreshing(appWidgetId));
        if (WidgetState.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        }

        // This runs after the isWidgetRefreshing check and overrides it when this bind has just
        // started a refresh.
        if (refreshStarted) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }

        Intent intent = new Intent(context, SettingActivity.class);
        // Using the widget id as the action keeps each widget's activity PendingIntent distinct,
        // since they all share request code 0 and FLAG_UPDATE_CURRENT would otherwise overwrite
        // one another's extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    /**
     * Both settings are stored as strings and parsed with Boolean.parseBoolean. Any value other
     * than "true" in any letter case, including a missing one, selects "24h" and "C".
     */
    public void loadPreferences(Context context) {
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE",
                context))) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }

    }

    /**
     * Builds the layout shown when a widget has no address: the date, the device-local time in the
     * current timeFormat, and a tap that opens SettingActivity with the widget id as an extra.
     * Call loadPreferences first so the time format is current.
     */
    public RemoteViews createEmptyViews(Context context, int appWidgetId) {
        RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, DateFormatter.formatCurrentDate(context, "EEE") + " "
                + DateFormatter.getCurrentDate(context));
        remoteViews.setImageViewResource(R.id.iv_background_widget_empty, R.drawable
                .partly_cloudy_day_widget_bg);
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis
                    (), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis
                    (), "HH:mm"));
        }

        Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    private PendingIntent createActionIntent(Context context, int appWidgetId, String action) {
        // The broadcast targets this provider, so the tap comes back to onReceive, which reads the
        // widget id and action name from these extras.
        Intent intent = new Intent(context, WidgetProvider.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("com.gardadex.weather.forecast.accuWIDGET_ACTION", action);
        // Appending the widget id gives every button of every widget its own action. The
        // PendingIntents then stay separate even though they all use request code 0.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Asks WidgetService to refresh, passing either an Address (from bindWeatherViews) or an
     * address key (from the refresh tap), with the other left null.
     */
    public void startRefreshService(Context context, Address address, String addressId) {
        Intent intent = new Intent(context, WidgetService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetService.startWork(context, intent);
    }

    /**
     * Loads weather for one widget off the main thread and binds it when done. A task cancelled by
     * updateWidget does not reach onPostExecute, so a superseded load never overwrites the newer
     * views.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager appWidgetManager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(Context context, AppWidgetManager appWidgetManager, int appWidgetId,
                               RemoteViews views,
                               Address address, String addressId) {
            this.context = context;
            this.appWidgetManager = appWidgetManager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(String... params) {
            // Preferences are reloaded on every load so that bindWeatherViews formats with the
            // current unit and time settings.
            WidgetProvider.this.loadPreferences(context);
            return WidgetProvider.this.weatherRepository.fetchWeather(context, this.addressId);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            // Runs on the main thread; a null result means no weather was found for the key and
            // leads to the placeholder views and a possible refresh.
            WidgetProvider.this.bindWeatherViews(context, appWidgetManager, appWidgetId, views, address,
                    addressId, weatherEntity);
        }
    }

}
