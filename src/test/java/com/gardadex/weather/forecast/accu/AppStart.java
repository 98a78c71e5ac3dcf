package com.gardadex.weather.forecast.accu;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import server.WeatherServer;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start on its host here: Robolectric launches the launcher activity that the manifest names, with the
 * stand-in web server of stubs/ running, saves a PNG of the screen as target/start-screen.png and prints the texts
 * on it. Run it with {@code mvn -q test -Dtest=AppStart}.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class AppStart {

    /**
     * Starts the app and shows what its first screen holds.
     *
     * @throws Exception when the screen cannot be saved
     */
    @Test
    public void start() throws Exception {
        // Fixed port. This class never calls UrlBuilder.setBaseUrl, so the app's requests reach
        // this server only if the app's own base URL names 8765. The start fails if the port is
        // taken.
        WeatherServer server = WeatherServer.start(8765);
        try {
            Context context = RuntimeEnvironment.getApplication();
            // Null when the manifest declares no launcher activity, and the next line then throws.
            Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
            Class<? extends Activity> launcher =
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
            // Advances the paused main looper by two seconds of its clock and runs the tasks that
            // fall due by then, such as delayed posts made during start.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
            Activity shown = activity;
            View root = shown.getWindow().getDecorView();
            // The qualifiers give 360×640 dp at density 2, about 720×1280 px. A view not laid out
            // has size 0, and createBitmap throws on that.
            Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            // Real pixels are drawn only because the class runs in NATIVE graphics mode.
            root.draw(new Canvas(bitmap));
            // Relative to the working directory; under mvn that is the module, whose target
            // directory exists by then.
            File png = new File("target/start-screen.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                // PNG is lossless, so the quality argument of 100 has no effect.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Screen of " + shown.getClass().getName() + " saved to " + png.getAbsolutePath());
            printTexts(root);
        } finally {
            // Stopped even when a step fails, so a later run can bind the fixed port again.
            server.stop();
        }
    }

    /**
     * Prints the text of every shown text view under a view.
     *
     * @param view the view
     */
    private static void printTexts(View view) {
        // An INVISIBLE or GONE view hides its whole subtree, so none of its texts are printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Empty texts are skipped; the rest print depth-first in child order.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i));
            }
        }
    }
}
