/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationListener. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.location;

import android.location.Location;

/**
 * Receives the fixes of a location request.
 */
public interface LocationListener {

    void onLocationChanged(Location location);
}
