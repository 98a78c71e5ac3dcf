package com.gardadex.weather.forecast.accu.news;

import android.content.Context;

import com.gardadex.weather.forecast.accu.database.PreferenceHelper;

/**
 * The stored on/off switch of the "today's weather news" feature (it draws over other apps, so it
 * needs the overlay permission). On until the user turns it off.
 */
public class TodayNewsHelper {

    /**
     * Stored key. Renaming it loses every saved choice and switches the feature back on.
     */
    private static final String KEY_TODAY_NEWS_ENABLED = "KEY_TODAY_NEWS_ENABLED";

    public static boolean isEnabled(Context context) {
        // Defaults to true when nothing is stored, so the feature is on until the user turns it
        // off.
        return new PreferenceHelper().getBooleanSPR(KEY_TODAY_NEWS_ENABLED, context, true);
    }

    public static void setEnabled(Context context, boolean enabled) {
        new PreferenceHelper().saveBooleanSPR(KEY_TODAY_NEWS_ENABLED, enabled, context);
    }
}
