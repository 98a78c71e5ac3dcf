/*
 * Keeps track of which saved place each home-screen widget shows and moves that choice forward,
 * backward or into range. Each call rebuilds the place list through getPlaces and reads the
 * widget's stored index from WidgetState. It then picks a new index and writes the place's
 * location key and that index back with WidgetState.saveWidgetState, keyed by widget id. The next
 * and previous methods then ask WeatherUtils.updateWidgets to redraw, while selectAddress returns
 * the place so its caller can draw it.
 */
package com.gardadex.weather.forecast.accu.widgets;

import android.content.Context;

import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.List;

public class WidgetDataHelper {

    /**
     * Looks up stored weather by the location key built from a place's coordinates; the widget
     * load task calls it off the main thread.
     */
    public WeatherEntity fetchWeather(Context context, String addressId) {
        return ApplicationModules.getInstants().getWeatherData(context, addressId);
    }

    /**
     * The places the widgets move through: the app's list without the "current location" entry
     * that has no coordinates yet (no fix), as a widget shows and caches a place by them.
     */
    private List<Address> getPlaces(Context context) {
        List<Address> places = new ArrayList<>();
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address != null && address.getGeometry() != null && address.getGeometry().getLocation() != null) {
                places.add(address);
            }
        }
        return places;
    }

    public void showPreviousAddress(Context context, int appWidgetId) {
        // The list is rebuilt on every call, so a stored index refers to whatever order the app's
        // list has now.
        List<Address> addressList = getPlaces(context);
        int position = WidgetState.getAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps backwards: an index at or below zero, or past the end (including -1 when
            // nothing is stored), moves to the last place; with three places, 0 or -1 becomes 2
            // and 2 becomes 1.
            if (position <= 0 || position > (addressList.size() - 1)) {
                Address address = addressList.get(addressList.size() - 1);
                WidgetState.saveWidgetState(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), addressList.size() - 1);
            } else {
                position = position - 1;
                Address address = addressList.get(position);
                WidgetState.saveWidgetState(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), position);
            }
        }
        // Redraws all widgets even when the list is empty and nothing was saved.
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetState.getAddressPosition(context, appWidgetId));
    }

    public Address selectAddress(Context context, int position, int appWidgetId) {
        List<Address> addressList = getPlaces(context);
        Address address = null;
        if (!addressList.isEmpty()) {
            // Clamps rather than wraps: with three places a stored -1 becomes 0 and a stale 7
            // becomes 2, and the clamped index is saved back.
            if (position < 0) {
                position = 0;
            }
            if (position >= addressList.size()) {
                position = addressList.size() - 1;
            }
            address = addressList.get(position);
            WidgetState.saveWidgetState(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), position);
        } else {
            // With no usable place the widget entry is reset to an empty key and index 0, and null
            // tells the caller to draw the empty layout.
            WidgetState.saveWidgetState(context, appWidgetId, "", 0);
        }
        return address;
    }

    public void showNextAddress(Context context, int appWidgetId) {
        List<Address> addressList = getPlaces(context);
        int position = WidgetState.getAddressPosition(context, appWidgetId);
        DebugLog.logd("[" + appWidgetId + "]: " + position);
        if (!addressList.isEmpty()) {
            // Wraps forwards: the last index or anything beyond it goes to 0, and an unset -1 is
            // below the end, so it steps to 0 as well; with three places, 1 becomes 2 and 2
            // becomes 0.
            if (position >= (addressList.size() - 1)) {
                Address address = addressList.get(0);
                WidgetState.saveWidgetState(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), 0);
            } else {
                position = position + 1;
                Address address = addressList.get(position);
                WidgetState.saveWidgetState(context, appWidgetId, WeatherUtils.buildLocationKey(address.getGeometry().getLocation().getLat(), address.getGeometry().getLocation().getLng()), position);
            }
        }
        WeatherUtils.updateWidgets(context);
        DebugLog.logd("-> [" + appWidgetId + "]: " + WidgetState.getAddressPosition(context, appWidgetId));
    }
}
