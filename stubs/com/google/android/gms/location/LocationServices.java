/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationServices. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.location;

import com.google.android.gms.common.api.Api;

/**
 * Entry point of the location API.
 */
public final class LocationServices {

    /**
     * Passed to GoogleApiClient.Builder#addApi.
     */
    public static final Api API = new Api("LocationServices.API");

    /**
     * The fused location provider, which here hands on to the framework LocationManager.
     */
    public static final FusedLocationProviderApi FusedLocationApi = new FusedLocationProviderApi();

    private LocationServices() {
    }
}
