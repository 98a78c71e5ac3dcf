/*
 * Stand-in for Google Play services' com.google.android.gms.common.ConnectionResult. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.common;

/**
 * The outcome of a Play services check or connection. The stand-in only ever succeeds.
 */
public final class ConnectionResult {

    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
