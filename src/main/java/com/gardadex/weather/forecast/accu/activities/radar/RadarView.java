/*
 * Calls the radar presenter makes on its screen, plus layer picks from the drop menu.
 */
package com.gardadex.weather.forecast.accu.activities.radar;

import com.gardadex.weather.forecast.accu.base.BaseView;
import com.gardadex.weather.forecast.accu.models.AppSettings;

public interface RadarView extends BaseView , RadarTypeListener {
    void onSettingsLoaded(AppSettings settings);
    void showAddress(String addressName);
}
