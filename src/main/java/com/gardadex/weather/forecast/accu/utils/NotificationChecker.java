package com.gardadex.weather.forecast.accu.utils;

import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

/**
 * Tells whether the user lets this app post notifications.
 */
public class NotificationChecker {

    private final Context context;

    public NotificationChecker(Context context) {
        // The application context is kept, so an activity passed in is not held after it ends. The
        // given context is used only when that is null.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
    }

    /**
     * Whether notifications are enabled for the app.
     */
    public boolean isEnabled() {
        return NotificationManagerCompat.from(context).areNotificationsEnabled();
    }
}
