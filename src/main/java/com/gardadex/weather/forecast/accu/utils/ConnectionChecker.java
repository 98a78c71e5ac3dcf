package com.gardadex.weather.forecast.accu.utils;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Checks and requests the permissions the lock screen and the widgets rely on: reading the phone
 * state (so the lock screen stays away during a call) and the location.
 */
public class ConnectionChecker {

    /** Request code of the READ_PHONE_STATE request; MainActivity.onRequestPermissionsResult handles it. */
    public static final int REQUEST_CODE_PHONE_STATE = 1010;

    private static ConnectionChecker instance;

    private ConnectionChecker() {
    }

    /**
     * The one instance.
     */
    public static synchronized ConnectionChecker getInstance() {
        // Synchronized, so two threads calling this first still share one instance.
        if (instance == null) {
            instance = new ConnectionChecker();
        }
        return instance;
    }

    /**
     * Whether the phone state may be read (READ_PHONE_STATE granted).
     */
    public boolean isEnabled(Context context) {
        return isGranted(context, Manifest.permission.READ_PHONE_STATE);
    }

    /**
     * Asks for READ_PHONE_STATE (request code 1010) when the context is an activity; does nothing
     * otherwise or when it is already granted.
     */
    public void enable(Context context) {
        // Already granted: no dialog.
        if (isEnabled(context)) return;
        // requestPermissions needs an activity to show the dialog and receive the result. Any
        // other context gets no request.
        if (context instanceof Activity) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.READ_PHONE_STATE}, REQUEST_CODE_PHONE_STATE);
        }
    }

    /**
     * Whether the call state may be read (READ_PHONE_STATE granted).
     */
    public boolean canReadPhoneState(Context context) {
        // The same check as isEnabled.
        return isEnabled(context);
    }

    /**
     * Whether a location may be requested: the fine or the coarse location permission is granted.
     */
    public boolean canRequestLocation(Context context) {
        // Either permission is enough; coarse alone gives only an approximate position.
        return isGranted(context, Manifest.permission.ACCESS_FINE_LOCATION)
                || isGranted(context, Manifest.permission.ACCESS_COARSE_LOCATION);
    }

    private static boolean isGranted(Context context, String permission) {
        // A null context counts as not granted.
        return context != null
                && ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }
}
