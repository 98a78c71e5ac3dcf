/*
 * Draws a weather widget and handles its buttons. onUpdate reads the time and unit settings, then
 * updateWidget picks the widget's place through WidgetDataHelper and starts a WeatherLoadTask,
 * which loads the stored weather in the background and hands it to bindWidgetViews to fill the
 * layout and attach click intents. The next, previous and refresh buttons send broadcasts back to
 * this provider, where onReceive moves the place or marks the widget as refreshing and asks
 * WidgetTransService for new data. The service is started when the first widget is added and
 * stopped when the last is removed.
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
import com.gardadex.weather.forecast.accu.service.WidgetTransService;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.TimeZone;

public class WidgetProviderTrans extends AppWidgetProvider {
    private WidgetDataHelper navigator;
    /**
     * Unit and clock format start as "C" and "12h" and are replaced by loadPreferences at the
     * start of each onUpdate.
     */
    private String temperatureUnit;
    private String timeFormat;
    private PreferenceHelper preferences;
    /**
     * Only the most recently started task is held, so only that one can be cancelled by a later
     * update of the same widget.
     */
    private WeatherLoadTask loadTask;

    public WidgetProviderTrans() {
        this.temperatureUnit = "C";
        this.timeFormat = "12h";
        this.preferences = new PreferenceHelper();
        this.loadTask = null;
    }

    @Override
    public void onDisabled(final Context context) {
        try {
            // Runs when the last widget of this provider is removed: clears saved positions and
            // refresh marks, then stops the service if it is running; errors are only logged so
            // the superclass call still happens.
            WidgetState.clearWidgetState(context);
            if (WeatherUtils.isServiceRunning(context, WidgetTransService.class)) {
                context.stopService(new Intent(context, WidgetTransService.class));
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        super.onDisabled(context);
    }

    @Override
    public void onEnabled(final Context context) {
        super.onEnabled(context);
        try {
            // Starts the refresh service when the first widget of this provider is added.
            WidgetTransService.startWork(context, new Intent(context, WidgetTransService.class));
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // The superclass dispatches the standard widget broadcasts such as updates; button taps
        // arrive here as extras and are handled below.
        super.onReceive(context, intent);
        if (intent != null && intent.getExtras() != null) {
            final Bundle extras = intent.getExtras();
            // With no id extra the id stays -1; if the key is present but holds no int, getInt
            // gives 0.
            int appWidgetId = -1;
            String action = "";
            // This extra key is the same one createActionIntent writes into each button's intent.
            if (extras.containsKey("com.gardadex.weather.forecast.accuWIDGET_ACTION")) {
                action = String.valueOf(extras.getString("com.gardadex.weather.forecast.accuWIDGET_ACTION", ""));
            }
            if (extras.containsKey("appWidgetId")) {
                appWidgetId = extras.getInt("appWidgetId", 0);
            }
            if (!action.isEmpty()) {
                DebugLog.loge("[" + appWidgetId + "]: " + action);
                if (this.navigator == null) {
                    this.navigator = new WidgetDataHelper();
                }
                // The three checks are independent, and at most one can match a given action
                // string.
                if (action.equals("WIDGET_NEXT")) {
                    this.navigator.showNextAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_PREVIOUS")) {
                    this.navigator.showPreviousAddress(context, appWidgetId);
                }
                if (action.equals("WIDGET_REFRESH")) {
                    // The key was saved by WidgetDataHelper when the place was chosen; it is empty
                    // if no place has been saved for this widget.
                    final String widgetAddressId = WidgetState.getWidgetAddressId(context, appWidgetId);
                    // Dropping the key from the in-progress list lets bindWidgetViews send a new
                    // request if the place still has no data.
                    if (WidgetState.refreshingAddressIds.contains(widgetAddressId)) {
                        WidgetState.refreshingAddressIds.remove(widgetAddressId);
                    }
                    // Marks the widget as refreshing before the redraw, so the redraw shows the
                    // animation view instead of the refresh button; requestRefresh then passes
                    // only the key, with no place object.
                    WidgetState.setWidgetAddress(appWidgetId, widgetAddressId);
                    WeatherUtils.updateWidgets(context);
                    this.requestRefresh(context, null, widgetAddressId);
                }
            }
        }
    }

    @Override
    public void onUpdate(final Context context, final AppWidgetManager appWidgetManager, final int[] appWidgetIds) {
        loadPreferences(context);
        // Each widget is drawn in its own try block, so an exception for one does not stop the
        // others.
        for (final int appWidgetId : appWidgetIds) {
            try {
                updateWidget(context, appWidgetManager, appWidgetId);
            } catch (Exception ex) {
            }
        }
        super.onUpdate(context, appWidgetManager, appWidgetIds);
    }

    public void updateWidget(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId) {
        if (this.navigator == null) {
            this.navigator = new WidgetDataHelper();
        }
        this.preferences.getBooleanSPR("KEY_CURRENT_LOCATION", context);
        // selectAddress clamps the saved index into range and saves it again, so when places are
        // removed from the app's list the widget moves to the nearest valid index.
        final Address selectedAddress = this.navigator.selectAddress(context, WidgetState.getAddressPosition(context, appWidgetId), appWidgetId);
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_trans);
        // A null place means no saved place has coordinates, and the widget gets the empty layout,
        // whose tap opens settings.
        if (selectedAddress == null) {
            appWidgetManager.updateAppWidget(appWidgetId, this.createEmptyViews(context, appWidgetId));
        } else {
            final String locationKey = WeatherUtils.buildLocationKey(selectedAddress.getGeometry().getLocation().getLat(), selectedAddress.getGeometry().getLocation().getLng());
            // One load task runs per widget: a newer update of the same widget cancels its
            // previous one, while the other widget ids of the same onUpdate keep theirs.
            if (this.loadTask != null && this.loadTask.appWidgetId == appWidgetId) {
                this.loadTask.cancel(true);
            }
            (this.loadTask = new WeatherLoadTask(context, appWidgetManager, appWidgetId, remoteViews, selectedAddress, locationKey)).execute("");
        }
    }

    private void bindWidgetViews(final Context context, final AppWidgetManager appWidgetManager, final int appWidgetId, final RemoteViews remoteViews, final Address address, final String addressId, final WeatherEntity weatherEntity) {
        // Date text is the short weekday name followed by DateFormatter's current date.
        final String dayText = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDate(context);
        // The device's zone offset in milliseconds, with DST added while it is in effect; a zone
        // one hour ahead in summer gives 3,600,000 + 3,600,000 = 7,200,000.
        int rawOffset = TimeZone.getDefault().getRawOffset();
        if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime())) {
            rawOffset += TimeZone.getDefault().getDSTSavings();
        }
        final String time24 = DateFormatter.formatCurrentTime(rawOffset, "HH:mm");
        remoteViews.setTextViewText(R.id.tv_date_time, this.timeFormat.equals("12h") ? DateFormatter.formatCurrentTime(rawOffset, "hh:mm a") : time24);
        remoteViews.setTextViewText(R.id.tv_day_widget, dayText);
        remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
        boolean addressRefreshing = false;
        if (weatherEntity != null) {
            int entityOffset;
            try {
                // The entity stores its offset as hours in a string, so "5.5" becomes 5.5 ×
                // 3,600,000 = 19,800,000 ms; a missing or malformed value is logged and 0 is used.
                entityOffset = (int) (Float.parseFloat(weatherEntity.getOffset()) * 60.0f * 60.0f * 1000.0f);
            } catch (Exception e) {
                DebugLog.loge(e);
                entityOffset = 0;
            }
            final int zoneOffset = (entityOffset == rawOffset) ? entityOffset : rawOffset;
            DateFormatter.formatCurrentTime(zoneOffset, "HH:mm");
            if (this.timeFormat.equals("12h")) {
                DateFormatter.formatCurrentTime(zoneOffset, "hh:mm a");
            }
            // Both keys cut a time down to its hour in the chosen offset, so the "yyMMddHH"
            // strings match exactly when two times fall in the same hour; the entity's times are
            // in seconds, hence the × 1000.
            final String currentHourKey = DateFormatter.formatCurrentTime(zoneOffset, "yyMMddHH");
            final String currentlyHourKey = DateFormatter.formatTimestamp(weatherEntity.getCurrently().getTime() * 1000L, zoneOffset, "yyMMddHH");
            // When the current reading belongs to another hour, the hourly forecast entry for this
            // hour is shown in its place.
            if (currentlyHourKey == null || currentlyHourKey == null || !currentHourKey.equals(currentlyHourKey)) {
                final ArrayList<Object> list = new ArrayList<Object>();
                final ArrayList<DataHour> data = weatherEntity.getHourly().getData();
                int i = 0;
                DataHour hour = null;
                boolean hourFound = false;
                // look for the hourly entry of the current hour
                while (i < data.size()) {
                    hour = data.get(i);
                    if (hour != null) {
                        if (currentHourKey.equals(DateFormatter.formatTimestamp(hour.getTime() * 1000L, zoneOffset, "yyMMddHH"))) {
                            hourFound = true;
                            break;
                        }
                    }
                    ++i;
                }
                // When no hourly entry matches the current hour, the weather views keep whatever
                // the layout holds; old data is refreshed all the same.
                if (hourFound) {
                    remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                    remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(hour.getSummary(), context));
                    remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(hour.getIcon()));

                    if (this.temperatureUnit.equals("C")) {
                        // For Celsius the value is rounded before conversion and the result
                        // rounded again, so a reading of 71.6 is converted as 72.
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(hour.getTemperature()))));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                    } else {
                        remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(hour.getTemperature()));
                        remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                    }
                    remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
                }
                // Only this branch checks age: data updated at least
                // AlarmManager.INTERVAL_HALF_HOUR (1,800,000 ms) ago, for example 40 minutes,
                // triggers a refresh by place.
                final long elapsedMillis = System.currentTimeMillis() - weatherEntity.getUpdatedTime();
                if (elapsedMillis >= AlarmManager.INTERVAL_HALF_HOUR) {
                    this.requestRefresh(context, address, null);
                }
            } else {
                // The current reading is from this hour, so it is shown directly.
                remoteViews.setTextViewText(R.id.tv_address_widget, address.getFormatted_address());
                remoteViews.setTextViewText(R.id.tv_summary_widget, WeatherUtils.getLocalizedSummary(weatherEntity.getCurrently().getSummary(), context));
                remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(weatherEntity.getCurrently().getIcon()));
                if (this.temperatureUnit.equals("C")) {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(WeatherUtils.convertFahrenheitToCelsius(Math.round(weatherEntity.getCurrently().getTemperature()))));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O C");
                } else {
                    remoteViews.setTextViewText(R.id.tv_temperature_widget, "" + Math.round(weatherEntity.getCurrently().getTemperature()));
                    remoteViews.setTextViewText(R.id.tv_temperature_type, "O F");
                }
                remoteViews.setImageViewBitmap(R.id.iv_background_widget, null);
            }
        } else {
            // No stored weather: a refresh is requested unless this place key is already listed as
            // in progress, and placeholders are shown; addressRefreshing then forces the animation
            // view below even though the widget itself is not marked.
            if (!WidgetState.refreshingAddressIds.contains(addressId)) {
                addressRefreshing = true;
                this.requestRefresh(context, address, null);
            }
            remoteViews.setTextViewText(R.id.tv_address_widget, "--");
            remoteViews.setTextViewText(R.id.tv_summary_widget, "--");
            remoteViews.setImageViewResource(R.id.iv_weather_status_widget, WeatherUtils.getWeatherIconResource(""));
            remoteViews.setImageViewResource(R.id.iv_default_background_widget, WeatherUtils.getWidgetBackground(""));
            remoteViews.setTextViewText(R.id.tv_temperature_widget, "");
            remoteViews.setTextViewText(R.id.tv_temperature_type, "");
        }
        // Each button gets its own broadcast, kept apart by the action string createActionIntent
        // builds.
        final PendingIntent nextIntent = this.createActionIntent(context, appWidgetId, "WIDGET_NEXT");
        final PendingIntent previousIntent = this.createActionIntent(context, appWidgetId, "WIDGET_PREVIOUS");
        final PendingIntent refreshIntent = this.createActionIntent(context, appWidgetId, "WIDGET_REFRESH");
        remoteViews.setOnClickPendingIntent(R.id.iv_next_widget, nextIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_previous_widget, previousIntent);
        remoteViews.setOnClickPendingIntent(R.id.iv_refresh_widget, refreshIntent);
        DebugLog.loge("isWidgetRefreshing: " + WidgetState.isWidgetRefreshing(appWidgetId));
        // The animation view replaces the refresh button while the widget's in-memory entry holds
        // a non-empty key.
        if (!WidgetState.isWidgetRefreshing(appWidgetId)) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.VISIBLE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.GONE);
        } else {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        if (addressRefreshing) {
            remoteViews.setViewVisibility(R.id.iv_refresh_widget, View.GONE);
            remoteViews.setViewVisibility(R.id.iv_refresh_widget_animation, View.VISIBLE);
        }
        final Intent intent = new Intent(context, SettingActivity.class);
        // The action carries the widget id so each widget's settings PendingIntent is distinct;
        // with request code 0 and FLAG_UPDATE_CURRENT, intents that compare equal would share one
        // PendingIntent and overwrite its extras.
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("KEY_LOCATION_WIDGET", address.getFormatted_address());
        intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        appWidgetManager.updateAppWidget(appWidgetId, remoteViews);
    }

    public void loadPreferences(final Context context) {

        // Settings are stored as strings; anything but "true" in any case, including a missing
        // value, gives 24h and Celsius.
        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context))) {
            this.timeFormat = "12h";
        } else {
            this.timeFormat = "24h";
        }

        if (Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context))) {
            this.temperatureUnit = "F";
        } else {
            this.temperatureUnit = "C";
        }
    }

    /**
     * Layout for a widget with no place: date and device time only, with a tap opening settings
     * with the widget id as an extra.
     */
    public RemoteViews createEmptyViews(final Context context, final int appWidgetId) {
        final RemoteViews remoteViews = new RemoteViews(context.getPackageName(), R.layout.view_widget_empty);
        final String dayText = DateFormatter.formatCurrentDate(context, "EEE") + " " + DateFormatter.getCurrentDate(context);
        remoteViews.setTextViewText(R.id.tv_day_widget_empty, dayText);
        if (this.timeFormat.equals("12h")) {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "hh:mm a"));
        } else {
            remoteViews.setTextViewText(R.id.tv_time_widget_empty, UtilsLib.getDateTime(System.currentTimeMillis(), "HH:mm"));
        }
        final Intent intent = new Intent(context, SettingActivity.class);
        intent.setAction(String.valueOf(appWidgetId));
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        remoteViews.setOnClickPendingIntent(R.id.ll_widget_empty, PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT));
        return remoteViews;
    }

    private PendingIntent createActionIntent(final Context context, final int appWidgetId, final String action) {
        final Intent intent = new Intent(context, WidgetProviderTrans.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.putExtra("com.gardadex.weather.forecast.accuWIDGET_ACTION", action);
        // Extras are not part of intent equality, so the action joins the button name and widget
        // id, for example "WIDGET_NEXT12"; otherwise every widget's button of one kind would share
        // one PendingIntent and the last extras written would win.
        intent.setAction(action + String.valueOf(appWidgetId));
        return PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Callers here pass one of the two: a place object when drawing finds no or old data, or the
     * saved key from the refresh button; the service gets both extras, one of them null.
     */
    public void requestRefresh(final Context context, final Address address, final String addressId) {
        final Intent intent = new Intent(context, WidgetTransService.class);
        intent.putExtra("WIDGET_REFRESH", "WIDGET_REFRESH");
        intent.putExtra("ADDRESS_ENTITY", address);
        intent.putExtra("ADDRESS_ENTITY_ID", addressId);
        WidgetTransService.startWork(context, intent);
    }

    /**
     * Loads a widget's stored weather off the main thread and draws it on the main thread; a
     * cancelled task does not reach onPostExecute, so it never draws.
     */
    private class WeatherLoadTask extends AsyncTask<String, Void, WeatherEntity> {
        private Context context;
        private AppWidgetManager manager;
        private int appWidgetId;
        private RemoteViews views;
        private Address address;
        private String addressId;

        public WeatherLoadTask(final Context context, final AppWidgetManager manager, final int appWidgetId,
                               final RemoteViews views, final Address address, final String addressId) {
            this.context = context;
            this.manager = manager;
            this.appWidgetId = appWidgetId;
            this.views = views;
            this.address = address;
            this.addressId = addressId;
        }

        @Override
        protected WeatherEntity doInBackground(final String... params) {
            // Relies on navigator having been created by updateWidget before the task was started.
            return WidgetProviderTrans.this.navigator.fetchWeather(this.context, this.addressId);
        }

        @Override
        protected void onPostExecute(final WeatherEntity weatherEntity) {
            bindWidgetViews(this.context, this.manager, this.appWidgetId, this.views, this.address, this.addressId, weatherEntity);
        }
    }
}
