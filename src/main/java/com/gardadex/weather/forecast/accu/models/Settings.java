package com.gardadex.weather.forecast.accu.models;

/**
 * The unit and feature choices of the settings screen, saved as one Gson object
 * ("KEY_SETTINGS").
 */
public class Settings {

    /**
     * A key missing from the saved object keeps its field's default (false, 0, or 1 for
     * pressureUnit), because Gson runs this class's initializers.
     */
    public boolean isTemperatureF;
    public boolean isTimeFormat12;
    public boolean isDistanceKm;
    public boolean isLockScreen;
    public boolean isDailyNotification;
    public boolean isOngoingNotification;

    /**
     * 0 km/h, 1 mph, 2 m/s.
     */
    public int windSpeedUnit;

    /**
     * 0 mm, 1 inch.
     */
    public int precipitationUnit;

    /**
     * 0 mmHg, 1 hPa, 2 atm, 3 mbar; hPa by default, as the stored preference.
     */
    public int pressureUnit = 1;
}
