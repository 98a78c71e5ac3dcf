/*
 * Stand-in for Google Play services' com.google.android.gms.location.LocationRequest. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.location;

/**
 * What a location request asks for: how often and how many fixes. Only high accuracy is known
 * here, and the stand-in's provider choice (GPS first) is that priority's.
 */
public final class LocationRequest {

    public static final int PRIORITY_HIGH_ACCURACY = 100;

    private int priority = PRIORITY_HIGH_ACCURACY;
    private long interval = 3600000L;
    private long fastestInterval = 600000L;
    private int numUpdates = Integer.MAX_VALUE;

    private LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    /**
     * The wished time between fixes, in ms.
     */
    public LocationRequest setInterval(long millis) {
        this.interval = millis;
        return this;
    }

    /**
     * The shortest time between fixes, in ms.
     */
    public LocationRequest setFastestInterval(long millis) {
        this.fastestInterval = millis;
        return this;
    }

    /**
     * After this many fixes the request ends by itself.
     */
    public LocationRequest setNumUpdates(int numUpdates) {
        // Zero or a negative count is accepted here, and then a request does nothing. The library
        // throws IllegalArgumentException instead.
        this.numUpdates = numUpdates;
        return this;
    }

    long getFastestInterval() {
        return fastestInterval;
    }

    int getNumUpdates() {
        return numUpdates;
    }
}
