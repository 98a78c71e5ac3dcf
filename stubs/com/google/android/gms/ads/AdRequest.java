/*
 * Stand-in for Google Play services' com.google.android.gms.ads.AdRequest. This is a stand-in:
 * own code written from the app's callers, not copied or recalled from the library's source.
 */
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

import java.util.function.Supplier;

/**
 * What an ad load asks for. The stand-in carries nothing: there is no ad service to ask.
 */
public final class AdRequest {

    /**
     * Error code reported to {@link AdListener#onAdFailedToLoad(int)} when no ad was available.
     */
    public static final int ERROR_CODE_NO_FILL = 3;

    private AdRequest() {
    }

    /**
     * Answers a load with no fill, later on the main looper, to the listener set by then.
     *
     * @param listener the ad's listener at the time of the answer
     */
    static void failLater(final Supplier<AdListener> listener) {
        new Handler(Looper.getMainLooper()).post(() -> {
            AdListener adListener = listener.get();
            if (adListener != null) {
                adListener.onAdFailedToLoad(ERROR_CODE_NO_FILL);
            }
        });
    }

    /**
     * Builds a request.
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
