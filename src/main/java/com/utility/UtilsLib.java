package com.utility;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.widget.Toast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Small general helpers: network state, toasts, date text and dp conversion.
 */
public class UtilsLib {

    private UtilsLib() {
    }

    /**
     * Whether an active network connection exists.
     */
    @SuppressWarnings("deprecation")
    public static boolean isNetworkConnect(Context context) {
        // A null context counts as no network rather than an error.
        if (context == null) return false;
        try {
            ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            if (manager == null) return false;
            NetworkInfo info = manager.getActiveNetworkInfo();
            // "Connected" is the system's view of the link; it does not prove that a server can be
            // reached.
            return info != null && info.isConnected();
        } catch (Exception e) {
            DebugLog.loge(e);
            return false;
        }
    }

    /**
     * Shows a short toast; from a worker thread it is posted to the main thread.
     */
    public static void showToast(final Context context, final String message) {
        if (context == null) return;
        Runnable show = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
            }
        };
        // Toasts need a looper thread. Any other thread, even one with its own looper, posts to
        // the main thread, so the toast shows after this returns.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            show.run();
        } else {
            new Handler(Looper.getMainLooper()).post(show);
        }
    }

    /**
     * An instant (epoch milliseconds) in the device's zone with the given pattern, e.g.
     * getDateTime(t, "dd-MM-yyyy HH:mm:ss").
     */
    public static String getDateTime(long millis, String pattern) {
        // A new formatter on each call, because SimpleDateFormat is not thread-safe. An invalid
        // pattern throws IllegalArgumentException.
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    /**
     * Density-independent pixels to pixels, rounded.
     */
    public static int convertDPtoPixel(Context context, int dp) {
        // Math.round rounds halves up: 10 dp at density 2.0 gives 20 px, and 3 dp at density 1.5
        // gives 4.5, which becomes 5.
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }

    /**
     * Relaxes the StrictMode VM policy to none, so that e.g. sharing a file:// URI does not end
     * the process. Only the VM policy is touched; no exception is caught or hidden.
     */
    public static void preventCrashError(Context context) {
        // An empty builder means no VM checks at all. This replaces any VM policy set earlier for
        // the whole process, and the context is not used.
        StrictMode.setVmPolicy(new StrictMode.VmPolicy.Builder().build());
    }
}
