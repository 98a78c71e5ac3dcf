/*
 * Stand-in for Google Play services' com.google.android.gms.common.GoogleApiAvailability. This is
 * a stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.common;

import android.content.Context;

/**
 * Tells whether Play services can be used. The stand-in needs no Play services app (it hands
 * location on to the framework), so it always answers {@link ConnectionResult#SUCCESS}.
 */
public class GoogleApiAvailability {

    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }
}
