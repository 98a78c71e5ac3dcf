/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.Api. This is a stand-in:
 * own code written from the app's callers, not copied or recalled from the library's source.
 */
package com.google.android.gms.common.api;

/**
 * Names an API a {@link GoogleApiClient} is built for (the type of LocationServices.API).
 */
public final class Api {

    private final String name;

    public Api(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
