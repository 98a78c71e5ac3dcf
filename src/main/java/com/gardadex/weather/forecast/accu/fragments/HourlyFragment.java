package com.gardadex.weather.forecast.accu.fragments;

import android.content.Context;
import android.os.Bundle;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The hours of a place's forecast (argument KEY_HOURLY, an ArrayList of DataHour): each row
 * shows the time in the chosen 12- or 24-hour format at the place's offset (with the day under
 * it), the icon, the summary and the temperature in the chosen unit. Hours open nothing.
 */
public class HourlyFragment extends DailyFragment {

    public HourlyFragment() {
    }

    @Override
    protected String getHeading() {
        return getString(R.string.detail_hourly_heading);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<DetailListAdapter.Row> buildRows(Bundle args) {
        List<DetailListAdapter.Row> rows = new ArrayList<>();
        // No KEY_HOURLY argument gives an empty list.
        ArrayList<DataHour> hours = null;
        if (args != null) {
            hours = (ArrayList<DataHour>) args.getSerializable("KEY_HOURLY");
        }
        if (hours == null) {
            return rows;
        }
        Context context = getContext();
        boolean isFahrenheit = isFahrenheit();
        boolean is12Hour = is12HourFormat();
        for (DataHour hour : hours) {
            long timeMs = hour.getTime() * 1000L;
            // The subtitle is the short day name, so hours after midnight show the next day.
            rows.add(new DetailListAdapter.Row(formatHour(timeMs, timeOffset, is12Hour),
                    DateFormatter.formatLocalTime(timeMs, timeOffset, "EEE", context),
                    WeatherUtils.getWeatherIconResource(hour.getIcon()),
                    WeatherUtils.getLocalizedSummary(hour.getSummary(), context),
                    formatTemperature(context, hour.getTemperature(), isFahrenheit)));
        }
        return rows;
    }

    /**
     * Overridden to do nothing, so a tap on an hour never runs DailyFragment's day-detail opening.
     */
    @Override
    public void onRowClicked(int position) {
    }
}
