package com.gardadex.weather.forecast.accu.models.weather;

/**
 * Conditions at the time of the request. Units are the server's: Fahrenheit, mph, inches per
 * hour; cloud cover, humidity and precipitation probability as 0..1; time in epoch seconds.
 */
public class Currently extends DataHour {

    private String precipType;
    private double precipIntensity;
    private double precipProbability;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
    private double uvIndex;

    /**
     * "rain", "snow" or "sleet"; null when nothing falls.
     */
    public String getPrecipType() {
        return precipType;
    }

    public double getPrecipIntensity() {
        return precipIntensity;
    }

    public double getPrecipProbability() {
        return precipProbability;
    }

    public double getApparentTemperature() {
        return apparentTemperature;
    }

    public double getDewPoint() {
        return dewPoint;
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
        return (int) Math.round(windBearing);
    }

    public double getCloudCover() {
        return cloudCover;
    }

    /**
     * Rounded to a whole index, as it is shown.
     */
    public int getUvIndex() {
        return (int) Math.round(uvIndex);
    }
}
