/*
 * Stand-in for Google Play services' com.google.android.gms.maps.LocationSource. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.maps;

import android.location.Location;

/**
 * A source of locations for a map. Only its nested listener type is used.
 */
public interface LocationSource {

    /**
     * Receives the locations of a source.
     */
    interface OnLocationChangedListener {

        void onLocationChanged(Location location);
    }
}
