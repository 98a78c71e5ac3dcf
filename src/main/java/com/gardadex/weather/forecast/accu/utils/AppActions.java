package com.gardadex.weather.forecast.accu.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Store and share actions: the pro version's page, rating the app, sharing its link.
 */
public class AppActions {

    /**
     * Only a store app handles market: links.
     */
    private static final String MARKET_URL = "market://details?id=";
    private static final String WEB_URL = "https://play.google.com/store/apps/details?id=";

    /**
     * Opens the store page of the pro version, whose package is this app's package + ".pro".
     */
    public static void openProVersion(Context context) {
        // e.g. a package "a.b" opens the page of "a.b.pro".
        openStorePage(context, context.getPackageName() + ".pro");
    }

    /**
     * Opens this app's store page, where the user can rate it.
     */
    public static void rateApp(Context context) {
        openStorePage(context, context.getPackageName());
    }

    /**
     * Opens the system share sheet with a text holding this app's store link.
     */
    public static void shareApp(Activity activity) {
        if (activity == null) {
            return;
        }
        Intent send = new Intent(Intent.ACTION_SEND);
        send.setType("text/plain");
        // The app's own label becomes the subject line.
        send.putExtra(Intent.EXTRA_SUBJECT, activity.getApplicationInfo().loadLabel(activity.getPackageManager()).toString());
        send.putExtra(Intent.EXTRA_TEXT, WEB_URL + activity.getPackageName());
        try {
            // With a null title the chooser shows the system's default title.
            activity.startActivity(Intent.createChooser(send, null));
        } catch (ActivityNotFoundException ignored) {
            // Nothing can share text on this device.
        }
    }

    /**
     * Tries the store app first and falls back to the store's web page; does nothing when
     * neither can be opened.
     */
    private static void openStorePage(Context context, String packageName) {
        if (context == null) {
            return;
        }
        try {
            context.startActivity(viewIntent(context, MARKET_URL + packageName));
        } catch (ActivityNotFoundException noStore) {
            try {
                context.startActivity(viewIntent(context, WEB_URL + packageName));
            } catch (ActivityNotFoundException noBrowser) {
                // Neither a store nor a browser is installed.
            }
        }
    }

    private static Intent viewIntent(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // A context that is not an activity has no task to start into, and startActivity throws
        // without NEW_TASK.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        return intent;
    }
}
