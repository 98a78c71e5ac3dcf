package com.gardadex.weather.forecast.accu.weather.cache;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache of current conditions formatted for display, by place key. Nothing fills it yet; the
 * settings screen empties it when the units change.
 */
public class CurrentWeatherCache {

    private static final Map<String, Object> CACHE = new HashMap<>();

    /**
     * Static synchronized, so calls lock the class and run one at a time.
     */
    public static synchronized void clear() {
        CACHE.clear();
    }
}
