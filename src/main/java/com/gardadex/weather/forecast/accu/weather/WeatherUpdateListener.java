package com.gardadex.weather.forecast.accu.weather;

/**
 * A screen showing weather that can redraw parts of it without a new request.
 */
public interface WeatherUpdateListener {

    /**
     * Redraws the current time at the place (told on each minute tick).
     */
    void updateTimeText();

    /**
     * Redraws sunrise and sunset (after the time format changed).
     */
    void updateSunTimes();

    /**
     * Redraws the temperatures (after the temperature unit changed).
     */
    void updateTemperatures();

    /**
     * Redraws the wind speed and precipitation (after their units changed).
     */
    void updateUnits();
}
