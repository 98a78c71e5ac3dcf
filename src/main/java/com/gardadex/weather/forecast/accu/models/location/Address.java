package com.gardadex.weather.forecast.accu.models.location;

import java.io.Serializable;

/**
 * A place the app shows weather for: a geocoding result (formatted_address and
 * geometry.location), the current-location entry, or the pager's advertisement entry.
 * Serializable (and deliberately not Parcelable) so it travels in bundles and intent extras
 * without ambiguity; Gson stores it in preferences.
 */
public class Address implements Serializable {

    /**
     * Fixed so that entries already saved or put in bundles still read after fields are added.
     */
    private static final long serialVersionUID = 1L;

    private String formatted_address;
    private Geometry geometry;

    /**
     * True for the entry that follows the device's position.
     */
    public boolean isCurrentAddress;

    private boolean isAdView;

    /**
     * Every field keeps its default: no name, no position, neither current nor ad.
     */
    public Address() {
    }

    /**
     * @param formattedAddress the name shown for the entry
     * @param isAdView         true for the advertisement page entry
     */
    public Address(String formattedAddress, boolean isAdView) {
        // Geometry stays null and isCurrentAddress stays false until callers set them.
        this.formatted_address = formattedAddress;
        this.isAdView = isAdView;
    }

    public String getFormatted_address() {
        return formatted_address;
    }

    public void setFormatted_address(String formatted_address) {
        this.formatted_address = formatted_address;
    }

    /**
     * Null while the position is unknown (a current-location entry before its first fix).
     */
    public Geometry getGeometry() {
        return geometry;
    }

    public void setGeometry(Geometry geometry) {
        this.geometry = geometry;
    }

    public boolean isAdView() {
        return isAdView;
    }
}
