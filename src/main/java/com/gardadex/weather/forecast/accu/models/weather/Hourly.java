package com.gardadex.weather.forecast.accu.models.weather;

import java.util.ArrayList;

/**
 * The "hourly" block of a forecast: one entry per hour, oldest first.
 */
public class Hourly {

    private ArrayList<DataHour> data;

    /**
     * Never null: a block without "data" reads as an empty list.
     */
    public ArrayList<DataHour> getData() {
        // The empty list is stored, so changes callers make to it stay with this block.
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }
}
