package com.gardadex.weather.forecast.accu.weather;

import com.gardadex.weather.forecast.accu.network.RequestCallback;

/**
 * A screen that receives weather answers: the RequestCallback of a WeatherRequest.
 */
public interface WeatherResponseListener extends RequestCallback {
}
