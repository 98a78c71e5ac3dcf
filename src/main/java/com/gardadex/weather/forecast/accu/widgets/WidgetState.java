/*
 * Holds widget state in two places: a JSON object in preferences that maps each widget id to the
 * place key and list index it shows, and static in-memory fields that mark which widgets and
 * places are being refreshed. The JSON outlives the process, while the static fields last only as
 * long as it does. Readers fall back to -1 or an empty key when an entry is missing or cannot be
 * parsed.
 */
package com.gardadex.weather.forecast.accu.widgets;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.receiver.ClockReceiver;
import com.utility.DebugLog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class WidgetState {

    private static Map<String, Bitmap> bitmapCache = new HashMap<>();

    /**
     * Widget id to the key of the place being refreshed for it; an empty string means the refresh
     * is finished, so entries are blanked rather than removed.
     */
    private static Map<Integer, String> widgetAddressIds = new HashMap<>();

    /**
     * Place keys with a refresh under way; bindWidgetViews checks it so a place with no data is
     * not requested a second time.
     */
    public static List<String> refreshingAddressIds = new ArrayList<>();

    private static ClockReceiver clockReceiver;

    /**
     * Refreshing means the widget has an entry with a non-empty key; a widget never marked returns
     * false.
     */
    public static boolean isWidgetRefreshing(int appWidgetId) {
        return widgetAddressIds.containsKey(appWidgetId) &&
                !widgetAddressIds.get(appWidgetId).isEmpty();
    }

    public static int getAddressPosition(Context context, int appWidgetId) {
        try {
            String widgetContent = PreferenceHelper.getWidgetIDUpdateDate(context);
            // An empty stored string is read as an empty object, so getJSONObject fails for the id
            // and the method returns -1.
            if (widgetContent.isEmpty()) {
                widgetContent = "{}";
            }
            JSONObject widgetObj = new JSONObject(widgetContent);
            JSONObject widgetEntry = widgetObj.getJSONObject(String.valueOf(appWidgetId));
            return widgetEntry.getInt("address_position");
        } catch (Exception e) {
            return -1;
        }
    }

    public static void unregisterClockReceiver(Context context) {
        try {
            context.unregisterReceiver(clockReceiver);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Only the first widget found with this key is blanked; other widgets showing the same place
     * keep their mark.
     */
    public static void clearWidgetForAddress(String addressId) {
        for (Map.Entry<Integer, String> entry : widgetAddressIds.entrySet()) {
            Integer id = entry.getKey();
            String adrId = entry.getValue();
            if (adrId.equals(addressId)) {
                widgetAddressIds.put(id, "");
                break;
            }
        }
    }

    public static void registerClockReceiver(Context context) {
        try {
            IntentFilter filter = new IntentFilter();
            filter.addAction(Intent.ACTION_TIME_TICK);
            filter.addAction(Intent.ACTION_LOCALE_CHANGED);
            clockReceiver = new ClockReceiver();
            context.registerReceiver(clockReceiver, filter);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    public static void setWidgetAddress(int appWidgetId, String addressId) {
        widgetAddressIds.put(appWidgetId, addressId);
    }

    public static void clearWidgetState(Context context) {
        try {
            // Drops every widget's saved position and key at once, together with both in-memory
            // maps.
            PreferenceHelper.saveWidgetIDUpdateDate(context, "");
            bitmapCache.clear();
            widgetAddressIds.clear();
        } catch (Exception ignored) {
        }
    }

    /**
     * Reads the whole object, replaces this widget's entry and writes it back, so other widgets'
     * entries stay; for widget 12 the entry becomes
     * {"12":{"address_id":key,"address_position":index}}. Any failure leaves the stored value as
     * it was.
     */
    public static void saveWidgetState(Context context, int appWidgetId, String addressId, int index) {
        try {
            String widgetContent = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetContent.isEmpty()) {
                widgetContent = "{}";
            }
            JSONObject widgetObj = new JSONObject(widgetContent);
            JSONObject widgetEntry = new JSONObject();
            widgetEntry.put("address_id", addressId);
            widgetEntry.put("address_position", index);
            widgetObj.put(String.valueOf(appWidgetId), widgetEntry);
            PreferenceHelper.saveWidgetIDUpdateDate(context, widgetObj.toString());
        } catch (Exception ignored) {
        }
    }

    public static String getWidgetAddressId(Context context, int appWidgetId) {
        try {
            String widgetContent = PreferenceHelper.getWidgetIDUpdateDate(context);
            if (widgetContent.isEmpty()) {
                widgetContent = "{}";
            }
            JSONObject widgetObj = new JSONObject(widgetContent);
            JSONObject widgetEntry = widgetObj.getJSONObject(String.valueOf(appWidgetId));
            return widgetEntry.getString("address_id");
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
        // Also reached when there is no entry for the widget, after the exception is logged.
        return "";
    }
}
