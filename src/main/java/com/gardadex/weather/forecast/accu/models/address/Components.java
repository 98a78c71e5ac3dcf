package com.gardadex.weather.forecast.accu.models.address;

import java.util.List;

/**
 * One part of a geocoding result, e.g. long_name "France" with types ["country", "political"].
 */
public class Components {

    /**
     * Either field is null when the geocoding part lacks it.
     */
    public String long_name;
    public List<String> types;
}
