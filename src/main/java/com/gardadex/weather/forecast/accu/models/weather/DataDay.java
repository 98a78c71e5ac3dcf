package com.gardadex.weather.forecast.accu.models.weather;

import java.io.Serializable;

/**
 * One day of the daily forecast. Times are epoch seconds, temperatures Fahrenheit, pressure hPa.
 * Serializable because day lists travel in fragment arguments.
 */
public class DataDay implements Serializable {

    private static final long serialVersionUID = 1L;

    private long time;
    private String summary;
    private String icon;
    private long sunriseTime;
    private long sunsetTime;
    private double temperatureMax;
    private double temperatureMin;
    private double pressure;
    private double humidity;
    private double windSpeed;
    private double windBearing;
    private double precipProbability;
    private double uvIndex;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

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

    /**
     * 0..1.
     */
    public double getHumidity() {
        return humidity;
    }

    /**
     * Miles per hour.
     */
    public double getWindSpeed() {
        return windSpeed;
    }

    /**
     * Degrees clockwise from north the wind blows from, rounded to a whole degree.
     */
    public int getWindBearing() {
        return (int) Math.round(windBearing);
    }

    /**
     * 0..1.
     */
    public double getPrecipProbability() {
        return precipProbability;
    }

    /**
     * The day's highest index, rounded to a whole index.
     */
    public int getUvIndex() {
        return (int) Math.round(uvIndex);
    }
}
