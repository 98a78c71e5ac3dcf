package com.gardadex.weather.forecast.accu.database;

import android.content.Context;

import com.gardadex.weather.forecast.accu.models.location.Address;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collections;

/**
 * The places the user saved (the list MyLocationActivity edits), kept as one Gson list in the
 * preferences file. The current-location entry and the advertisement entry are never part of it;
 * ApplicationModules.getAddressList puts the current location in front for the screens.
 */
public class Preference {

    private static final String KEY_ADDRESS_LIST = "KEY_ADDRESS_LIST";

    /**
     * The TypeToken keeps the element type, so Gson builds Address objects instead of maps.
     */
    private static final Type ADDRESS_LIST_TYPE = new TypeToken<ArrayList<Address>>() {
    }.getType();

    /**
     * The saved places in the user's order; null when no list was ever saved (or it cannot be
     * read).
     */
    @SuppressWarnings("unchecked")
    public static synchronized ArrayList<Address> getAddressList(Context context) {
        ArrayList<Address> list = (ArrayList<Address>) PreferenceHelper.getObjectSPR(KEY_ADDRESS_LIST, ADDRESS_LIST_TYPE, context);
        if (list != null) {
            // Gson keeps nulls of a hand-edited list; the screens index straight into it.
            list.removeAll(Collections.singleton(null));
        }
        return list;
    }

    /**
     * Replaces the saved places. Null entries, the current-location entry and advertisement
     * entries are left out.
     */
    public static synchronized void saveAddressList(Context context, ArrayList<Address> addresses) {
        // The result is built fresh, so the caller's list is left unchanged.
        ArrayList<Address> places = new ArrayList<>();
        if (addresses != null) {
            for (Address address : addresses) {
                if (address != null && !address.isCurrentAddress && !address.isAdView()) {
                    places.add(address);
                }
            }
        }
        // A null or empty input stores "[]". getAddressList then returns an empty list, not null.
        PreferenceHelper.prefs(context).edit()
                .putString(KEY_ADDRESS_LIST, PreferenceHelper.GSON.toJson(places, ADDRESS_LIST_TYPE))
                .apply();
    }
}
