package com.gardadex.weather.forecast.accu.base;

/**
 * Marker for the screen side of a presenter. Screens extend it with the callbacks their
 * presenter needs (see RadarView).
 */
public interface BaseView {
}
