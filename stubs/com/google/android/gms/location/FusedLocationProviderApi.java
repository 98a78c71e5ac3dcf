/*
 * Stand-in for Google Play services' com.google.android.gms.location.FusedLocationProviderApi.
 * This is a stand-in: own code written from the app's callers, not copied or recalled from the
 * library's source.
 */
package com.google.android.gms.location;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;

/**
 * Location requests, handed on to the framework {@link LocationManager}: the GPS provider when it
 * is enabled, else the network provider. The last known fix, when there is one, is delivered at
 * once (posted on the main looper) and counts as the first update; further updates come from the
 * provider until the request's number of updates has been delivered.
 */
public final class FusedLocationProviderApi {

    FusedLocationProviderApi() {
    }

    /**
     * Starts a request; the listener hears its fixes on the main looper. Needs the location
     * permission (the LocationManager throws SecurityException without it).
     */
    public void requestLocationUpdates(GoogleApiClient client, LocationRequest request,
                                       final LocationListener listener) {
        // The client's connection state is never checked here. The library throws
        // IllegalStateException when the client is not connected.
        Context context = client.getContext();
        final LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        if (manager == null || request.getNumUpdates() <= 0) {
            return;
        }
        String provider = chooseProvider(manager);

        int remaining = request.getNumUpdates();
        final Location lastKnown = lastKnownLocation(manager, provider);
        if (lastKnown != null) {
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    listener.onLocationChanged(lastKnown);
                }
            });
            remaining--;
        }
        if (remaining <= 0 || provider == null) {
            return;
        }

        final int[] left = {remaining};
        android.location.LocationListener providerListener = new android.location.LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                if (left[0] <= 0) {
                    return;
                }
                left[0]--;
                if (left[0] == 0) {
                    manager.removeUpdates(this);
                }
                listener.onLocationChanged(location);
            }

            @Override
            public void onStatusChanged(String name, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String name) {
            }

            @Override
            public void onProviderDisabled(String name) {
            }
        };
        // The request's interval and priority are never read. Only its fastest interval sets the
        // provider's minimum time.
        manager.requestLocationUpdates(provider, request.getFastestInterval(), 0f, providerListener,
                Looper.getMainLooper());
    }

    /**
     * GPS when enabled, else the network provider when the device has one, else none.
     */
    private static String chooseProvider(LocationManager manager) {
        if (manager.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return LocationManager.GPS_PROVIDER;
        }
        if (manager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
            return LocationManager.NETWORK_PROVIDER;
        }
        return null;
    }

    /**
     * The chosen provider's last fix, else the newer of the GPS and network providers' last fixes.
     */
    private static Location lastKnownLocation(LocationManager manager, String provider) {
        if (provider != null) {
            Location location = manager.getLastKnownLocation(provider);
            if (location != null) {
                return location;
            }
        }
        Location best = null;
        for (String name : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!manager.getAllProviders().contains(name)) {
                continue;
            }
            Location location = manager.getLastKnownLocation(name);
            if (location != null && (best == null || location.getTime() > best.getTime())) {
                best = location;
            }
        }
        return best;
    }
}
