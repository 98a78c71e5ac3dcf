package com.gardadex.weather.forecast.accu.network;

import android.app.Application;

import com.accurate.weather.forecast.apps.R;

/**
 * The app's Application: points the network classes at the web services (string resource
 * api_base_url) and tracks whether an activity of the app is on screen.
 */
public class BaseApplication extends Application {

    /**
     * Plain static flag: nothing here sets it, so it stays false until an activity calls
     * activityResumed from its own lifecycle.
     */
    private static boolean activityVisible;

    @Override
    public void onCreate() {
        super.onCreate();
        // Set in the Application's onCreate, which runs before any activity, service or receiver
        // of the app.
        UrlBuilder.setBaseUrl(getString(R.string.api_base_url));
        ApiRequest.init(this);
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    public static void activityResumed() {
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }
}
