package com.gardadex.weather.forecast.accu.utils;

import android.content.Context;
import android.content.res.Resources;

/**
 * Sizes of the system bars, used to pad content drawn under a translucent status bar.
 */
public class ScreenUtils {

    private ScreenUtils() {
    }

    /**
     * The status bar's height in pixels, from the system dimension "status_bar_height"; 0 when
     * the system has none.
     */
    public static int getStatusBarHeight(Context context) {
        return systemDimension(context, "status_bar_height");
    }

    /**
     * The navigation bar's height in pixels, from the system dimension "navigation_bar_height";
     * 0 when the system has none.
     */
    public static int getNavigationBarHeight(Context context) {
        return systemDimension(context, "navigation_bar_height");
    }

    private static int systemDimension(Context context, String name) {
        if (context == null) return 0;
        Resources resources = context.getResources();
        // Looked up by name in the platform's resources. 0 means the platform defines no such
        // dimension.
        int id = resources.getIdentifier(name, "dimen", "android");
        if (id <= 0) return 0;
        try {
            // Converted to whole pixels for the device's density.
            return resources.getDimensionPixelSize(id);
        } catch (Resources.NotFoundException e) {
            return 0;
        }
    }
}
