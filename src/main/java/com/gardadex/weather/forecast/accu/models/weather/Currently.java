package com.gardadex.weather.forecast.accu.models.weather;

/**
 * Conditions at the time of the request. Units are the server's: Fahrenheit, mph, inches per
 * hour; cloud cover, humidity and precipitation probability as 0..1; time in epoch seconds.
 */
public class Currently extends DataHour {

    /**
     * Each Serializable class in the DataPoint chain needs its own value, since deserialization
     * checks every level.
     */
    private static final long serialVersionUID = 1L;

    private String precipType;
    /**
     * This is 0.0 when the field is absent, which reads the same as no precipitation.
     */
    private double precipIntensity;
    private double apparentTemperature;
    private double dewPoint;
    private double cloudCover;

    /**
     * "rain", "snow" or "sleet"; null when nothing falls.
     */
    public String getPrecipType() {
        return precipType;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
    }

    public double getCloudCover() {
        return cloudCover;
    }
}
