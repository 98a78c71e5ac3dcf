/*
 * Callback through which a chosen radar layer reaches the screen.
 */
package com.gardadex.weather.forecast.accu.activities.radar;

import com.gardadex.weather.forecast.accu.models.radar.RadarType;

public interface RadarTypeListener {
    void onRadarTypeSelected(RadarType radarType);
}
