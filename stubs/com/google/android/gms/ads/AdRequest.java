/*
 * Stand-in for Google Play services' com.google.android.gms.ads.AdRequest. This is a stand-in:
 * own code written from the app's callers, not copied or recalled from the library's source.
 */
package com.google.android.gms.ads;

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
     * Builds a request.
     */
    public static final class Builder {

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
