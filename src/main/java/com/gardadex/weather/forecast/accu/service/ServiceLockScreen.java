package com.gardadex.weather.forecast.accu.service;

import android.app.Service;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.IBinder;

import com.utility.DebugLog;

/**
 * Keeps the lock screen armed. ACTION_SCREEN_ON is delivered only to receivers registered at run
 * time, so while this service runs it holds a LockScreenReceiver registered for it; the receiver
 * then starts LockScreen. MainActivity starts the service when the lock screen is turned on and
 * stops it when it is turned off. It is sticky, so the system starts it again after killing it.
 */
public class ServiceLockScreen extends Service {

    /**
     * Null exactly while no receiver is registered; both register and unregister test this field
     * first.
     */
    private LockScreenReceiver lockScreenReceiver;

    @Override
    public IBinder onBind(Intent intent) {
        // No binding: the service is only started and stopped.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registering here too means the receiver is in place even when the service is created
        // before any start command.
        registerLockReceiver();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on every start. It does nothing while registered, and tries again after an earlier
        // attempt failed and left the field null.
        registerLockReceiver();
        // On a sticky restart the intent is null; nothing here reads it.
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        unregisterLockReceiver();
        super.onDestroy();
    }

    /**
     * Registers the screen-on receiver once; a second call while it is registered does nothing.
     */
    private void registerLockReceiver() {
        if (lockScreenReceiver != null) {
            return;
        }
        lockScreenReceiver = new LockScreenReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        try {
            // Screen-on is a system broadcast, so a receiver that is not exported still gets it.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                registerReceiver(lockScreenReceiver, filter, RECEIVER_NOT_EXPORTED);
            } else {
                registerReceiver(lockScreenReceiver, filter);
            }
        } catch (Exception e) {
            DebugLog.loge(e);
            // Back to null, so the next start command tries again.
            lockScreenReceiver = null;
        }
    }

    private void unregisterLockReceiver() {
        if (lockScreenReceiver == null) {
            return;
        }
        try {
            unregisterReceiver(lockScreenReceiver);
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        // Cleared even when unregistering threw, so a later registration builds a fresh receiver.
        lockScreenReceiver = null;
    }
}
