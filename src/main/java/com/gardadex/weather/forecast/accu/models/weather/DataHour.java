package com.gardadex.weather.forecast.accu.models.weather;

import java.io.Serializable;

/**
 * One hour of the hourly forecast. Time is epoch seconds (start of the hour), temperature
 * Fahrenheit. Serializable because hour lists travel in fragment arguments.
 */
public class DataHour implements Serializable {

    private static final long serialVersionUID = 1L;

    private long time;
    private String summary;
    private String icon;
    private double temperature;

    public long getTime() {
        return time;
    }

    public String getSummary() {
        return summary;
    }

    public String getIcon() {
        return icon;
    }

    public double getTemperature() {
        return temperature;
    }
}
