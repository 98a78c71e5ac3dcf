package com.gardadex.weather.forecast.accu.models;

/**
 * Units the radar screen draws its legend in: "F" or "C", and a WindSpeed name.
 */
public class AppSettings {

    /**
     * Stored as passed and never checked, so either field may be null.
     */
    public final String temperatureUnit;
    public final String windSpeedUnit;

    public AppSettings(String temperatureUnit, String windSpeedUnit) {
        this.temperatureUnit = temperatureUnit;
        this.windSpeedUnit = windSpeedUnit;
    }
}
