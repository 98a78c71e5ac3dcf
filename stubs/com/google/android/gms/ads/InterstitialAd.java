/*
 * Stand-in for Google Play services' com.google.android.gms.ads.InterstitialAd (the legacy API).
 * This is a stand-in: own code written from the app's callers, not copied or recalled from the
 * library's source.
 */
package com.google.android.gms.ads;

import android.content.Context;

/**
 * A full-screen ad. No ad service is rebuilt here, so a load never fills: the listener hears
 * {@link AdListener#onAdFailedToLoad(int)} with {@link AdRequest#ERROR_CODE_NO_FILL}, posted on
 * the main looper, and {@link #isLoaded()} stays false.
 */
public class InterstitialAd {

    private String adUnitId;
    private AdListener adListener;

    /**
     * The context is not kept: nothing is ever shown.
     */
    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    /**
     * Starts a load; it fails with no fill. The listener set at the time of the answer is told.
     */
    public void loadAd(AdRequest request) {
        // The ad unit ID is not checked here. The library throws IllegalStateException when it is
        // unset.
        AdRequest.failLater(() -> adListener);
    }

    /**
     * Always false: no ad is ever received.
     */
    public boolean isLoaded() {
        return false;
    }

    /**
     * Does nothing: there is no loaded ad to show, so no open or close event follows.
     */
    public void show() {
    }
}
