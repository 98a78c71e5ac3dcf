package com.gardadex.weather.forecast.accu.models.address;

import com.gardadex.weather.forecast.accu.models.location.Geometry;

import java.util.ArrayList;

/**
 * One geocoding result: its full name, its parts (country, region, ...) and its position.
 */
public class AddressLocation {

    private String formatted_address;

    /**
     * Both fields are left null when the result lacks them, so read them with a null check.
     */
    public ArrayList<Components> address_components;

    public Geometry geometry;

    public String getFormatted_address() {
        return formatted_address;
    }
}
