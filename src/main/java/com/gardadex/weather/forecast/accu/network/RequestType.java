package com.gardadex.weather.forecast.accu.network;

/**
 * What a request is for; handed back with its result so one callback can tell answers apart.
 */
public enum RequestType {
    /**
     * The current place found from the caller's IP address.
     */
    CURRENT_LOCATION_IP,
    /**
     * A forecast for a screen or a widget.
     */
    WEATHER_REQUEST,
    /**
     * Geocoding: the place at a position, or the places matching a name.
     */
    ADDRESS_DETAILS,
    /**
     * A forecast for the daily weather notification.
     */
    NOTIFI_WEATHER
}
