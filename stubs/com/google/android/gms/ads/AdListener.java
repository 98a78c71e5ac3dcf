/*
 * Stand-in for Google Play services' com.google.android.gms.ads.AdListener. This is a stand-in:
 * own code written from the app's callers, not copied or recalled from the library's source.
 */
package com.google.android.gms.ads;

/**
 * Receives the events of an ad view or an interstitial. Every method is empty, so a caller
 * overrides only the events it cares about (and may call super).
 */
public abstract class AdListener {

    /**
     * The user came back to the app after the ad's full screen was closed.
     */
    public void onAdClosed() {
    }

    /**
     * The ad could not be loaded; see {@link AdRequest#ERROR_CODE_NO_FILL}.
     */
    public void onAdFailedToLoad(int errorCode) {
    }

    /**
     * An ad was received.
     */
    public void onAdLoaded() {
    }

    /**
     * The ad opened a full screen over the app.
     */
    public void onAdOpened() {
    }
}
