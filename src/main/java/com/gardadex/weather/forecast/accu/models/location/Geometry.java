/*
 * Wraps one Location so a result's position can be serialized along with an Address; getLocation
 * returns whatever the constructor was given, null included.
 */
package com.gardadex.weather.forecast.accu.models.location;

import java.io.Serializable;

/**
 * The "geometry" object of a geocoding result.
 */
public class Geometry implements Serializable {

    private static final long serialVersionUID = 1L;

    private Location location;

    public Geometry(Location location) {
        this.location = location;
    }

    public Location getLocation() {
        return location;
    }
}
