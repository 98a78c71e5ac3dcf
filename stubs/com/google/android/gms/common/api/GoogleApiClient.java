/*
 * Stand-in for Google Play services' com.google.android.gms.common.api.GoogleApiClient. This is a
 * stand-in: own code written from the app's callers, not copied or recalled from the library's
 * source.
 */
package com.google.android.gms.common.api;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.ConnectionResult;

import java.util.ArrayList;
import java.util.List;

/**
 * A client of Play services. The stand-in has no service to bind: {@link #connect()} always
 * succeeds and calls back {@link ConnectionCallbacks#onConnected(Bundle)} with null, posted on
 * the main looper. Location requests made through it go to the framework LocationManager
 * (see com.google.android.gms.location.FusedLocationProviderApi).
 */
public class GoogleApiClient {

    private final Context context;
    private final List<ConnectionCallbacks> connectionCallbacks;
    private volatile boolean connected;
    private volatile boolean connecting;
    /**
     * Counts connect/disconnect calls, so a connect answer still on its way after a later
     * disconnect (or reconnect) is dropped.
     */
    private volatile int generation;

    private GoogleApiClient(Builder builder) {
        this.context = builder.context;
        this.connectionCallbacks = new ArrayList<>(builder.connectionCallbacks);
    }

    /**
     * The context the client was built with; location requests use its LocationManager.
     */
    public Context getContext() {
        return context;
    }

    /**
     * Connects; the callbacks hear onConnected(null) on the main looper.
     */
    public void connect() {
        // Each call posts onConnected again, even when the client is already connected. The
        // library does nothing while connected or connecting.
        final int thisGeneration = ++generation;
        connecting = true;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (thisGeneration != generation) {
                    return;
                }
                connecting = false;
                connected = true;
                for (ConnectionCallbacks callbacks : connectionCallbacks) {
                    callbacks.onConnected(null);
                }
            }
        });
    }

    /**
     * Marks the client disconnected and drops a connect answer not yet delivered. A location
     * request already handed to the LocationManager still runs until its number of updates has
     * been delivered, so a short-lived caller still gets the fix it asked for.
     */
    public void disconnect() {
        generation++;
        connecting = false;
        connected = false;
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * True from a connect until its answer is delivered or dropped.
     */
    public boolean isConnecting() {
        return connecting;
    }

    /**
     * Called when the client is connected or its connection is suspended.
     */
    public interface ConnectionCallbacks {

        void onConnected(Bundle connectionHint);

        void onConnectionSuspended(int cause);
    }

    /**
     * Called when a connection fails. The stand-in's connections never fail.
     */
    public interface OnConnectionFailedListener {

        void onConnectionFailed(ConnectionResult result);
    }

    /**
     * Builds a client.
     */
    public static final class Builder {

        private final Context context;
        private final List<ConnectionCallbacks> connectionCallbacks = new ArrayList<>();

        public Builder(Context context) {
            this.context = context;
        }

        public Builder addConnectionCallbacks(ConnectionCallbacks callbacks) {
            connectionCallbacks.add(callbacks);
            return this;
        }

        /**
         * Accepted for the callers; never called, since connecting cannot fail here.
         */
        public Builder addOnConnectionFailedListener(OnConnectionFailedListener listener) {
            return this;
        }

        /**
         * Accepted for the callers; the stand-in serves location only and needs no API list.
         */
        public Builder addApi(Api api) {
            return this;
        }

        public GoogleApiClient build() {
            // This builds even without addApi, unlike the library, whose build throws
            // IllegalArgumentException then.
            return new GoogleApiClient(this);
        }
    }
}
