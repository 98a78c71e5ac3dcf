package com.gardadex.weather.forecast.accu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.weather.DataDay;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import java.util.TimeZone;

/**
 * One day of a place's forecast in detail: summary, icon, min/max, sunrise/sunset, humidity,
 * pressure, wind, chance of precipitation and UV index, in the chosen units. The day is read from
 * the place's cached forecast (ApplicationModules.getWeatherData under the "lat,lng" key); when
 * the cache has no such day, the screen says so.
 */
public class DayDetailFragment extends Fragment {

    /**
     * KEY_ADDRESS_NAME and KEY_TIMEZONE use the same text as the list screens' arguments.
     */
    private static final String KEY_ADDRESS_NAME = "KEY_ADDRESS_NAME";
    private static final String KEY_TIMEZONE = "KEY_TIMEZONE";
    private static final String KEY_LAT = "KEY_LAT";
    private static final String KEY_LNG = "KEY_LNG";
    private static final String KEY_TIME = "KEY_TIME";

    /**
     * A day further than this from the asked time is not the asked day.
     */
    private static final long ONE_DAY_SECONDS = 24 * 3600;

    private LinearLayout adsLayout;

    public DayDetailFragment() {
    }

    /**
     * The detail of the day that starts at time, for the place at lat, lng.
     *
     * @param addressName the place's name, shown as title
     * @param timezoneId  the place's time zone id (used when the forecast has no offset)
     * @param lat         the place's latitude
     * @param lng         the place's longitude
     * @param time        the day's time, epoch seconds (DataDay.getTime)
     * @return the fragment
     */
    public static DayDetailFragment newInstance(String addressName, String timezoneId, double lat, double lng, long time) {
        // The values go in the arguments rather than in fields, so they come back when the
        // fragment is recreated.
        DayDetailFragment fragment = new DayDetailFragment();
        Bundle args = new Bundle();
        args.putString(KEY_ADDRESS_NAME, addressName);
        args.putString(KEY_TIMEZONE, timezoneId);
        args.putDouble(KEY_LAT, lat);
        args.putDouble(KEY_LNG, lng);
        args.putLong(KEY_TIME, time);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_day_detail, container, false);
        adsLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_day_detail);
        // With no arguments the coordinates read as 0, 0 and the time as 0, so the lookup almost
        // surely finds no day and the empty text is shown.
        Bundle args = getArguments() != null ? getArguments() : new Bundle();

        ((TextView) rootView.findViewById(R.id.tv_day_detail_address)).setText(args.getString(KEY_ADDRESS_NAME));

        // The key must be built the same way as when the forecast was cached, or the cached
        // forecast is not found and the empty text shows.
        WeatherEntity weather = ApplicationModules.getInstants().getWeatherData(getContext(),
                WeatherUtils.buildLocationKey(args.getDouble(KEY_LAT), args.getDouble(KEY_LNG)));
        DataDay day = findDay(weather, args.getLong(KEY_TIME));
        if (day == null) {
            rootView.findViewById(R.id.ll_day_detail_content).setVisibility(View.GONE);
            rootView.findViewById(R.id.tv_day_detail_empty).setVisibility(View.VISIBLE);
        } else {
            // The zone's offset is taken at the day's own time, so a daylight-saving change
            // between now and that day is applied.
            showDay(rootView, day, placeOffset(weather, args.getString(KEY_TIMEZONE), day.getTime() * 1000L));
        }

        // Same detail-screen state as the list screens, so the same back handling restores the
        // home.
        DailyListFragment.showAsDetailScreen(getActivity());
        refreshAds();
        return rootView;
    }

    @Override
    public void onDestroyView() {
        // Cleared so that refreshAds on a popped screen loads nothing.
        adsLayout = null;
        super.onDestroyView();
    }

    /**
     * Loads the page ad into the screen's ad slot, when ads are on and the network is up. A
     * screen that is not shown (popped, or covered by another detail screen) keeps no slot, so
     * it cannot take the banner from the screen that is.
     */
    public void refreshAds() {
        DailyListFragment.loadPageAd(this, adsLayout);
    }

    /**
     * The forecast's day at time (epoch seconds), else the one nearest to it within a day; null
     * when there is none.
     */
    private static DataDay findDay(WeatherEntity weather, long time) {
        if (weather == null || weather.getDaily() == null || weather.getDaily().getData() == null) {
            return null;
        }
        DataDay nearest = null;
        // The limit is exclusive: a day exactly 86,400 s away is never taken. On equal distance
        // the earlier day in the list stays.
        long nearestDistance = ONE_DAY_SECONDS;
        for (DataDay day : weather.getDaily().getData()) {
            // E.g. asked 1,000,000 and a day at 1,003,600 gives 3,600, within the limit.
            long distance = Math.abs(day.getTime() - time);
            if (distance < nearestDistance) {
                nearest = day;
                nearestDistance = distance;
            }
        }
        return nearest;
    }

    /**
     * The place's UTC offset in milliseconds: the forecast's offset (hours, may be fractional),
     * else the time zone's offset at timeMs, else 0.
     */
    private static int placeOffset(WeatherEntity weather, String timezoneId, long timeMs) {
        try {
            // E.g. an offset of "5.5" hours gives 5.5 × 3,600,000 = 19,800,000 ms. A null or
            // unparsable offset throws and falls through to the time zone.
            return (int) (Float.parseFloat(weather.getOffset()) * DateUtils.HOUR_IN_MILLIS);
        } catch (Exception e) {
            if (timezoneId != null) {
                // An unknown zone id gives GMT, so offset 0.
                return TimeZone.getTimeZone(timezoneId).getOffset(timeMs);
            }
            return 0;
        }
    }

    private void showDay(View rootView, DataDay day, int offsetMs) {
        Context context = getContext();
        // Read as in DailyListFragment: anything but "true" means Celsius or 24-hour.
        boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", context));
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", context));
        long timeMs = day.getTime() * 1000L;

        setText(rootView, R.id.tv_day_detail_date, DateFormatter.formatLocalTime(timeMs, offsetMs, "EEEE", context)
                + " " + DateFormatter.formatLocalDate(timeMs, offsetMs, context));
        ((ImageView) rootView.findViewById(R.id.iv_day_detail_icon))
                .setImageResource(WeatherUtils.getWeatherIconResource(day.getIcon()));
        setText(rootView, R.id.tv_day_detail_summary, WeatherUtils.getLocalizedSummary(day.getSummary(), context));
        setText(rootView, R.id.tv_day_detail_min_max,
                DailyListFragment.formatTemperature(context, day.getTemperatureMin(), isFahrenheit)
                        + " / " + DailyListFragment.formatTemperature(context, day.getTemperatureMax(), isFahrenheit));
        setText(rootView, R.id.tv_day_detail_sunrise,
                DailyListFragment.formatHour(day.getSunriseTime() * 1000L, offsetMs, is12Hour));
        setText(rootView, R.id.tv_day_detail_sunset,
                DailyListFragment.formatHour(day.getSunsetTime() * 1000L, offsetMs, is12Hour));
        // Humidity is a fraction here, e.g. 0.734 shows as 73%.
        setText(rootView, R.id.tv_day_detail_humidity, Math.round(day.getHumidity() * 100.0) + "%");
        setText(rootView, R.id.tv_day_detail_pressure, pressureText(context, day.getPressure()));
        setText(rootView, R.id.tv_day_detail_wind, windText(context, day.getWindSpeed())
                + " " + WeatherUtils.windBearingText(day.getWindBearing(), context));
        // Also a fraction, e.g. 0.25 shows as 25%.
        setText(rootView, R.id.tv_day_detail_precip, Math.round(day.getPrecipProbability() * 100.0) + "%");
        setText(rootView, R.id.tv_day_detail_uv, String.valueOf(day.getUvIndex()));
    }

    /**
     * Pressure (hPa) in the chosen unit: 0 mmHg, 1 hPa (default), 2 atm, 3 mbar.
     */
    private static String pressureText(Context context, double hpa) {
        // Any stored code other than 0, 2 or 3 falls to hPa, not only 1.
        int unit = PreferenceHelper.getIntSPR("key_pressure_unit", context, 1);
        if (unit == 0) {
            return WeatherUtils.toMmHg(hpa) + " " + context.getString(R.string.mmhg_str);
        } else if (unit == 2) {
            return WeatherUtils.toAtm(hpa) + " " + context.getString(R.string.atm_str);
        } else if (unit == 3) {
            return WeatherUtils.toMbar(hpa) + " " + context.getString(R.string.mbar_str);
        }
        return WeatherUtils.toHpa(hpa) + " " + context.getString(R.string.hpa_str);
    }

    /**
     * Wind speed (mph) in the chosen unit: 0 km/h (default), 1 mph, otherwise m/s.
     */
    private static String windText(Context context, double mph) {
        // Any code other than 0 or 1 means m/s.
        int unit = PreferenceHelper.getIntSPR("key_wind_speed_unit", context, 0);
        if (unit == 0) {
            return Math.round(WeatherUtils.toKmh(mph)) + " " + context.getString(R.string.distance_km);
        } else if (unit == 1) {
            return Math.round(mph) + " " + context.getString(R.string.MPH);
        }
        return Math.round(WeatherUtils.toMetersPerSecond(mph)) + " " + context.getString(R.string.distance_mpers);
    }

    private static void setText(View rootView, int id, CharSequence text) {
        ((TextView) rootView.findViewById(id)).setText(text);
    }
}
