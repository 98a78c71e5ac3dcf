/*
 * Decides on each broadcast whether to start the lock screen service or hand the event to the
 * shared screen-event handler. When phone-state access is granted, it first reads the current call
 * state and updates the ringing and in-call flags. The lock screen starts only on screen-on or
 * boot, and only while no call rings or is active, lock screens are allowed and the stored lock
 * screen preference is on.
 */
package com.gardadex.weather.forecast.accu.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.ConnectionChecker;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.utility.DebugLog;

public class LockScreenReceiver extends BroadcastReceiver {
    /**
     * The flags keep their last values between broadcasts handled by the same instance; when phone
     * state cannot be read, they are not updated at all.
     */
    public volatile boolean ringing = false;
    public volatile boolean inCall = false;
    private PreferenceHelper prefs = new PreferenceHelper();

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (ConnectionChecker.getInstance().canReadPhoneState(context)) {
            TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            int state = telephony.getCallState();
            switch (state) {
                case TelephonyManager.CALL_STATE_RINGING:
                    DebugLog.loge("CALL_STATE_RINGING");
                    break;
                case TelephonyManager.CALL_STATE_OFFHOOK:
                    DebugLog.loge("CALL_STATE_OFFHOOK");
                    break;
                case TelephonyManager.CALL_STATE_IDLE:
                    DebugLog.loge("CALL_STATE_IDLE");
                    break;
                default:
                    break;
            }
            // Ringing sets only the ringing flag, so inCall keeps its previous value; idle clears
            // both flags, and off-hook marks an active call.
            if (state == TelephonyManager.CALL_STATE_RINGING) {
                ringing = true;
            } else if (state == TelephonyManager.CALL_STATE_IDLE) {
                ringing = false;
                inCall = false;
            } else if (state == TelephonyManager.CALL_STATE_OFFHOOK) {
                ringing = false;
                inCall = true;
            }
        }
        // Any other action, a ringing or active call, or a disabled preference falls through to
        // the screen-event handler instead.
        if (WeatherUtils.canShowLockScreen(context) && (action.equals(Intent.ACTION_SCREEN_ON)
                || action.equals(Intent.ACTION_BOOT_COMPLETED)) && !inCall && !ringing && prefs.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
            try {
                Intent lockIntent = new Intent(context, LockScreen.class);
                //Make sure lock screen is not running
                context.stopService(lockIntent);
                lockIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                context.startService(lockIntent);
            } catch (Exception e) {
                DebugLog.loge(e);
            }
        } else {
            WeatherUtils.handleScreenEvent(context);
        }
    }
}
