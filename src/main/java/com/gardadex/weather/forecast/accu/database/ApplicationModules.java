package com.gardadex.weather.forecast.accu.database;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * The app's data on top of the preferences: the list of places the screens show, the current
 * address, and the weather cache. Cached forecasts are stored per place under the key
 * lat + "," + lng (the raw double text), each with the time it was fetched.
 */
public class ApplicationModules {

    /**
     * Value handed to PreferenceHelper.saveKeyWeatherDataCurAllChange when the current location
     * changed and its weather must be fetched again.
     */
    public static final boolean IS_NEED_UPDATE_CURRENT = true;

    private static final String KEY_CURRENT_LOCATION = "KEY_CURRENT_LOCATION";
    private static final String KEY_OBJECT_ADDRESS = "KEY_OBJECT_ADDRESS";

    /**
     * Prefix of the weather cache's preference keys, e.g. "KEY_WEATHER_DATA_21.03,105.85".
     */
    private static final String KEY_WEATHER_PREFIX = "KEY_WEATHER_DATA_";

    /**
     * Created lazily by the synchronized getInstants, so only one instance exists.
     */
    private static ApplicationModules instance;

    private ApplicationModules() {
    }

    public static synchronized ApplicationModules getInstants() {
        if (instance == null) {
            instance = new ApplicationModules();
        }
        return instance;
    }

    /**
     * The places the screens show. When the current-location setting is on, the current address
     * comes first: the stored one, or a "current location" entry without geometry until a fix
     * arrives. The saved places follow. Never null.
     */
    public static List<Address> getAddressList(Context context) {
        List<Address> addresses = new ArrayList<>();
        // An unset setting reads as false, so no current-location entry is added.
        if (new PreferenceHelper().getBooleanSPR(KEY_CURRENT_LOCATION, context)) {
            Address current = getCurrentAddress(context);
            if (current == null) {
                // This placeholder is built on each call and never stored; it has no geometry
                // until a fix arrives.
                current = new Address(context.getString(R.string.txt_current_location), false);
                current.isCurrentAddress = true;
            }
            addresses.add(current);
        }
        // Null when no list was ever saved. The result is then only the current entry, or empty.
        List<Address> saved = Preference.getAddressList(context);
        if (saved != null) {
            addresses.addAll(saved);
        }
        return addresses;
    }

    /**
     * The stored current-location address (marked isCurrentAddress), or null when no location
     * has been found yet.
     */
    public static Address getCurrentAddress(Context context) {
        Address current = (Address) PreferenceHelper.getObjectSPR(KEY_OBJECT_ADDRESS, Address.class, context);
        if (current != null) {
            // Every address read from this key is marked current, whatever the stored JSON holds.
            current.isCurrentAddress = true;
        }
        return current;
    }

    /**
     * Caches a forecast under its "lat,lng" key. An entity never stamped gets the current time as
     * its updated time.
     */
    public synchronized void saveWeatherData(Context context, String latLngKey, WeatherEntity weather) {
        if (latLngKey == null || weather == null) {
            return;
        }
        // 0 means never stamped. An entity with a stamp keeps it, so saving a cached forecast
        // again does not make it look fresh.
        if (weather.getUpdatedTime() == 0) {
            weather.setUpdatedTime(System.currentTimeMillis());
        }
        // For example, "KEY_WEATHER_DATA_21.03,105.85". The key text must match the one
        // getWeatherData reads exactly.
        PreferenceHelper.saveObjectSPR(weather, KEY_WEATHER_PREFIX + latLngKey, context);
    }

    /**
     * The cached forecast for a "lat,lng" key, or null.
     */
    public synchronized WeatherEntity getWeatherData(Context context, String latLngKey) {
        if (latLngKey == null) {
            return null;
        }
        return (WeatherEntity) PreferenceHelper.getObjectSPR(KEY_WEATHER_PREFIX + latLngKey, WeatherEntity.class, context);
    }

    /**
     * Drops, from every cached forecast, the hourly entries whose hour is over, so the hourly
     * lists start at the current hour. Entries that cannot be read are removed.
     */
    public synchronized void clearOldDataOfHourlyWeather(Context context) {
        SharedPreferences prefs = PreferenceHelper.prefs(context);
        long now = System.currentTimeMillis();
        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
            String key = entry.getKey();
            if (!key.startsWith(KEY_WEATHER_PREFIX)) {
                continue;
            }
            WeatherEntity weather = (WeatherEntity) PreferenceHelper.getObjectSPR(key, WeatherEntity.class, context);
            if (weather == null) {
                // A cache entry whose JSON cannot be read as a WeatherEntity is removed.
                prefs.edit().remove(key).apply();
                continue;
            }
            if (weather.getHourly() == null) {
                continue;
            }
            boolean changed = false;
            Iterator<DataHour> hours = weather.getHourly().getData().iterator();
            while (hours.hasNext()) {
                DataHour hour = hours.next();
                // The time is in seconds. An entry stamped 14:00 is kept until 15:00, while its
                // hour runs. Null entries are dropped too.
                if (hour == null || hour.getTime() * 1000L + DateUtils.HOUR_IN_MILLIS <= now) {
                    hours.remove();
                    changed = true;
                }
            }
            // Only a forecast that lost entries is written back.
            if (changed) {
                PreferenceHelper.saveObjectSPR(weather, key, context);
            }
        }
    }
}
