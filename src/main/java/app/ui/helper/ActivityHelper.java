package app.ui.helper;

import android.app.Activity;
import android.graphics.Color;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

/**
 * Window setup shared by the app's activities.
 */
public class ActivityHelper {

    private ActivityHelper() {
    }

    /**
     * Makes the status bar translucent and transparent, so the content is drawn under it (the
     * caller pads its content by the status bar's height), as MainActivity sets up for itself.
     */
    @SuppressWarnings("deprecation")
    public static void setup(Activity activity) {
        // A null activity is ignored, so callers can pass one without checking it first.
        if (activity == null) return;
        // The status bar color and the system-bar flag exist from API 21 on; older devices keep
        // the window as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    }
}
