package com.gardadex.weather.forecast.accu.utils;

import android.content.Context;

import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.GeoPlace;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.Iterator;
import java.util.LinkedHashMap;

/**
 * Remembers where the user is: the country of the last IP lookup, and the place names found for
 * positions. Places are keyed by their coordinates rounded to four decimals (about 11 m), as the
 * callers format them, so a nearby fix finds the name without asking the geocoder again.
 */
public class CountryTracker {

    private static final String KEY_COUNTRY = "KEY_CURRENT_COUNTRY";
    private static final String KEY_PLACES = "KEY_CACHED_PLACES";

    /**
     * The most places kept; the oldest is dropped first.
     */
    private static final int MAX_PLACES = 100;

    /**
     * The stored map's full generic type, so it is read back as a LinkedHashMap of GeoPlace.
     */
    private static final Type PLACES_TYPE = new TypeToken<LinkedHashMap<String, GeoPlace>>() {
    }.getType();

    /**
     * Stores the country of the current place; a null or empty name is ignored.
     */
    public static void updateCountry(Context context, String country) {
        if (country == null || country.isEmpty()) {
            return;
        }
        // Overwrites the previously stored country.
        PreferenceHelper.saveStringSPR(KEY_COUNTRY, country, context);
    }

    /**
     * Caches a place under its latitude and longitude text; a newer place for the same key
     * replaces the older.
     */
    public static synchronized void savePlace(Context context, GeoPlace place) {
        // Without both coordinates there is no key to store the place under.
        if (place == null || place.latitude == null || place.longitude == null) {
            return;
        }
        LinkedHashMap<String, GeoPlace> places = readPlaces(context);
        String key = key(place.latitude, place.longitude);
        // A put of an existing key keeps the key's old position in a LinkedHashMap. Removing it
        // first moves the place to the newest end.
        places.remove(key);
        places.put(key, place);
        Iterator<String> oldest = places.keySet().iterator();
        // Insertion order is age order, so the iterator gives the oldest first; e.g. saving a
        // 101st place drops the first one saved. The iterator is made after the put, so its
        // removals are the map's only change while it runs.
        while (places.size() > MAX_PLACES && oldest.hasNext()) {
            oldest.next();
            oldest.remove();
        }
        // The whole map is written back on each save.
        PreferenceHelper.saveObjectSPR(places, KEY_PLACES, context);
    }

    /**
     * The place cached for these four-decimal coordinates, or null.
     */
    public static synchronized GeoPlace getPlace(Context context, String latitude, String longitude) {
        // The texts must match what savePlace got character for character: "21.0300" and "21.03"
        // are different keys.
        return readPlaces(context).get(key(latitude, longitude));
    }

    @SuppressWarnings("unchecked")
    private static LinkedHashMap<String, GeoPlace> readPlaces(Context context) {
        LinkedHashMap<String, GeoPlace> places =
                (LinkedHashMap<String, GeoPlace>) PreferenceHelper.getObjectSPR(KEY_PLACES, PLACES_TYPE, context);
        // Nothing stored yet gives an empty map, so savePlace can always add to it.
        return places != null ? places : new LinkedHashMap<>();
    }

    /**
     * "lat|lng": the bar keeps keys apart even where the locale writes decimal commas.
     */
    private static String key(String latitude, String longitude) {
        return latitude + "|" + longitude;
    }
}
