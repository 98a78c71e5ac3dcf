/*
 * Keeps the rating prompt's counter and flags in one private SharedPreferences file, which
 * RateLauncher and RateDialogAct read and write.
 */
package com.lib.rate;

import android.content.Context;
import android.content.SharedPreferences;

public class RatePrefs {
    private static String prefsName = "pref_rate_mrh";

    /**
     * Every accessor goes through here, so all keys share one file.
     */
    public static SharedPreferences getPrefs(Context context) {
        return context.getSharedPreferences(prefsName, Context.MODE_PRIVATE);
    }

    /**
     * Defaults to 0 before the first write. RateLauncher treats it as the number of launches
     * counted since the last reset.
     */
    public static int getOpenCount(Context context) {
        return getPrefs(context).getInt("pref_rate_open", 0);
    }

    public static void setOpenCount(Context context, int open) {
        // commit writes synchronously. Its boolean result is ignored here and in every other
        // setter.
        getPrefs(context).edit().putInt("pref_rate_open", open).commit();
    }

    public static boolean isFirstLaunch(Context context) {
        // Defaults to true, so the launch threshold applies until the first prompt clears it.
        return getPrefs(context).getBoolean("pref_rate_first", true);
    }

    public static void setFirstLaunch(Context context, boolean first) {
        getPrefs(context).edit().putBoolean("pref_rate_first", first).commit();
    }

    public static boolean isRateLater(Context context) {
        return getPrefs(context).getBoolean("pref_rate_late", false);
    }

    public static void setRateLater(Context context, boolean later) {
        getPrefs(context).edit().putBoolean("pref_rate_late", later).commit();
    }

    public static boolean isRated(Context context) {
        return getPrefs(context).getBoolean("pref_rate_star", false);
    }

    public static void setRated(Context context, boolean rated) {
        getPrefs(context).edit().putBoolean("pref_rate_star", rated).commit();
    }

    public static void setClosed(Context context, boolean close) {
        getPrefs(context).edit().putBoolean("pref_rate_close", close).commit();
    }
}
