package com.gardadex.weather.forecast.accu.utils;

import android.content.Context;
import android.text.format.DateFormat;

import androidx.core.os.ConfigurationCompat;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Date and time text for the screens and widgets.
 *
 * A place's times are shown in the place's own zone, given as its UTC offset in milliseconds
 * (offsetMs): the instant is shifted by the offset and formatted in a UTC-based formatter, so
 * e.g. 12:00 UTC with an offset of 19800000 (+05:30) gives "17:30". Today's day and date (the
 * widgets' date line) follow the device's zone.
 */
public class DateFormatter {

    /**
     * UTC so the shifted instant prints as is. The device's zone would add its own offset on top.
     */
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    private DateFormatter() {
    }

    /**
     * The current time at a place, e.g. formatCurrentTime(offset, "HH:mm").
     */
    public static String formatCurrentTime(int offsetMs, String pattern) {
        return formatTimestamp(System.currentTimeMillis(), offsetMs, pattern);
    }

    /**
     * An instant (epoch milliseconds) as a place's local time, in the default locale. Returns null
     * only for an invalid pattern.
     */
    public static String formatTimestamp(long timeMs, int offsetMs, String pattern) {
        return formatShifted(timeMs, offsetMs, pattern, Locale.getDefault());
    }

    /**
     * An instant (epoch milliseconds) as a place's local time, in the app's display locale, e.g.
     * the day name with "EEE". Returns null only for an invalid pattern.
     */
    public static String formatLocalTime(long timeMs, int offsetMs, String pattern, Context context) {
        return formatShifted(timeMs, offsetMs, pattern, displayLocale(context));
    }

    /**
     * An instant (epoch milliseconds) as a place's local date (month and day), in the app's
     * display locale, e.g. "Mar 5".
     */
    public static String formatLocalDate(long timeMs, int offsetMs, Context context) {
        Locale locale = displayLocale(context);
        // The best pattern orders month and day for the locale, e.g. "Mar 5" in English and day
        // first in many others.
        return formatShifted(timeMs, offsetMs, DateFormat.getBestDateTimePattern(locale, "MMMd"), locale);
    }

    /**
     * Today in the device's zone with the given pattern, in the app's display locale, e.g. the
     * day name with "EEE".
     */
    public static String formatCurrentDate(Context context, String pattern) {
        try {
            // Unlike formatShifted, no zone is set, so the device's zone applies.
            SimpleDateFormat format = new SimpleDateFormat(pattern, displayLocale(context));
            return format.format(new Date());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Today's date (month and day) in the device's zone, in the app's display locale, e.g.
     * "Mar 5".
     */
    public static String getCurrentDate(Context context) {
        Locale locale = displayLocale(context);
        return formatCurrentDate(context, DateFormat.getBestDateTimePattern(locale, "MMMd"));
    }

    /**
     * Formats timeMs + offsetMs in a UTC formatter; null for an invalid pattern.
     */
    private static String formatShifted(long timeMs, int offsetMs, String pattern, Locale locale) {
        // SimpleDateFormat throws NullPointerException for a null pattern, which the catch below
        // would not take.
        if (pattern == null) return null;
        try {
            SimpleDateFormat format = new SimpleDateFormat(pattern, locale);
            format.setTimeZone(UTC);
            // The int offset widens to long before the addition; e.g. 43200000 (12:00 UTC) +
            // 19800000 formats as "17:30".
            return format.format(new Date(timeMs + offsetMs));
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * The locale the app's resources are shown in, else the default locale.
     */
    private static Locale displayLocale(Context context) {
        if (context != null) {
            try {
                // The first locale of the configuration is the one the resources were picked for.
                Locale locale = ConfigurationCompat.getLocales(context.getResources().getConfiguration()).get(0);
                if (locale != null) return locale;
            } catch (Exception e) {
                // Fall back to the default locale.
            }
        }
        return Locale.getDefault();
    }
}
