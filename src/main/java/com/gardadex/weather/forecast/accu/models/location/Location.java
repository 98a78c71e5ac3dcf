package com.gardadex.weather.forecast.accu.models.location;

import java.io.Serializable;

/**
 * Coordinates in degrees, as "geometry.location" {lat, lng} of a geocoding result.
 */
public class Location implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Serializable for the same reason as Geometry. A lat or lng missing from stored JSON reads as
     * 0.0.
     */
    private double lat;
    private double lng;

    public Location(double lat, double lng) {
        this.lat = lat;
        this.lng = lng;
    }

    public double getLat() {
        return lat;
    }

    public double getLng() {
        return lng;
    }
}
