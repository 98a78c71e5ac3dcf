package com.gardadex.weather.forecast.accu.database;

import android.content.Context;
import android.content.SharedPreferences;

import com.gardadex.weather.forecast.accu.utils.radar.RadarUrlHelper;
import com.google.gson.Gson;

import java.lang.reflect.Type;

/**
 * Key/value access to the app's one preferences file, "weather_prefs". Values are stored the way
 * callers hand them over: booleans, strings ("true"/"false" for some flags), ints, and objects as
 * Gson JSON. A key read with another type than it was written with reads as the default.
 */
public class PreferenceHelper {

    /**
     * Every accessor goes through prefs(), so all keys, the weather cache included, share this one
     * file.
     */
    static final String PREFS_NAME = "weather_prefs";

    /**
     * A single Gson for writing and reading. Gson instances are thread-safe.
     */
    static final Gson GSON = new Gson();

    private static final String KEY_WEATHER_DATA_CUR_ALL_CHANGE = "KEY_WEATHER_DATA_CUR_ALL_CHANGE";
    private static final String KEY_TIME_SHOW_ADS_OPA = "KEY_TIME_SHOW_ADS_OPA";
    private static final String KEY_TIME_SHOW_ADS_GIFT = "KEY_TIME_SHOW_ADS_GIFT";
    private static final String KEY_RADAR_TYPE = "KEY_RADAR_TYPE";
    private static final String KEY_RADAR_HOME_SCREEN_TYPE = "KEY_RADAR_HOME_SCREEN_TYPE";
    private static final String KEY_WIDGET_ID_UPDATE_DATE = "KEY_WIDGET_ID_UPDATE_DATE";

    /**
     * Open-app interstitials are at least 10 minutes apart.
     */
    private static final long OPA_INTERVAL = 10 * 60 * 1000L;

    /**
     * Gift interstitials are at least 2 minutes apart.
     */
    private static final long GIFT_INTERVAL = 2 * 60 * 1000L;

    public PreferenceHelper() {
    }

    static SharedPreferences prefs(Context context) {
        // The application context, so no activity is held by the preferences.
        return context.getApplicationContext().getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /**
     * False when the key is unset.
     */
    public boolean getBooleanSPR(String key, Context context) {
        return getBooleanSPR(key, context, false);
    }

    public boolean getBooleanSPR(String key, Context context, boolean defaultValue) {
        try {
            // A key stored with another type throws ClassCastException, which is read as the
            // default.
            return prefs(context).getBoolean(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public void saveBooleanSPR(String key, boolean value, Context context) {
        // apply updates memory at once and writes to disk in the background.
        prefs(context).edit().putBoolean(key, value).apply();
    }

    /**
     * Null when the key is unset.
     */
    public static String getStringKey(String key, Context context) {
        try {
            return prefs(context).getString(key, null);
        } catch (ClassCastException e) {
            return null;
        }
    }

    public static void saveStringSPR(String key, String value, Context context) {
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getIntSPR(String key, Context context, int defaultValue) {
        try {
            return prefs(context).getInt(key, defaultValue);
        } catch (ClassCastException e) {
            return defaultValue;
        }
    }

    public static void saveIntSPR(String key, int value, Context context) {
        prefs(context).edit().putInt(key, value).apply();
    }

    /**
     * Stores the object as Gson JSON; a null object removes the key.
     */
    public static void saveObjectSPR(Object object, String key, Context context) {
        // Saving null removes the key, so a later getObjectSPR returns null.
        if (object == null) {
            prefs(context).edit().remove(key).apply();
            return;
        }
        prefs(context).edit().putString(key, GSON.toJson(object)).apply();
    }

    /**
     * Reads an object stored by saveObjectSPR as the given type; null when the key is unset or its
     * JSON does not fit the type.
     */
    public static Object getObjectSPR(String key, Type type, Context context) {
        String json = getStringKey(key, context);
        // An empty string reads as no object.
        if (json == null || json.isEmpty()) {
            return null;
        }
        try {
            // Malformed JSON or JSON of another shape throws a RuntimeException, which reads as
            // null.
            return GSON.fromJson(json, type);
        } catch (RuntimeException e) {
            return null;
        }
    }

    /**
     * Marks (true) that the current location changed, so its weather is to be fetched again.
     */
    public static void saveKeyWeatherDataCurAllChange(Context context, boolean needUpdate) {
        prefs(context).edit().putBoolean(KEY_WEATHER_DATA_CUR_ALL_CHANGE, needUpdate).apply();
    }

    /**
     * True when no open-app interstitial was shown in the last 10 minutes.
     */
    public static boolean canShowAdsOPA(Context context) {
        // With no time stored, last is 0 and the elapsed time is huge, so the first show is
        // allowed.
        return elapsedSince(context, KEY_TIME_SHOW_ADS_OPA) >= OPA_INTERVAL;
    }

    public static void saveTimeShowAdsOPA(Context context, long timeMillis) {
        prefs(context).edit().putLong(KEY_TIME_SHOW_ADS_OPA, timeMillis).apply();
    }

    /**
     * True when no gift interstitial was shown in the last 2 minutes.
     */
    public static boolean canShowAdsGift(Context context) {
        return elapsedSince(context, KEY_TIME_SHOW_ADS_GIFT) >= GIFT_INTERVAL;
    }

    public static void saveTimeShowAdsGift(Context context, long timeMillis) {
        prefs(context).edit().putLong(KEY_TIME_SHOW_ADS_GIFT, timeMillis).apply();
    }

    /**
     * Milliseconds since the time stored under the key; a time in the future (clock changed)
     * counts as long ago.
     */
    private static long elapsedSince(Context context, String key) {
        long last;
        try {
            last = prefs(context).getLong(key, 0L);
        } catch (ClassCastException e) {
            last = 0L;
        }
        long elapsed = System.currentTimeMillis() - last;
        // A stored time after now, e.g. the clock set back an hour after a show, would give a
        // negative value. It counts as long ago so that ads are not held back until the clock
        // catches up.
        return elapsed < 0 ? Long.MAX_VALUE : elapsed;
    }

    /**
     * Radar layer of the radar screen; RadarUrlHelper.DEFAULT_TYPE until one is stored.
     */
    public static String getRadarType(Context context) {
        return getStringOrDefault(context, KEY_RADAR_TYPE, RadarUrlHelper.DEFAULT_TYPE);
    }

    /**
     * Radar layer of the home screen's radar frame; RadarUrlHelper.DEFAULT_TYPE until one is
     * stored. Never null.
     */
    public static String getRadarHomeScreenType(Context context) {
        return getStringOrDefault(context, KEY_RADAR_HOME_SCREEN_TYPE, RadarUrlHelper.DEFAULT_TYPE);
    }

    /**
     * The widgets' JSON (widget id to address id and position); "" until stored. Never null.
     */
    public static String getWidgetIDUpdateDate(Context context) {
        return getStringOrDefault(context, KEY_WIDGET_ID_UPDATE_DATE, "");
    }

    public static void saveWidgetIDUpdateDate(Context context, String json) {
        saveStringSPR(KEY_WIDGET_ID_UPDATE_DATE, json, context);
    }

    private static String getStringOrDefault(Context context, String key, String defaultValue) {
        String value = getStringKey(key, context);
        // An unset key, or one of another type, gives the default, so the getters built on this
        // never return null.
        return value == null ? defaultValue : value;
    }
}
