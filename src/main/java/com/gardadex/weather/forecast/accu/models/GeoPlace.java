package com.gardadex.weather.forecast.accu.models;

/**
 * A place name cached for coordinates rounded to four decimals (see utils.CountryTracker).
 * Coordinates are kept as the formatted text used in the cache key.
 */
public class GeoPlace {

    /**
     * Gson fills these fields. A field missing from the stored object stays null.
     */
    public String latitude;
    public String longitude;
    public String full_address_name;
    public String short_address_name;
}
