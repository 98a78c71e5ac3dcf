package com.gardadex.weather.forecast.accu.models.weather;

/**
 * Conditions at the time of the request. Units are the server's: Fahrenheit, mph, inches per
 * hour; cloud cover, humidity and precipitation probability as 0..1; time in epoch seconds.
 */
public class Currently {

    private long time;
    private String summary;
    private String icon;
    private String precipType;
    private double precipIntensity;
    private double precipProbability;
    private double temperature;
    private double apparentTemperature;
    private double dewPoint;
    private double humidity;
    private double windSpeed;
    private double windBearing;
    private double cloudCover;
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

    public double getTemperature() {
        return temperature;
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
