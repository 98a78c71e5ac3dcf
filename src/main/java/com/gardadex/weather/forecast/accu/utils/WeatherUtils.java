package com.gardadex.weather.forecast.accu.utils;

import android.app.Activity;
import android.app.ActivityManager;
import android.appwidget.AppWidgetManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.news.TodayNewsHelper;
import com.gardadex.weather.forecast.accu.service.NotificationService;
import com.gardadex.weather.forecast.accu.widgets.NewWidgetProviderTrans;
import com.gardadex.weather.forecast.accu.widgets.WidgetProvider;
import com.gardadex.weather.forecast.accu.widgets.WidgetProviderTrans;
import com.google.gson.Gson;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.List;
import java.util.Locale;

/**
 * Static helpers shared by the screens, services and widgets: unit conversions, icon and
 * background lookup, permission and state checks, weather parsing and the widget refresh.
 *
 * Weather data arrives in Fahrenheit, miles per hour, inches per hour and hPa (see design.md
 * "Data"); the conversions here turn those into the units the user picked.
 */
public class WeatherUtils {

    /** Request code of the draw-over-apps permission screen; MainActivity and SettingActivity handle it. */
    public static final int REQUEST_CODE_DRAW_OVERLAYS = 1102;

    /** Preference key of the "a fragment is open over the pager" flag. */
    private static final String KEY_FRAGMENT_OPEN = "KEY_FRAGMENT_OPEN";

    /** Preference key of the full-address flag (false: the short address is shown). */
    private static final String KEY_FULL_ADDRESS = "KEY_FULL_ADDRESS";

    /** The widget providers that updateWidgets makes redraw. */
    private static final Class<?>[] WIDGET_PROVIDERS = {
            WidgetProvider.class, WidgetProviderTrans.class, NewWidgetProviderTrans.class
    };

    /** The 16 compass points, clockwise from north, as string resources. */
    private static final int[] COMPASS_POINTS = {
            R.string.wind_dir_n, R.string.wind_dir_nne, R.string.wind_dir_ne, R.string.wind_dir_ene,
            R.string.wind_dir_e, R.string.wind_dir_ese, R.string.wind_dir_se, R.string.wind_dir_sse,
            R.string.wind_dir_s, R.string.wind_dir_ssw, R.string.wind_dir_sw, R.string.wind_dir_wsw,
            R.string.wind_dir_w, R.string.wind_dir_wnw, R.string.wind_dir_nw, R.string.wind_dir_nnw
    };

    /** Arrows for the direction the wind blows to, for a bearing (where it comes from) of N, NE, ... NW. */
    private static final String[] WIND_ARROWS = {"\u2193", "\u2199", "\u2190", "\u2196", "\u2191", "\u2197", "\u2192", "\u2198"};

    /** The loading message shown by showToastMessage; dismissProgress takes it away. */
    private static Toast loadingToast;

    private WeatherUtils() {
    }

    // ------------------------------------------------------------------------------------------
    // Network, location and permissions
    // ------------------------------------------------------------------------------------------

    /**
     * Whether an active network connection exists (ConnectivityManager).
     */
    public static boolean isNetworkAvailable(Context context) {
        return UtilsLib.isNetworkConnect(context);
    }

    /**
     * Whether the device may give a location: the GPS or the network provider is on.
     */
    public static boolean isLocationEnabled(Context context) {
        if (context == null) return false;
        try {
            LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
            if (manager == null) return false;
            // Either provider is enough.
            return manager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || manager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        } catch (Exception e) {
            // Any failure counts as location off.
            DebugLog.loge(e);
            return false;
        }
    }

    /**
     * Whether the app may draw over other apps (needed by the lock screen). Always true before
     * Android 6, where the permission is granted at install.
     */
    public static boolean canDrawOverlays(Context context) {
        // Settings.canDrawOverlays exists only from Android 6, so it must not be called before.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return true;
        return context != null && Settings.canDrawOverlays(context);
    }

    /**
     * Opens the system screen that grants this app the draw-over-apps permission. The result comes
     * back to the activity's onActivityResult with request code 1102.
     */
    public static void requestDrawOverlays(Activity activity) {
        // Before Android 6 there is no such screen, and the permission is already held.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The package: data opens the screen for this app rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            activity.startActivityForResult(intent, REQUEST_CODE_DRAW_OVERLAYS);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }

    /**
     * Turns on what the draw-over-apps permission enables: the today-news feature.
     */
    public static void enableOverlayFeatures(Context context) {
        TodayNewsHelper.setEnabled(context, true);
    }

    // ------------------------------------------------------------------------------------------
    // App state
    // ------------------------------------------------------------------------------------------

    /**
     * Records whether a fragment is open over the pager.
     */
    public static void setFragmentOpen(Context context, boolean open) {
        new PreferenceHelper().saveBooleanSPR(KEY_FRAGMENT_OPEN, open, context);
    }

    /**
     * Called after the list of places changed: the widgets redraw, and the ongoing notification
     * (when on) is refreshed.
     */
    public static void refreshAddressData(Context context) {
        updateWidgets(context);
        refreshOngoingNotification(context);
    }

    /**
     * First-run defaults, stored before the first settings are saved: the current location is on.
     */
    public static void onFirstLaunch(Context context) {
        new PreferenceHelper().saveBooleanSPR("KEY_CURRENT_LOCATION", true, context);
    }

    /**
     * Called after LocationService stored a new current address: the widgets redraw, and the
     * ongoing notification (when on) is refreshed. May run on a worker thread.
     */
    public static void onLocationUpdated(Context context) {
        updateWidgets(context);
        refreshOngoingNotification(context);
    }

    /**
     * Whether addresses are shown in full rather than in their short form (default false).
     */
    public static boolean isFullAddressEnabled(Context context) {
        return new PreferenceHelper().getBooleanSPR(KEY_FULL_ADDRESS, context, false);
    }

    /**
     * Whether temperatures are shown in Fahrenheit, as the settings screen stored it.
     */
    public static boolean isFahrenheit(Context context) {
        // Stored as text: parseBoolean is true only for "true" in any case. A missing or other
        // value gives false, i.e. Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
    }

    /**
     * Fills the image view with a plain colour (the background while auto-background is off).
     */
    public static void setBackgroundColor(Context context, int colorRes, ImageView imageView) {
        if (context == null || imageView == null) return;
        // colorRes is a colour resource id, not a colour value.
        imageView.setImageDrawable(new ColorDrawable(ContextCompat.getColor(context, colorRes)));
    }

    /**
     * Prepares the WebView state the radar page needs before it loads: the radar page keeps its
     * map state in cookies, so cookies are accepted.
     */
    public static void prepareRadar(Context context) {
        try {
            // The CookieManager is shared by the whole process, so this applies to every WebView
            // in the app.
            CookieManager.getInstance().setAcceptCookie(true);
        } catch (Exception e) {
            // No WebView provider on this device: the radar page cannot load anyway.
            DebugLog.loge(e);
        }
    }

    /**
     * Shows a short message; it stays until its time runs out or dismissProgress is called.
     */
    public static void showToastMessage(final Context context, final String message) {
        if (context == null) return;
        // Toasts need a thread with a Looper. Running on the main thread also keeps every read and
        // write of loadingToast on one thread.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                // Cancelling the previous toast stops messages from queueing one after another.
                if (loadingToast != null) {
                    loadingToast.cancel();
                }
                // The application context, so the toast does not hold an activity.
                loadingToast = Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT);
                loadingToast.show();
            }
        });
    }

    /**
     * Takes away the loading message shown by showToastMessage, if any.
     */
    public static void dismissProgress() {
        // Posted like showToastMessage, so a dismiss from a worker thread runs after a show
        // already posted.
        runOnMainThread(new Runnable() {
            @Override
            public void run() {
                if (loadingToast != null) {
                    loadingToast.cancel();
                    loadingToast = null;
                }
            }
        });
    }

    /**
     * Whether a service of this app with the given class is running.
     */
    @SuppressWarnings("deprecation")
    public static boolean isServiceRunning(Context context, Class<?> serviceClass) {
        if (context == null || serviceClass == null) return false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) return false;
        // Since Android 8 this lists only the caller's own services, which is all this check looks
        // for.
        List<ActivityManager.RunningServiceInfo> services = manager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) return false;
        for (ActivityManager.RunningServiceInfo info : services) {
            // Matched by class name alone; the package is not compared.
            if (info.service != null && serviceClass.getName().equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Lock screen
    // ------------------------------------------------------------------------------------------

    /**
     * Whether the lock screen may show: the user turned it on and the draw-over-apps permission is
     * granted.
     */
    public static boolean canShowLockScreen(Context context) {
        // Both are needed: the permission can be revoked in system settings while the setting
        // stays on.
        return new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", context) && canDrawOverlays(context);
    }

    /**
     * The screen came on (or another event arrived) without the lock screen showing: the widgets
     * redraw so that their clock and weather are current.
     */
    public static void handleScreenEvent(Context context) {
        updateWidgets(context);
    }

    // ------------------------------------------------------------------------------------------
    // Parsing, keys and addresses
    // ------------------------------------------------------------------------------------------

    /**
     * Parses a weather response body. Returns null for a null, empty or malformed body.
     */
    public static WeatherEntity parseWeatherEntity(String json) {
        // Whitespace-only counts as empty.
        if (json == null || json.trim().isEmpty()) return null;
        try {
            // Malformed JSON throws, and the catch turns that into null.
            return new Gson().fromJson(json, WeatherEntity.class);
        } catch (Exception e) {
            DebugLog.loge(e);
            return null;
        }
    }

    /**
     * The cache key of a place: the raw double text of its coordinates, e.g. "21.03,105.85".
     */
    public static String buildLocationKey(double lat, double lng) {
        // Double.toString text, independent of locale: 21.0 is written "21.0", and values below
        // 0.001 in magnitude look like "1.0E-4". Keys match only when built from the same doubles.
        return lat + "," + lng;
    }

    /**
     * Finds the shown place with the given id: the place whose location key (buildLocationKey) is
     * the id, else the place whose formatted address is the id. Null when none matches.
     */
    public static Address getAddressById(Context context, String addressId) {
        if (context == null || addressId == null || addressId.isEmpty()) return null;
        List<Address> addresses = ApplicationModules.getAddressList(context);
        if (addresses == null) return null;
        for (Address address : addresses) {
            if (address == null) continue;
            // A failure on one address skips that address, not the search.
            try {
                if (address.getGeometry() != null && address.getGeometry().getLocation() != null
                        && addressId.equals(buildLocationKey(address.getGeometry().getLocation().getLat(),
                        address.getGeometry().getLocation().getLng()))) {
                    return address;
                }
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // This second pass runs only when no key matched, so a coordinate match wins over an
        // earlier place whose formatted address equals the id.
        for (Address address : addresses) {
            if (address != null && addressId.equals(address.getFormatted_address())) {
                return address;
            }
        }
        return null;
    }

    // ------------------------------------------------------------------------------------------
    // Widgets
    // ------------------------------------------------------------------------------------------

    /**
     * Makes every placed widget of the three providers redraw: each provider gets
     * ACTION_APPWIDGET_UPDATE with its placed ids. May be called from any thread.
     */
    public static void updateWidgets(Context context) {
        if (context == null) return;
        // Falls back to the given context when getApplicationContext() returns null.
        Context appContext = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        AppWidgetManager manager;
        try {
            manager = AppWidgetManager.getInstance(appContext);
        } catch (Exception e) {
            DebugLog.loge(e);
            return;
        }
        if (manager == null) return;
        for (Class<?> provider : WIDGET_PROVIDERS) {
            try {
                int[] ids = manager.getAppWidgetIds(new ComponentName(appContext, provider));
                // A provider with no placed widget gets no broadcast.
                if (ids == null || ids.length == 0) continue;
                Intent intent = new Intent(AppWidgetManager.ACTION_APPWIDGET_UPDATE);
                intent.setClass(appContext, provider);
                // The data names the provider. The intent is explicit, but a host that also matches
                // broadcasts by intent filter (Robolectric does) would hand these ids to all three
                // providers, which share the APPWIDGET_UPDATE filter; their filters take no data.
                intent.setData(Uri.fromParts("widget", provider.getName(), null));
                // AppWidgetProvider calls onUpdate only when this extra holds ids.
                intent.putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids);
                appContext.sendBroadcast(intent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Conversions and formatting
    // ------------------------------------------------------------------------------------------

    /**
     * Fahrenheit to Celsius, e.g. 68 gives 20.
     */
    public static double convertFahrenheitToCelsius(double fahrenheit) {
        // e.g. 32 gives 0, and -40 gives -40.
        return (fahrenheit - 32.0) * 5.0 / 9.0;
    }

    /**
     * Miles per hour to kilometres per hour.
     */
    public static double toKmh(double mph) {
        // 1 mile is exactly 1.609344 km; e.g. 10 mph gives 16.09344 km/h.
        return mph * 1.609344;
    }

    /**
     * Miles per hour to metres per second.
     */
    public static double toMetersPerSecond(double mph) {
        // 1609.344 m / 3600 s = 0.44704 m/s per mph; e.g. 10 mph gives 4.4704 m/s.
        return mph * 0.44704;
    }

    /**
     * Inches (per hour) to millimetres (per hour).
     */
    public static double toMm(double inch) {
        // 25.4 mm per inch exactly; e.g. 0.1 in/h gives 2.54 mm/h.
        return inch * 25.4;
    }

    /**
     * Pressure text in hPa (the data's own unit), rounded to a whole number.
     */
    public static String toHpa(double hpa) {
        // Math.round rounds halves up: 1012.5 gives "1013", 1012.4 gives "1012".
        return String.valueOf(Math.round(hpa));
    }

    /**
     * Pressure text in millimetres of mercury, rounded to a whole number, e.g. 1013.25 hPa gives
     * "760".
     */
    public static String toMmHg(double hpa) {
        // e.g. 1000 hPa gives 750.06, shown as "750".
        return String.valueOf(Math.round(hpa * 0.750061683));
    }

    /**
     * Pressure text in standard atmospheres, with up to three decimals, e.g. 1013.25 hPa gives "1".
     */
    public static String toAtm(double hpa) {
        // e.g. 1000 hPa gives 0.98692..., shown as "0.987". The separator follows the default
        // locale, so it may be "0,987".
        return new DecimalFormat("0.###").format(hpa / 1013.25);
    }

    /**
     * Pressure text in millibars (1 mbar = 1 hPa), rounded to a whole number.
     */
    public static String toMbar(double hpa) {
        return String.valueOf(Math.round(hpa));
    }

    /**
     * The compass point (16 of them) a wind bearing in degrees points to, e.g. 0 gives "N" and 100
     * gives "E".
     */
    public static CharSequence windBearingText(double bearing, Context context) {
        // 16 sectors of 22.5 degrees: 11.24 is still N, 11.25 is NNE, and 350 wraps back to N.
        int index = compassIndex(bearing, COMPASS_POINTS.length);
        // Without a context no resource can be read, so the text is empty.
        if (context == null) return "";
        return context.getString(COMPASS_POINTS[index]);
    }

    /**
     * An arrow showing where the wind blows to, for a bearing in degrees (where it comes from):
     * a north wind (0) gives a down arrow.
     */
    public static String getWindBearingIcon(double bearing, Context context) {
        // 8 sectors of 45 degrees; e.g. 90 (an east wind) picks index 2. The context is not read.
        return WIND_ARROWS[compassIndex(bearing, WIND_ARROWS.length)];
    }

    // ------------------------------------------------------------------------------------------
    // Icons, backgrounds and text
    // ------------------------------------------------------------------------------------------

    /**
     * The weather icon drawable for an icon word (clear-day, rain, ...); the default icon for an
     * unknown, empty or null word.
     */
    public static int getWeatherIconResource(String icon) {
        // normalizeIcon never returns null, so this switch on a String cannot throw
        // NullPointerException.
        switch (normalizeIcon(icon)) {
            case "clear-day":
                return R.drawable.ic_weather_clear_day;
            case "clear-night":
                return R.drawable.ic_weather_clear_night;
            case "rain":
                return R.drawable.ic_weather_rain;
            case "snow":
                return R.drawable.ic_weather_snow;
            case "sleet":
                return R.drawable.ic_weather_sleet;
            case "wind":
                return R.drawable.ic_weather_wind;
            case "fog":
                return R.drawable.ic_weather_fog;
            case "cloudy":
                return R.drawable.ic_weather_cloudy;
            case "partly-cloudy-day":
                return R.drawable.ic_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.ic_weather_partly_cloudy_night;
            default:
                return R.drawable.ic_weather_default;
        }
    }

    /**
     * The app background drawable for an icon word; the default background (bg1) for an unknown,
     * empty or null word.
     */
    public static int backgroundForIcon(String icon) {
        switch (normalizeIcon(icon)) {
            case "clear-day":
                return R.drawable.bg_weather_clear_day;
            case "clear-night":
                return R.drawable.bg_weather_clear_night;
            case "rain":
                return R.drawable.bg_weather_rain;
            case "snow":
                return R.drawable.bg_weather_snow;
            case "sleet":
                return R.drawable.bg_weather_sleet;
            case "wind":
                return R.drawable.bg_weather_wind;
            case "fog":
                return R.drawable.bg_weather_fog;
            case "cloudy":
                return R.drawable.bg_weather_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_weather_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_weather_partly_cloudy_night;
            default:
                return R.drawable.bg1;
        }
    }

    /**
     * The widget background drawable for an icon word; the default widget background for an
     * unknown, empty or null word.
     */
    public static int getWidgetBackground(String icon) {
        switch (normalizeIcon(icon)) {
            case "clear-day":
                return R.drawable.bg_widget_clear_day;
            case "clear-night":
                return R.drawable.bg_widget_clear_night;
            case "rain":
                return R.drawable.bg_widget_rain;
            case "snow":
                return R.drawable.bg_widget_snow;
            case "sleet":
                return R.drawable.bg_widget_sleet;
            case "wind":
                return R.drawable.bg_widget_wind;
            case "fog":
                return R.drawable.bg_widget_fog;
            case "cloudy":
                return R.drawable.bg_widget_cloudy;
            case "partly-cloudy-day":
                return R.drawable.bg_widget_partly_cloudy_day;
            case "partly-cloudy-night":
                return R.drawable.bg_widget_partly_cloudy_night;
            default:
                return R.drawable.bg_widget_default;
        }
    }

    /**
     * The summary text to display. The server's summaries are already readable text, so they are
     * shown as they come; a missing summary gives "".
     */
    public static String getLocalizedSummary(String summary, Context context) {
        // Only trimmed; the context is not read.
        return summary == null ? "" : summary.trim();
    }

    // ------------------------------------------------------------------------------------------
    // Internal helpers
    // ------------------------------------------------------------------------------------------

    /**
     * Lower-cases an icon word and maps the few other words of the same icon set onto the ten
     * the app draws ("hail" is sleet, "thunderstorm" is rain, "tornado" is wind).
     */
    private static String normalizeIcon(String icon) {
        if (icon == null) return "";
        // Locale.US keeps lower-casing independent of the device: in a Turkish locale "WIND" would
        // not become "wind". Underscores become hyphens, so "CLEAR_DAY" gives "clear-day".
        String word = icon.trim().toLowerCase(Locale.US).replace('_', '-');
        switch (word) {
            case "hail":
                return "sleet";
            case "thunderstorm":
                return "rain";
            case "tornado":
                return "wind";
            default:
                return word;
        }
    }

    /**
     * The sector (of count equal sectors, the first centred on north) a bearing in degrees falls
     * in; bearings outside 0..360 are wrapped.
     */
    private static int compassIndex(double bearing, int count) {
        // NaN and infinite bearings give the first sector, north.
        if (Double.isNaN(bearing) || Double.isInfinite(bearing)) return 0;
        // Java's % keeps the dividend's sign, so -90 % 360 is -90. Adding 360 and taking % again
        // gives 270.
        double wrapped = ((bearing % 360.0) + 360.0) % 360.0;
        double sector = 360.0 / count;
        // Adding half a sector centres sector 0 on north. The final % folds the top half-sector
        // back to 0; e.g. 359 with 16 sectors: (359 + 11.25) / 22.5 = 16.46, floor 16, % 16 gives
        // 0.
        return (int) Math.floor((wrapped + sector / 2.0) / sector) % count;
    }

    /**
     * Refreshes the ongoing weather notification, when the user turned it on, by starting its
     * service again.
     */
    private static void refreshOngoingNotification(Context context) {
        if (context == null) return;
        try {
            if (new PreferenceHelper().getBooleanSPR("KEY_NOTIFICATION_ONGOING", context)) {
                // Starting a service that is already running only delivers another onStartCommand,
                // which refreshes it.
                context.startService(new Intent(context, NotificationService.class));
            }
        } catch (Exception e) {
            // Starting a service from the background is refused on Android 8+; the notification's
            // 30-minute alarm refreshes it later.
            DebugLog.loge(e);
        }
    }

    /**
     * Runs the task now when on the main thread, else posts it to the main thread.
     */
    private static void runOnMainThread(Runnable task) {
        // A thread without a looper gets null here, which is not the main looper, so its task is
        // posted.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            task.run();
        } else {
            // Posted tasks run later, in the order they were posted.
            new Handler(Looper.getMainLooper()).post(task);
        }
    }
}
