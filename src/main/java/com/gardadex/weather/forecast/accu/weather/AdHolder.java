package com.gardadex.weather.forecast.accu.weather;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

/**
 * The app-wide ad views and flags, shared between the activities and the home pages. A banner
 * field is null until its first load starts; a failed banner stays in its field, hidden.
 */
public class AdHolder {

    /**
     * Ad-slot type of a home ad page's first slot: it shows {@link #mediumBannerPage}.
     */
    public static final int TYPE_HOME = 0;

    /**
     * Ad-slot type of the other slots: they show {@link #mainBanner}.
     */
    public static final int TYPE_SECOND = 1;

    /**
     * Static, so these views outlive the activity that created them and are shared by every
     * screen.
     */
    public static AdView mainBanner;
    public static AdView mediumBannerDialog;
    public static AdView mediumBannerPage;
    public static AdView radarBanner;
    public static InterstitialAd giftInterstitial;

    /**
     * Not final: each starts at its slot's default and may be reassigned.
     */
    public static int homeAdType = TYPE_HOME;
    public static int secondAdType = TYPE_SECOND;

    /**
     * False until some screen sets it.
     */
    public static boolean lockScreenFlag;

    /**
     * Told on every minute tick while the home is shown. Never null: a no-op until a screen sets
     * its own.
     */
    public static TimeListener timeListener = new TimeListener() {
        @Override
        public void onTimeTick() {
        }
    };

    /**
     * Listens for the minute ticks.
     */
    public interface TimeListener {

        void onTimeTick();
    }
}
