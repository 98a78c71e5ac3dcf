package com.gardadex.weather.forecast.accu.models.weather;

/**
 * One hour of the hourly forecast (time at the start of the hour), temperature Fahrenheit.
 */
public class DataHour extends DataPoint {

    private static final long serialVersionUID = 1L;

    /**
     * This is 0.0 when the hour lacks a temperature, and then reads as 0 °F.
     */
    private double temperature;

    public double getTemperature() {
        return temperature;
    }
}
