package com.utility;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

/**
 * Runtime permission checks and requests.
 */
public class RuntimePermissions {

    /** Request code of the location permission request (to onRequestPermissionsResult). */
    public static final int REQUEST_CODE_LOCATION = 1004;

    /** Request code of the overlay permission screen (to onActivityResult). */
    public static final int REQUEST_CODE_OVERLAY = 1002;

    private RuntimePermissions() {
    }

    /**
     * Whether both the fine and the coarse location permissions are granted, as LocationService
     * needs (with the coarse one alone it asks for no fix, and the caller would wait for ever).
     */
    public static boolean checkAccessLocationPermission(Context context) {
        // With no context nothing can be checked, so the answer is "not granted".
        if (context == null) return false;
        // Both permissions must be granted; holding the coarse one alone counts as not granted.
        return ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED
                && ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Asks for the location permissions on the activity behind the context; the answer comes to
     * its onRequestPermissionsResult with request code 1004. Does nothing without an activity.
     */
    public static void requestLocationPermission(Context context) {
        // Only an activity can show the dialog and receive the result. From a service or the
        // application context this logs and returns, and no result ever arrives.
        if (!(context instanceof Activity)) {
            DebugLog.loge("requestLocationPermission: no activity");
            return;
        }
        // Both permissions are asked for together so that the single answer under 1004 covers what
        // checkAccessLocationPermission tests.
        ActivityCompat.requestPermissions((Activity) context, new String[]{
                Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, REQUEST_CODE_LOCATION);
    }

    /**
     * Opens the system screen that grants the draw-over-apps permission to this app; the result
     * comes to the activity's onActivityResult with request code 1002.
     */
    public static void requestOverlayPermission(Activity activity) {
        // The overlay settings action exists only from API 23. Below that the method does nothing
        // and no onActivityResult follows.
        if (activity == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return;
        // The "package:" URI opens the screen for this app rather than the list of all apps.
        Intent intent = new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                Uri.parse("package:" + activity.getPackageName()));
        try {
            // Where no activity handles the action, the failure is logged and no result comes
            // back.
            activity.startActivityForResult(intent, REQUEST_CODE_OVERLAY);
        } catch (ActivityNotFoundException e) {
            DebugLog.loge(e);
        }
    }
}
