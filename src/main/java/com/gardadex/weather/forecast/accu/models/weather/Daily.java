package com.gardadex.weather.forecast.accu.models.weather;

import java.util.ArrayList;

/**
 * The "daily" block of a forecast: one entry per day, today first.
 */
public class Daily {

    private ArrayList<DataDay> data;

    /**
     * Never null: a block without "data" reads as an empty list.
     */
    public ArrayList<DataDay> getData() {
        // The empty list is stored, so changes callers make to it stay with this block.
        if (data == null) {
            data = new ArrayList<>();
        }
        return data;
    }
}
