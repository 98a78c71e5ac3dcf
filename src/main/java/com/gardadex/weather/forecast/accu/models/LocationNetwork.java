package com.gardadex.weather.forecast.accu.models;

/**
 * Answer of the IP-location endpoint (Gson target):
 * {"ip", "city", "country", "country_code", "latitude", "longitude"}.
 */
public class LocationNetwork {

    /**
     * These private fields have no setters, so only Gson fills them, by reflection. A missing
     * coordinate reads as 0.0, not null.
     */
    private String city;
    private String country;
    public String country_code;
    private double latitude;
    private double longitude;

    public String getCity() {
        return city;
    }

    public String getCountry() {
        return country;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
