package com.gardadex.weather.forecast.accu.weather;

import android.os.SystemClock;
import android.view.View;

/**
 * A click listener that ignores a second click coming within {@link #MIN_CLICK_INTERVAL_MS} of
 * the last one it passed on, so a double tap does not open a screen twice.
 */
public abstract class SingleClickListener implements View.OnClickListener {

    /**
     * Clicks closer together than this (in ms) count as one.
     */
    private static final long MIN_CLICK_INTERVAL_MS = 600;

    private long lastClickTime = 0;

    @Override
    public final void onClick(View v) {
        long now = SystemClock.elapsedRealtime();
        // Zero means no click yet, so the first click always passes; elapsedRealtime ignores
        // wall-clock changes.
        if (lastClickTime != 0 && now - lastClickTime < MIN_CLICK_INTERVAL_MS) {
            return;
        }
        // Only passed clicks restart the window: taps 400 ms apart pass every other one.
        lastClickTime = now;
        onSingleClick(v);
    }

    /**
     * A click that was not a repeat.
     *
     * @param v the clicked view
     */
    public abstract void onSingleClick(View v);
}
