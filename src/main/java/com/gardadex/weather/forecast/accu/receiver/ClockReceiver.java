package com.gardadex.weather.forecast.accu.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

/**
 * Redraws the home-screen widgets every minute (ACTION_TIME_TICK) and when the language changes
 * (ACTION_LOCALE_CHANGED), so their clock and texts stay current. Both broadcasts reach only a
 * receiver registered at run time: WidgetState.registerClockReceiver does that.
 */
public class ClockReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or a null action is ignored.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String action = intent.getAction();
        // Any other action is ignored, even if the receiver is registered with a wider filter.
        if (Intent.ACTION_TIME_TICK.equals(action) || Intent.ACTION_LOCALE_CHANGED.equals(action)) {
            WeatherUtils.updateWidgets(context);
        }
    }
}
