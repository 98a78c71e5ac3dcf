package com.gardadex.weather.forecast.accu.models.weather;

import java.io.Serializable;

/**
 * The fields that the current conditions, the hours and the days of the forecast share. Time is
 * epoch seconds, wind speed mph, humidity and precipitation probability 0..1. Serializable because
 * hour and day lists travel in fragment arguments.
 */
public class DataPoint implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Epoch seconds, not milliseconds like WeatherEntity.updatedTime.
     */
    private long time;
    private String summary;
    private String icon;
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

    public double getHumidity() {
        return humidity;
    }

    public double getWindSpeed() {
        return windSpeed;
    }

    /**
     * Degrees clockwise from north the wind blows from, rounded to a whole degree.
     */
    public int getWindBearing() {
        // Math.round rounds half up, so 359.6 gives 360. The range is 0 to 360, and both ends mean
        // north.
        return (int) Math.round(windBearing);
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    /**
     * Rounded to a whole index, as it is shown.
     */
    public int getUvIndex() {
        // 2.5 rounds to 3, and 2.4 rounds to 2.
        return (int) Math.round(uvIndex);
    }
}
