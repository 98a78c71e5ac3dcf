package com.gardadex.weather.forecast.accu.models;

/**
 * Wind-speed units, stored by name; the radar screen's legend falls back to Kmh.
 */
public enum WindSpeed {
    /**
     * Stored names are read back by this exact spelling, so renaming the constant breaks them.
     */
    Kmh
}
