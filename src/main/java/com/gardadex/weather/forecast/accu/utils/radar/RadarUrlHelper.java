package com.gardadex.weather.forecast.accu.utils.radar;

import android.content.Context;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * The pieces of the radar map page's URL for one radar type: the overlay the page draws, the
 * unit (metric) it draws it in, and the URL suffix that carries the units of the settings.
 * The radar page is opened as {@code ...radar-mobile?lat=..&lng=..&overlay=<getOverlay>
 * <getUrlSuffix>}; a type picked later is applied in the loaded page with its overlay and
 * metric (RadarActivity.changeLayer / changeMetric).
 */
public class RadarUrlHelper {

    public static final String TYPE_RAIN = "rain";
    public static final String TYPE_WIND = "wind";
    public static final String TYPE_TEMPERATURE = "temp";
    public static final String TYPE_CLOUDS = "clouds";
    public static final String TYPE_PRESSURE = "pressure";

    /**
     * The type used when none has been chosen.
     */
    public static final String DEFAULT_TYPE = TYPE_RAIN;

    /**
     * The types the radar menu lists, in menu order. All are lower case, because the home
     * screen lower-cases the stored type before it asks for the overlay.
     */
    public static final String[] TYPES = {
            TYPE_RAIN, TYPE_WIND, TYPE_TEMPERATURE, TYPE_CLOUDS, TYPE_PRESSURE
    };

    /**
     * Unknown or missing types fall back to the default type.
     */
    private static String normalize(String type) {
        // Matching ignores case, so "Rain" and "RAIN" both give "rain"; null and any name outside
        // TYPES give DEFAULT_TYPE, so callers never see an unknown type.
        if (type != null) {
            String lower = type.toLowerCase();
            for (String known : TYPES) {
                if (known.equals(lower)) {
                    return known;
                }
            }
        }
        return DEFAULT_TYPE;
    }

    /**
     * Gets the title shown for a type.
     *
     * @param context the context
     * @param type    the radar type
     * @return the title, e.g. "Rain"
     */
    public static String getTitle(Context context, String type) {
        // normalize only returns members of TYPES, so the default branch is reached only together
        // with the rain case.
        switch (normalize(type)) {
            case TYPE_WIND:
                return context.getString(R.string.radar_type_wind);
            case TYPE_TEMPERATURE:
                return context.getString(R.string.radar_type_temperature);
            case TYPE_CLOUDS:
                return context.getString(R.string.radar_type_clouds);
            case TYPE_PRESSURE:
                return context.getString(R.string.radar_type_pressure);
            case TYPE_RAIN:
            default:
                return context.getString(R.string.radar_type_rain);
        }
    }

    /**
     * Gets the overlay parameter of the radar page for a type.
     *
     * @param type the radar type
     * @return the overlay name, e.g. "rain"
     */
    public static String getOverlay(String type) {
        return normalize(type);
    }

    /**
     * Gets the unit the page shows a type in, from the unit settings: temperature °C or °F,
     * wind km/h, mph or m/s, precipitation mm or in, pressure hPa. Clouds have no unit.
     *
     * @param context the context
     * @param type    the radar type
     * @return the unit, or "" when the type has none
     */
    public static String getMetric(Context context, String type) {
        // The empty unit for clouds is what makes getUrlSuffix leave out the &metric parameter.
        switch (normalize(type)) {
            case TYPE_RAIN:
                return rainMetric(context);
            case TYPE_WIND:
                return windMetric(context);
            case TYPE_TEMPERATURE:
                return temperatureMetric(context);
            case TYPE_PRESSURE:
                return pressureMetric();
            case TYPE_CLOUDS:
            default:
                return "";
        }
    }

    /**
     * Gets the part of the radar page URL after the overlay: the chosen type's unit, then the
     * units of every overlay, so that a type picked later in the page shows in the settings'
     * units as well. With Celsius and km/h, a rain map gives
     * {@code &metric=mm&metricTemp=%C2%B0C&metricWind=km%2Fh&metricRain=mm&metricPressure=hPa}.
     *
     * @param context the context
     * @param type    the radar type
     * @return the suffix, starting with '&'
     */
    public static String getUrlSuffix(Context context, String type) {
        StringBuilder sb = new StringBuilder();
        String metric = getMetric(context, type);
        // A type with no unit (clouds) drops &metric entirely rather than sending an empty value.
        if (!metric.isEmpty()) {
            sb.append("&metric=").append(encode(metric));
        }
        // These four are appended whatever the chosen type, so every overlay the page can switch
        // to already has its unit.
        sb.append("&metricTemp=").append(encode(temperatureMetric(context)));
        sb.append("&metricWind=").append(encode(windMetric(context)));
        sb.append("&metricRain=").append(encode(rainMetric(context)));
        sb.append("&metricPressure=").append(encode(pressureMetric()));
        return sb.toString();
    }

    private static String temperatureMetric(Context context) {
        // The setting is kept as a string: anything but "true" in any case, including a missing
        // value, reads as false, so Celsius is the default.
        boolean isFahrenheit = Boolean.parseBoolean(
                PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        return isFahrenheit ? "°F" : "°C";
    }

    /**
     * Wind unit codes as in the settings: 0 km/h, 1 mph, anything else m/s.
     */
    private static String windMetric(Context context) {
        // An unset preference reads as 0, that is km/h.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return "km/h";
        } else if (unit == 1) {
            return "mph";
        }
        return "m/s";
    }

    /**
     * Precipitation unit codes as in the settings: 0 mm, anything else inches.
     */
    private static String rainMetric(Context context) {
        int unit = PreferenceHelper.getIntSPR("key_precipitation_unit", context, 0);
        return unit == 0 ? "mm" : "in";
    }

    private static String pressureMetric() {
        return "hPa";
    }

    /**
     * URLEncoder turns "°C" into %C2%B0C and "km/h" into km%2Fh, as in the suffix example; UTF-8
     * is always supported by Java, so the catch is never expected to run.
     */
    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return value;
        }
    }
}
