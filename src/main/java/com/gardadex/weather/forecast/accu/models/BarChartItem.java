package com.gardadex.weather.forecast.accu.models;

/**
 * One bar of the daily temperature chart: the day's spread (value) between min and max, drawn
 * against progressMax, the largest spread of the list.
 */
public class BarChartItem {

    public int value;
    public int min;
    public int max;
    public int progressMax;

    /**
     * progressMax is not set here. It stays 0 until the list's largest spread is assigned.
     */
    public BarChartItem(int value, int min, int max) {
        this.value = value;
        this.min = min;
        this.max = max;
    }
}
