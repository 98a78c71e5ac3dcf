package com.gardadex.weather.forecast.accu.network;

import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.google.gson.Gson;

/**
 * Fetches the forecast for a position. The body goes to the callback twice: to
 * onSuccess(type, body, url) and to startFetch(type, body, addressId), so screens and background
 * services each take the form they use. A failure, or a body that is not a forecast, goes to
 * onError(type, status code or -1, message).
 */
public class WeatherRequest {

    /**
     * A Gson instance is thread-safe, so all requests share one.
     */
    private static final Gson GSON = new Gson();

    private final RequestType type;
    private final RequestCallback callback;
    private String addressId;
    /**
     * Volatile because the response lambdas clear it.
     */
    private volatile boolean loading;

    /**
     * A request of type WEATHER_REQUEST.
     */
    public WeatherRequest(RequestCallback callback) {
        this(RequestType.WEATHER_REQUEST, callback);
    }

    public WeatherRequest(RequestType type, RequestCallback callback) {
        this.type = type;
        this.callback = callback;
    }

    /**
     * The key handed to startFetch with the next results, normally lat + "," + lng. Each request
     * keeps the key set when it was sent.
     */
    public void setAddressId(String addressId) {
        this.addressId = addressId;
    }

    /**
     * Marks whether a forecast request is in flight; the request sets it and clears it on its
     * answer, and a caller may clear it after handling a failure.
     */
    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    /**
     * Requests the forecast.
     *
     * @param time epoch seconds of the moment wanted; 0 for now
     */
    public void requestWeather(double lat, double lng, long time) {
        final String url = UrlBuilder.getForecastUrl(lat, lng, time);
        // The key is copied now so that a later setAddressId does not change the key this answer
        // is filed under.
        final String requestAddressId = addressId;
        loading = true;
        ApiRequest.get(ApiRequest.contextOf(callback), url, type, false, WeatherRequest::isForecast,
                body -> {
                    // Cleared before the callbacks so that they may send the next request at once.
                    loading = false;
                    // onSuccess always comes before startFetch, and startFetch gets the key
                    // captured when the request was sent.
                    callback.onSuccess(type, body, url);
                    callback.startFetch(type, body, requestAddressId);
                },
                error -> {
                    loading = false;
                    callback.onError(type, ApiRequest.statusCode(error), ApiRequest.message(error));
                });
    }

    /**
     * A forecast is a JSON object with a "currently" block.
     */
    private static boolean isForecast(String body) {
        try {
            WeatherEntity weather = GSON.fromJson(body, WeatherEntity.class);
            // A body that parses to null, or has no currently block, is not a forecast.
            return weather != null && weather.getCurrently() != null;
        } catch (RuntimeException e) {
            return false;
        }
    }
}
