package com.gardadex.weather.forecast.accu.custom;

import android.content.Context;

import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.formatter.IValueFormatter;

/**
 * The label drawn above each point of the home page's hourly temperature chart: the value,
 * rounded, with a degree sign, e.g. 21.6 gives "22°". The values are already in the chosen unit.
 */
public class ChartValueFormatter implements IValueFormatter {

    /**
     * @param context the chart's context (the labels need no resources)
     */
    public ChartValueFormatter(Context context) {
    }

    @Override
    public String getFormattedValue(float value, Entry entry, int dataSetIndex) {
        // Math.round rounds halves up: 21.5 gives "22°", -0.5 gives "0°", -1.5 gives "-1°".
        return Math.round(value) + "°";
    }
}
