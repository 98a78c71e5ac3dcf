package com.gardadex.weather.forecast.accu.weather;

/**
 * Told when the weather lock screen is turned on or off, so every control showing it can follow.
 */
public interface LockScreenListener {

    /**
     * @param locked whether the lock screen is now on
     * @param key    who changed it, e.g. "LOCK_HOME" for the home screen's lock button
     */
    void onLockStateChanged(boolean locked, String key);
}
