package com.gardadex.weather.forecast.accu.models.address;

import java.util.ArrayList;
import java.util.List;

/**
 * Answer of the geocoding endpoints: {"status", "results": [...]} (Gson target; only the results
 * are read).
 */
public class CurrentLocation {

    private ArrayList<AddressLocation> results;

    /**
     * Never null: an answer without "results" reads as an empty list.
     */
    public List<AddressLocation> getResults() {
        // The empty list is kept on the object, so later calls and any additions made by callers
        // share it.
        if (results == null) {
            results = new ArrayList<>();
        }
        return results;
    }
}
