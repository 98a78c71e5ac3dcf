package com.gardadex.weather.forecast.accu.network;

/**
 * Receives the results of the app's requests, on the main thread. Every method has an empty
 * default, so an implementer overrides only the ones its requests use.
 */
public interface RequestCallback {

    /**
     * A request answered; response is the body, url the address requested.
     */
    default void onSuccess(RequestType type, String response, String url) {
    }

    /**
     * A request failed: statusCode is the HTTP status, or -1 when no answer came; message is
     * never null.
     */
    default void onError(RequestType type, int statusCode, String message) {
    }

    /**
     * A result ready to be processed: for a forecast, addressId is the key set with
     * WeatherRequest.setAddressId; for an IP location it is null.
     */
    default void startFetch(RequestType type, String result, String addressId) {
    }

    /**
     * Asks the implementer to run its weather task for a cache key (result).
     */
    default void startWeatherTask(RequestType type, int id, String result) {
    }
}
