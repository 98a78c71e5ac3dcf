/*
 * Drives the home's back button under Robolectric. With the drawer open, back only closes the
 * drawer. Otherwise back opens an exit dialog, and once its box is ticked, later backs finish the
 * home at once. When the rating rule fires instead, back starts RateDialogAct, and the home
 * finishes only after the prompt closes, which clears RateState's finished flag. The remaining
 * tests check the prompt's buttons, each of which records its choice in RatePrefs and sets that
 * flag.
 */
package com.gardadex.weather.forecast.accu.exit;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.view.GravityCompat;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.lib.RateState;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.fragments.NavigationDrawerFragment;
import com.lib.rate.RateDialogAct;
import com.lib.rate.RatePrefs;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Back on the home (issue 11 a, b): the exit dialog and its "don't show again" box, and the rating prompt that the
 * rating rule opens instead, after which the home finishes.
 */
public class ExitTest extends HomeTestBase {

    /**
     * Reads the box's saved choice straight from its preferences file; it is false until the box
     * is ticked.
     */
    private boolean exitAppSel() {
        return app.getSharedPreferences("com.gardadex.weather.forecast.accu.EXIT_APP_PREF", 0)
                .getBoolean("EXIT_APP_SEL", false);
    }

    /**
     * True if any direct child is visible; used to check that an ad container shows nothing.
     */
    private static boolean hasShownChild(ViewGroup group) {
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getVisibility() == View.VISIBLE) {
                return true;
            }
        }
        return false;
    }

    /** Draws the screen frame by frame for half a second, as the display would. */
    private static void drawFrames(MainActivity main) {
        // Draws into an offscreen bitmap the size of the window: 30 frames of 16 ms each make
        // about half a second.
        View decor = main.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        for (int frame = 0; frame < 30; frame++) {
            decor.draw(canvas);
            idle(16);
        }
    }

    @Test
    public void backAsksFirstAndOnceTheBoxIsTickedExitsAtOnce() {
        // With the app marked as rated, back always reaches the exit dialog.
        RatePrefs.setRated(app, true); // the rating rule cannot fire
        MainActivity main = startHome();

        // Passing false opens the drawer without animation, so it is fully open before back is
        // pressed.
        NavigationDrawerFragment.mDrawerLayout.openDrawer(GravityCompat.START, false);
        back(main);
        drawFrames(main); // the drawer slides by frames, which Robolectric does not draw on its own
        assertFalse(NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(GravityCompat.START));
        assertNull("back with the drawer open only closes it", shownDialog());

        back(main);
        AlertDialog dialog = shownDialog();
        assertNotNull("the exit dialog", dialog);
        assertEquals(main.getString(R.string.msg_exit_app),
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertFalse("the failed dialog ad takes no room",
                hasShownChild((ViewGroup) dialog.findViewById(R.id.ll_ads_container_exit)));
        ((CheckBox) dialog.findViewById(R.id.cb_never_show_again)).performClick();
        // Ticking the box saves the choice at once, before any button is pressed.
        assertTrue(exitAppSel());
        press(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertFalse(dialog.isShowing());
        assertFalse("No keeps the home", main.isFinishing());

        // With the box saved, the third back skips the dialog.
        back(main);
        assertNull(shownDialog());
        assertTrue("with the box ticked back exits at once", main.isFinishing());
    }

    @Test
    public void yesOnTheExitDialogFinishesTheHome() {
        RatePrefs.setRated(app, true);
        MainActivity main = startHome();
        back(main);
        press(shownDialog(), DialogInterface.BUTTON_POSITIVE);
        // Yes does not save the box's choice.
        assertFalse(exitAppSel());
        assertFalse("the dialog closes first", main.isFinishing());
        // The home finishes only after a short delay, which 150 ms of idling covers.
        idle(150);
        assertTrue(main.isFinishing());
    }

    @Test
    public void whenTheRatingRuleFiresBackOpensThePromptAndTheHomeFinishesAfterIt() {
        MainActivity main = startHome();
        // The rating preference is not set here, so the rating rule is live.
        back(main); // the first back counts and asks
        press(shownDialog(), DialogInterface.BUTTON_NEGATIVE);

        back(main); // the second fires the rule
        assertNull("no exit dialog", shownDialog());
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(RateDialogAct.class.getName(), started.getComponent().getClassName());
        // Three idle seconds show that the home does not finish on a timer alone.
        idle(3000);
        assertFalse("the home waits while the prompt is open", main.isFinishing());

        RateDialogAct rate = Robolectric.buildActivity(RateDialogAct.class, started).setup().get();
        // "Later" records its choice and closes the prompt, and the home then finishes and clears
        // the flag.
        rate.findViewById(R.id.btn_late).performClick();
        assertTrue(rate.isFinishing());
        assertTrue(RatePrefs.isRateLater(app));
        idle(100);
        assertTrue("the home finishes once the prompt has closed", main.isFinishing());
        assertFalse("the flag is consumed", RateState.isFinished());
    }

    /**
     * Opens the prompt on its own, with no home behind it.
     */
    private RateDialogAct openPrompt() {
        return Robolectric.buildActivity(RateDialogAct.class, new Intent(app, RateDialogAct.class)).setup().get();
    }

    @Test
    public void starsOneToFourThankAndCloseAfterShowingTheStars() {
        // Stars 1 and 4 are the two ends of the low range. The flag is reset on each pass because
        // the previous pass set it.
        for (int star : new int[]{R.id.star_1, R.id.star_4}) {
            RateState.setFinished(false);
            RateDialogAct rate = openPrompt();
            rate.findViewById(star).performClick();
            assertEquals(rate.getString(R.string.rate_thanks), ShadowToast.getTextOfLatestToast());
            assertTrue(RatePrefs.isRated(app));
            assertNull("no store page", shadowOf(rate).getNextStartedActivity());
            // Still open at 700 ms and closed by 800 ms, so the prompt closes between these two
            // times after the click.
            idle(700);
            assertFalse(rate.isFinishing());
            idle(100);
            assertTrue(rate.isFinishing());
            assertTrue(RateState.isFinished());
        }
    }

    @Test
    public void starFiveOpensTheStorePageAndCloses() {
        RateDialogAct rate = openPrompt();
        // Five stars open the store page for this package and close the prompt at once.
        rate.findViewById(R.id.star_5).performClick();
        Intent store = shadowOf(rate).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()), store.getData());
        assertTrue(RatePrefs.isRated(app));
        assertTrue(rate.isFinishing());
        assertTrue(RateState.isFinished());
    }

    @Test
    public void backCannotDismissThePromptAndCloseRecordsItsChoice() {
        RateDialogAct rate = openPrompt();
        back(rate);
        assertFalse(rate.isFinishing());
        rate.findViewById(R.id.btn_close).performClick();
        // Close records only its own key, neither rated nor later, yet it still sets the finished
        // flag.
        assertTrue(RatePrefs.getPrefs(app).getBoolean("pref_rate_close", false));
        assertFalse(RatePrefs.isRated(app));
        assertFalse(RatePrefs.isRateLater(app));
        assertTrue(rate.isFinishing());
        assertTrue(RateState.isFinished());
    }
}
