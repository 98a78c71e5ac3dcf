package com.gardadex.weather.forecast.accu.models.radar;

/**
 * One radar layer the user can pick: the text shown for it and the type key used in radar URLs
 * and preferences (see utils.radar.RadarUrlHelper).
 */
public class RadarType {

    public String title;
    public String type;

    /**
     * Both values are kept as given, unchecked. type is the key stored in preferences.
     */
    public RadarType(String title, String type) {
        this.title = title;
        this.type = type;
    }
}
