package com.gardadex.weather.forecast.accu.models.weather;

/**
 * One forecast answer as served by the forecast endpoint (Gson target), plus two fields the app
 * adds before caching it: the place name and the time it was fetched.
 * <p>
 * Latitude, longitude and offset arrive as text; the offset is in hours and may be fractional,
 * e.g. "5.5".
 */
public class WeatherEntity {

    private String latitude;
    private String longitude;
    private String timezone;
    /**
     * Parse as a double, not an int: "5.5" is 5 h 30 min, i.e. 19800000 ms.
     */
    private String offset;
    /**
     * These three are null when the answer lacks that block, so check them before calling getData.
     */
    private Currently currently;
    private Hourly hourly;
    private Daily daily;

    private String addressFormatted;

    /**
     * Epoch milliseconds of the fetch; 0 until a caller stamps it.
     */
    private long updatedTime;

    public String getLatitude() {
        return latitude;
    }

    public String getLongitude() {
        return longitude;
    }

    public String getTimezone() {
        return timezone;
    }

    public String getOffset() {
        return offset;
    }

    public Currently getCurrently() {
        return currently;
    }

    public Hourly getHourly() {
        return hourly;
    }

    public Daily getDaily() {
        return daily;
    }

    public void setAddressFormatted(String addressFormatted) {
        this.addressFormatted = addressFormatted;
    }

    public long getUpdatedTime() {
        return updatedTime;
    }

    /**
     * Milliseconds, e.g. from System.currentTimeMillis(). DataPoint times are in seconds.
     */
    public void setUpdatedTime(long updatedTime) {
        this.updatedTime = updatedTime;
    }
}
