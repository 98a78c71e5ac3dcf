package com.gardadex.weather.forecast.accu.service;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.Currently;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.utility.DebugLog;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * The lock screen itself: an overlay window (draw-over-apps permission) with the time, the date
 * and the cached weather of the current place. LockScreenReceiver stops and starts this service on
 * screen-on, so each start shows a fresh window. The unlock control removes the window, stops the
 * service and sends "com.gardadex.weather.forecast.accu.unlock", on which MainActivity syncs its
 * lock icon and the drawer.
 */
public class LockScreen extends Service {

    /**
     * Sent with setPackage in unlock, so only this app receives it.
     */
    private static final String ACTION_UNLOCK = "com.gardadex.weather.forecast.accu.unlock";

    private WindowManager windowManager;
    private View lockView;
    /**
     * Guards unregisterReceiver, which throws for a receiver that is not registered.
     */
    private boolean tickRegistered = false;

    /**
     * Keeps the clock current while the window is shown.
     */
    private final BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            updateClock();
        }
    };

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Without the permission the window cannot be added, so nothing is shown.
        if (!WeatherUtils.canDrawOverlays(this)) {
            // START_NOT_STICKY means the system does not recreate a killed service; the next
            // screen-on starts it again.
            stopSelf();
            return START_NOT_STICKY;
        }
        // A window already on screen is kept, and only its contents are refreshed below.
        if (lockView == null && !showLockScreen()) {
            stopSelf();
            return START_NOT_STICKY;
        }
        // Runs on every start, so a repeat start repaints with the latest cached weather.
        bindViews();
        // A start after boot comes from LockScreenReceiver alone; the arming service is started
        // again here so later screen-on events are heard too.
        if (new PreferenceHelper().getBooleanSPR("KEY_LOCK_SCREEN", this)) {
            // A refused start is only logged, and the window already shown stays up.
            try {
                startService(new Intent(this, ServiceLockScreen.class));
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        removeLockScreen();
        super.onDestroy();
    }

    /**
     * Inflates the lock screen and adds it as a full-screen overlay window. Returns false when the
     * window manager refuses it.
     */
    @SuppressWarnings("deprecation")
    private boolean showLockScreen() {
        windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        if (windowManager == null) {
            return false;
        }
        // TYPE_APPLICATION_OVERLAY is the overlay type from API 26; older releases use TYPE_PHONE.
        int type = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
                : WindowManager.LayoutParams.TYPE_PHONE;
        // MATCH_PARENT both ways with FLAG_LAYOUT_IN_SCREEN covers the whole display, and
        // FLAG_SHOW_WHEN_LOCKED keeps the window above the keyguard.
        WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.MATCH_PARENT,
                WindowManager.LayoutParams.MATCH_PARENT,
                type,
                WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                        | WindowManager.LayoutParams.FLAG_FULLSCREEN
                        | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED,
                PixelFormat.TRANSLUCENT);

        // With no parent, the layout root's own layout params are dropped and the params above
        // apply.
        View view = LayoutInflater.from(this).inflate(R.layout.view_lock_screen, null);
        view.findViewById(R.id.ll_lock_unlock).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                unlock();
            }
        });
        // addView can throw, for example when the window type is refused. The false return then
        // makes onStartCommand stop the service.
        try {
            windowManager.addView(view, params);
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
        // Set only after addView succeeds, so removeLockScreen never removes a view that was not
        // added.
        lockView = view;

        // ACTION_TIME_TICK reaches only receivers registered at run time, as this one is.
        IntentFilter filter = new IntentFilter(Intent.ACTION_TIME_TICK);
        try {
            // RECEIVER_NOT_EXPORTED keeps other apps from sending to it, while system broadcasts
            // such as the tick still arrive.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(timeTickReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(timeTickReceiver, filter);
            }
            // Set only when registration succeeded. Without it the window stays up but the clock
            // stops at the last bind.
            tickRegistered = true;
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        return true;
    }

    /**
     * Fills the window: the clock, the date and the weather of the current place from the cache
     * (no request is made here). Without a place or cached weather the weather views show "--".
     */
    private void bindViews() {
        if (lockView == null) {
            return;
        }
        updateClock();

        TextView addressView = lockView.findViewById(R.id.tv_lock_address);
        TextView temperatureView = lockView.findViewById(R.id.tv_lock_temperature);
        TextView summaryView = lockView.findViewById(R.id.tv_lock_summary);
        ImageView weatherIcon = lockView.findViewById(R.id.iv_lock_weather);

        // This uses the same place choice as the notification, so both show one place.
        Address address = NotificationService.findCurrentPlace(this);
        WeatherEntity weather = null;
        if (address != null) {
            addressView.setText(address.getFormatted_address());
            double lat = address.getGeometry().getLocation().getLat();
            double lng = address.getGeometry().getLocation().getLng();
            // Reads the cache only. The lat,lng key matches the one NotificationService saves
            // under.
            weather = ApplicationModules.getInstants().getWeatherData(this, WeatherUtils.buildLocationKey(lat, lng));
        } else {
            addressView.setText(R.string.svc_lock_no_place);
        }

        if (weather != null && weather.getCurrently() != null) {
            Currently currently = weather.getCurrently();
            temperatureView.setText(NotificationService.formatTemperature(this, currently.getTemperature()));
            summaryView.setText(WeatherUtils.getLocalizedSummary(currently.getSummary(), this));
            weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currently.getIcon()));
            int background = WeatherUtils.backgroundForIcon(currently.getIcon());
            // A result of 0 means the icon has no background, so the layout's own background
            // stays.
            if (background != 0) {
                lockView.setBackgroundResource(background);
            }
        } else {
            temperatureView.setText(R.string.svc_placeholder);
            summaryView.setText(R.string.svc_placeholder);
            weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(""));
        }
    }

    /**
     * The time follows the app's 12/24-hour setting (KEY_FORMAT_TIME_12H, stored as "true" or
     * "false"); the date is in the device language.
     */
    private void updateClock() {
        if (lockView == null) {
            return;
        }
        // A missing value or anything other than "true" (in any case) parses as false, so 24-hour
        // is the default.
        boolean is12Hour = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));
        Date now = new Date();
        // The formatters are built on each call because SimpleDateFormat is not thread-safe. At
        // 14:05, "hh:mm a" gives 02:05 PM and "HH:mm" gives 14:05.
        String time = new SimpleDateFormat(is12Hour ? "hh:mm a" : "HH:mm", Locale.getDefault()).format(now);
        String date = new SimpleDateFormat("EEEE, dd MMMM", Locale.getDefault()).format(now);
        ((TextView) lockView.findViewById(R.id.tv_lock_time)).setText(time);
        ((TextView) lockView.findViewById(R.id.tv_lock_date)).setText(date);
    }

    private void unlock() {
        // The window goes first, so it is already gone when MainActivity reacts to the broadcast.
        removeLockScreen();
        Intent unlockIntent = new Intent(ACTION_UNLOCK);
        unlockIntent.setPackage(getPackageName());
        sendBroadcast(unlockIntent);
        // stopSelf leads to onDestroy, whose second removeLockScreen finds nothing left to remove.
        stopSelf();
    }

    private void removeLockScreen() {
        if (tickRegistered) {
            try {
                unregisterReceiver(timeTickReceiver);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
            tickRegistered = false;
        }
        // windowManager is null when showLockScreen never ran.
        if (lockView != null && windowManager != null) {
            try {
                windowManager.removeView(lockView);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        }
        // Cleared even when removeView threw, so the next start adds a fresh window.
        lockView = null;
    }
}
