package com.utility;

import android.util.Log;

/**
 * Log helpers writing under one tag.
 */
public class DebugLog {

    /** The tag every message is logged under. */
    public static final String TAG = "WeatherApp";

    private DebugLog() {
    }

    /**
     * Logs a message at error level.
     */
    public static void loge(String message) {
        // String.valueOf turns a null message into the text "null", because android.util.Log
        // rejects a null message.
        Log.e(TAG, String.valueOf(message));
    }

    /**
     * Logs a throwable with its stack trace at error level.
     */
    public static void loge(Throwable throwable) {
        // A null throwable logs the text "null" with no trace, and a throwable without a message
        // logs "null" as its text.
        Log.e(TAG, throwable == null ? "null" : String.valueOf(throwable.getMessage()), throwable);
    }

    /**
     * Logs a message at debug level.
     */
    public static void logd(String message) {
        Log.d(TAG, String.valueOf(message));
    }
}
