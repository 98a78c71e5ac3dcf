/*
 * Prepares data for the radar screen: refresh builds an AppSettings from the temperature and
 * wind-speed units, passes it to the attached view, and then shows the address name if one was
 * given.
 */
package com.gardadex.weather.forecast.accu.activities.radar;

import android.content.Context;

import com.gardadex.weather.forecast.accu.base.BasePresenter;
import com.gardadex.weather.forecast.accu.models.AppSettings;
import com.gardadex.weather.forecast.accu.models.WindSpeed;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.utility.DebugLog;
import com.utility.SharedPreference;

public class RadarPresenter extends BasePresenter<RadarView> {
    private Context context;
    private String addressName = "";
    private String temperatureUnit = "";
    private String windSpeedUnit = "";
    private AppSettings settings;

    /**
     * The Double arguments are unboxed here, so a null latitude or longitude throws a
     * NullPointerException.
     */
    RadarPresenter(Context context, String addressName, Double lat, Double lng) {
        this.context = context;
        this.addressName = addressName;
        double latitude = lat;
        double longitude =lng;
    }

    private void showAddressOnView() {
        try {
            // A null name skips the view call; any exception from the view call is logged, not
            // thrown.
            if (addressName != null)
                getView().showAddress(addressName);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
    }

    private void loadUnitSettings() {
        // The temperature unit is "F" or "C"; wind speed falls back to WindSpeed.Kmh's text when
        // no value is stored.
        if (WeatherUtils.isFahrenheit(context)) {
            temperatureUnit = "F";
        } else {
            temperatureUnit = "C";
        }
        windSpeedUnit = SharedPreference.getString(context, "WIND_SPEED_UNIT", WindSpeed.Kmh.toString());
        settings = new AppSettings(temperatureUnit, windSpeedUnit);
        if (getView() != null) getView().onSettingsLoaded(settings);
    }

    @Override
    public void release() {
        super.release();
    }

    void refresh() {
        loadUnitSettings();
        showAddressOnView();
    }
}
