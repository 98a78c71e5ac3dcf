package com.gardadex.weather.forecast.accu.network;

import android.content.Context;

import com.gardadex.weather.forecast.accu.activities.BaseActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

/**
 * Finds the current place from the caller's IP address (the iplocation endpoint). One lookup
 * runs at a time. The answer goes to the owner by what it is: an activities.BaseActivity gets
 * onIpLocationSuccess and onLocationResult (or onIpLocationFailed); a RequestCallback gets
 * startFetch(CURRENT_LOCATION_IP, body, null) (or onError). A body without country_code, latitude
 * and longitude counts as a failure.
 */
public class LocationIpRequester {

    private final Context owner;
    /**
     * Volatile because the response lambdas clear it and isRequesting may read it from any thread.
     */
    private volatile boolean requesting;

    public LocationIpRequester(Context owner) {
        this.owner = owner;
    }

    /**
     * True while a lookup is in flight.
     */
    public boolean isRequesting() {
        return requesting;
    }

    /**
     * Starts a lookup; ignored while one is in flight.
     */
    public void requestLocation(Context context) {
        // A second call while one is in flight gets no callback of its own; only the first
        // lookup's answer is delivered.
        if (requesting) {
            return;
        }
        requesting = true;
        final String url = UrlBuilder.getIpLocationUrl();
        // The context passed in wins, and the owner is used when it is null.
        Context appContext = ApiRequest.contextOf(context != null ? context : owner);
        // isLocation decides whether an answered body counts as a location; a body it rejects is
        // delivered as a failure.
        ApiRequest.get(appContext, url, RequestType.CURRENT_LOCATION_IP, false, LocationIpRequester::isLocation,
                body -> {
                    // Cleared before delivery so the owner may start the next lookup from its
                    // callback.
                    requesting = false;
                    deliverSuccess(body, url);
                },
                error -> {
                    requesting = false;
                    deliverFailure(ApiRequest.statusCode(error), ApiRequest.message(error));
                });
    }

    private void deliverSuccess(String body, String url) {
        RequestType type = RequestType.CURRENT_LOCATION_IP;
        // These are not else-if branches: an owner that is both a BaseActivity and a
        // RequestCallback gets both sets of calls.
        if (owner instanceof BaseActivity) {
            ((BaseActivity) owner).onIpLocationSuccess(type, body, url);
            ((BaseActivity) owner).onLocationResult(type, body, url);
        }
        if (owner instanceof RequestCallback) {
            ((RequestCallback) owner).startFetch(type, body, null);
        }
    }

    private void deliverFailure(int code, String message) {
        RequestType type = RequestType.CURRENT_LOCATION_IP;
        if (owner instanceof BaseActivity) {
            ((BaseActivity) owner).onIpLocationFailed(type, code, message);
        }
        if (owner instanceof RequestCallback) {
            ((RequestCallback) owner).onError(type, code, message);
        }
    }

    /**
     * An IP location is a JSON object with country_code, latitude and longitude.
     */
    private static boolean isLocation(String body) {
        try {
            JsonObject json = JsonParser.parseString(body).getAsJsonObject();
            // A country_code that is present but JSON null also fails.
            if (!json.has("country_code") || json.get("country_code").isJsonNull()) {
                return false;
            }
            // Both must read as numbers; a missing one throws.
            json.get("latitude").getAsDouble();
            json.get("longitude").getAsDouble();
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
