/*
 * Adds a day's sunrise, sunset, temperature range and pressure to the fields DataPoint shares,
 * read from one entry of a forecast's daily block and exposed unchanged through getters.
 */
package com.gardadex.weather.forecast.accu.models.weather;

/**
 * One day of the daily forecast. Times are epoch seconds, temperatures Fahrenheit, pressure hPa.
 */
public class DataDay extends DataPoint {

    private static final long serialVersionUID = 1L;

    private long sunriseTime;
    private long sunsetTime;
    /**
     * Unlike getWindBearing and getUvIndex in DataPoint, these getters return the stored values
     * with no rounding.
     */
    private double temperatureMax;
    private double temperatureMin;
    private double pressure;

    public long getSunriseTime() {
        return sunriseTime;
    }

    public long getSunsetTime() {
        return sunsetTime;
    }

    public double getTemperatureMax() {
        return temperatureMax;
    }

    public double getTemperatureMin() {
        return temperatureMin;
    }

    public double getPressure() {
        return pressure;
    }
}
