package com.gardadex.weather.forecast.accu.network;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Builds the addresses of the web services. All share one base URL: the string resource
 * api_base_url, set by BaseApplication at start; tests may point it elsewhere.
 */
public class UrlBuilder {

    /**
     * The loopback address is used only until setBaseUrl is given a non-empty value.
     */
    private static volatile String baseUrl = "http://127.0.0.1:8765/";

    /**
     * Sets the base URL; a missing trailing "/" is added.
     */
    public static void setBaseUrl(String url) {
        // Null or empty leaves the current base unchanged.
        if (url == null || url.isEmpty()) {
            return;
        }
        // For example "api" becomes "api/". The endpoint paths below are appended with no leading
        // slash.
        baseUrl = url.endsWith("/") ? url : url + "/";
    }

    /**
     * Forecast for a position at a time in epoch seconds (0 = now).
     */
    public static String getForecastUrl(double lat, double lng, long time) {
        // Numbers are appended with Double.toString, so 48.5 and -2.25 give lat=48.5&lng=-2.25,
        // and values under 0.001 come out in E notation.
        return baseUrl + "forecast?lat=" + lat + "&lng=" + lng + "&time=" + time;
    }

    /**
     * The caller's place, found from its IP address.
     */
    public static String getIpLocationUrl() {
        return baseUrl + "iplocation";
    }

    /**
     * Reverse geocoding: the place at a position.
     */
    public static String getAddressUrl(double lat, double lng) {
        return baseUrl + "geocode/reverse?lat=" + lat + "&lng=" + lng;
    }

    /**
     * Forward geocoding: the places whose name matches.
     */
    public static String getSearchUrl(String name) {
        try {
            // A null name is sent as an empty query, and a space is encoded as "+".
            return baseUrl + "geocode/search?address=" + URLEncoder.encode(name == null ? "" : name, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Every Java platform must support UTF-8, so this is not expected to run.
            throw new IllegalStateException(e);
        }
    }
}
