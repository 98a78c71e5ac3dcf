package com.gardadex.weather.forecast.accu.utils;

import android.content.Context;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Builds and loads the app's ads. Each load answers later through its listener, so the caller
 * can keep the returned ad before the answer comes.
 */
public class AdsHelper {

    /**
     * The one request every load uses.
     */
    public static AdRequest adRequest = new AdRequest.Builder().build();

    /**
     * A standard banner with the given unit id and listener, already loading.
     */
    public static AdView loadBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, AdSize.BANNER, adUnitId, listener);
    }

    /**
     * A medium-rectangle banner with the given unit id and listener, already loading.
     */
    public static AdView loadMediumBanner(Context context, String adUnitId, AdListener listener) {
        return loadAdView(context, AdSize.MEDIUM_RECTANGLE, adUnitId, listener);
    }

    private static AdView loadAdView(Context context, AdSize size, String adUnitId, AdListener listener) {
        AdView adView = new AdView(context);
        adView.setAdSize(size);
        adView.setAdUnitId(adUnitId);
        // The listener is set before the load starts, so the load's answer reaches it.
        adView.setAdListener(listener);
        // Loading starts before the view is returned. Its answer comes later, through the
        // listener.
        adView.loadAd(adRequest);
        return adView;
    }

    /**
     * An interstitial with the given unit id and listener, already loading.
     */
    public static InterstitialAd loadInterstitial(Context context, String adUnitId, AdListener listener) {
        InterstitialAd interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(adUnitId);
        // As with banners, the listener is in place before the load starts.
        interstitialAd.setAdListener(listener);
        interstitialAd.loadAd(adRequest);
        return interstitialAd;
    }

    /**
     * Shows the ad view in the container, taking it out of the container it was in before (a
     * view has one parent). Does nothing when either is null or the view is already there.
     */
    public static void addAdView(LinearLayout container, AdView adView) {
        // A view already in this container is left alone. Removing and adding it again would only
        // move it to the container's end.
        if (container == null || adView == null || adView.getParent() == container) {
            return;
        }
        // addView throws IllegalStateException for a view that still has a parent, so the old
        // parent lets go first.
        if (adView.getParent() instanceof ViewGroup) {
            ((ViewGroup) adView.getParent()).removeView(adView);
        }
        container.addView(adView);
    }
}
