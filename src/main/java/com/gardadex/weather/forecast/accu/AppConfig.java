package com.gardadex.weather.forecast.accu;

/**
 * Build switches of the app.
 */
public class AppConfig {

    /**
     * Whether ad slots are loaded at all. With the ad stand-in every load ends in "no fill".
     */
    public static boolean ADS_ENABLED = true;

    /**
     * The pro build shows no ads and no pro-version prompt; this is the free build.
     */
    public static boolean IS_PRO = false;

    /**
     * Whether the interstitial uses the test unit id instead of the real one.
     */
    public static boolean TEST_ADS = false;
}
