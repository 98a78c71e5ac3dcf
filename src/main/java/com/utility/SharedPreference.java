/*
 * Wraps one private SharedPreferences file in static typed getters and setters. Each call looks
 * the file up through the given context, so a null context fails. Setters write with apply(),
 * which updates the in-memory values at once and saves to disk in the background.
 */
package com.utility;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Typed access to the library's own preferences file.
 */
public class SharedPreference {

    /** The one SharedPreferences file these values live in. */
    public static final String PREF_FILE = "com.utility.shared_preference";

    private SharedPreference() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREF_FILE, Context.MODE_PRIVATE);
    }

    public static int getInt(Context context, String key, int defValue) {
        return prefs(context).getInt(key, defValue);
    }

    public static void setInt(Context context, String key, int value) {
        // A getInt right after this call already sees the new value, even before the disk write
        // ends.
        prefs(context).edit().putInt(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defValue) {
        return prefs(context).getBoolean(key, defValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static String getString(Context context, String key, String defValue) {
        return prefs(context).getString(key, defValue);
    }
}
