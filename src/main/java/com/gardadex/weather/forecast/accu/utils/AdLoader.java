package com.gardadex.weather.forecast.accu.utils;

import android.widget.LinearLayout;

import com.gardadex.weather.forecast.accu.weather.AdHolder;
import com.google.android.gms.ads.AdView;

/**
 * Fills the home pages' ad slots with the banners the home activity keeps in AdHolder.
 */
public class AdLoader {

    /**
     * Puts the banner of the slot type in the container: {@link AdHolder#mediumBannerPage} for
     * {@link AdHolder#TYPE_HOME}, {@link AdHolder#mainBanner} for {@link AdHolder#TYPE_SECOND}.
     * Nothing happens while that banner does not exist. The banner keeps the visibility its load
     * gave it, so a slot whose banner failed stays empty.
     */
    public static void loadAd(LinearLayout container, int type) {
        AdView adView;
        if (type == AdHolder.TYPE_HOME) {
            adView = AdHolder.mediumBannerPage;
        } else if (type == AdHolder.TYPE_SECOND) {
            adView = AdHolder.mainBanner;
        } else {
            // Any other type leaves the container as it is.
            return;
        }
        // The banners are shared, so adding one here moves it out of whichever page showed it
        // before.
        AdsHelper.addAdView(container, adView);
    }
}
