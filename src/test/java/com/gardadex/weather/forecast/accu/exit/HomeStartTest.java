package com.gardadex.weather.forecast.accu.exit;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.viewpager.widget.ViewPager;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppConfig;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.adapters.WeatherPagerAdapter;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.weather.AdHolder;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The home's starts (issue 11 c, d, e): the pro-version prompt at the start counts 3, 10, 15..., the share and rate
 * buttons of a page, and the ad slots when every ad load fails with no fill.
 */
public class HomeStartTest extends HomeTestBase {

    private static final String STORE = "market://details?id=";

    /** The home of the last start. */
    private MainActivity main;

    /** Starts the home from start number from to n; only the n-th shows the pro prompt, which is returned. */
    private AlertDialog startsUntil(int n, int from) {
        AlertDialog prompt = null;
        for (int start = from; start <= n; start++) {
            main = startHome();
            prompt = shownDialog();
            assertEquals("prompt on start " + start, start == n, prompt != null);
        }
        assertEquals(app.getString(R.string.lbl_get_pro_version_title),
                ((TextView) prompt.findViewById(android.R.id.message)).getText().toString());
        return prompt;
    }

    @Test
    public void proPromptOnTheThirdAndEighthStartLaterOnlyClosesNoThanksStopsIt() {
        AlertDialog prompt = startsUntil(3, 1);
        press(prompt, DialogInterface.BUTTON_NEGATIVE); // later
        assertFalse(prompt.isShowing());
        // The 3rd start sets the counter to 5: it shows again at 10, 15... (the 8th, 13th... start).
        prompt = startsUntil(8, 4);
        press(prompt, DialogInterface.BUTTON_NEUTRAL); // no thanks
        for (int start = 9; start <= 13; start++) {
            startHome();
            assertNull("no prompt after no thanks, start " + start, shownDialog());
        }
    }

    @Test
    public void proPromptOkOpensTheProVersionsStorePage() {
        AlertDialog prompt = startsUntil(3, 1);
        press(prompt, DialogInterface.BUTTON_POSITIVE);
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE + app.getPackageName() + ".pro"), store.getData());
    }

    /** Starts the home with one saved place: page 1 shows it, page 0 is the advertisement page. */
    private MainActivity startHomeWithAPlace() {
        Address paris = new Address();
        paris.setFormatted_address("Paris, France");
        paris.setGeometry(new Geometry(new Location(48.8566, 2.3522)));
        ArrayList<Address> places = new ArrayList<>();
        places.add(paris);
        Preference.saveAddressList(app, places);
        return startHome();
    }

    private static View page(MainActivity main, int position) {
        ViewPager pager = main.findViewById(R.id.pager);
        pager.setCurrentItem(position);
        idle(500);
        return ((WeatherPagerAdapter) pager.getAdapter()).getFragment(position).getView();
    }

    @Test
    public void shareSendsAChooserWithTheStoreLinkAndRateOpensTheStorePage() {
        MainActivity main = startHomeWithAPlace();
        View page = page(main, 1);

        page.findViewById(R.id.iv_share_home).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        assertTrue(send.getStringExtra(Intent.EXTRA_TEXT),
                send.getStringExtra(Intent.EXTRA_TEXT).contains("play.google.com/store/apps/details?id=" + app.getPackageName()));

        page.findViewById(R.id.iv_rate_home).performClick();
        Intent store = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals(Uri.parse(STORE + app.getPackageName()), store.getData());
    }

    /** The ad unit ids a retry ladder tried, in order, from the app's log of its failures. */
    private static List<String> ladder(String name) {
        Pattern failure = Pattern.compile("adsId: (\\S+)\\n" + name + ": \\d+");
        List<String> ids = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            Matcher m = failure.matcher(item.msg);
            if (item.type == Log.ERROR && m.find()) {
                ids.add(m.group(1));
            }
        }
        return ids;
    }

    private List<String> ids(int... res) {
        List<String> ids = new ArrayList<>();
        for (int id : res) {
            ids.add(app.getString(id));
        }
        return ids;
    }

    private static void assertNoAdShown(View page, int slot) {
        ViewGroup container = page.findViewById(slot);
        for (int i = 0; i < container.getChildCount(); i++) {
            assertFalse("an ad shows in a slot", container.getChildAt(i).getVisibility() == View.VISIBLE);
        }
    }

    @Test
    public void everyAdFailsTheLaddersRunToTheirEndAndTheHomeGoesOnWithoutAds() {
        ShadowLog.clear();
        MainActivity main = startHomeWithAPlace(); // the splash ends within its first second, not after 7 s
        assertEquals(View.GONE, main.findViewById(R.id.rl_splash).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.progress_loading).getVisibility());

        assertEquals(ids(R.string.interstitial_open_app_retry_0, R.string.interstitial_open_app_retry_1,
                R.string.interstitial_open_app_retry_2), ladder("tryToReloadInterstitialOPA"));
        assertEquals(ids(R.string.interstitial_gift_retry0, R.string.interstitial_gift_retry1,
                R.string.interstitial_gift_retry2), ladder("tryToReloadInterstitialGift"));
        assertEquals(ids(R.string.banner_id_main_retry_0, R.string.banner_id_main_retry_1,
                R.string.banner_id_main_retry_2), ladder("tryToReloadBannerAds"));
        assertEquals(ids(R.string.banner_medium_ad_dialog_retry_0, R.string.banner_medium_ad_dialog_retry_1,
                R.string.banner_medium_ad_dialog_retry_2), ladder("tryToReloadBannerDialogQuitApp"));
        assertEquals(ids(R.string.banner_medium_ad_page_retry_0, R.string.banner_medium_ad_page_retry_1,
                R.string.banner_medium_ad_page_retry_2), ladder("tryToReloadBannerAdsPage"));

        assertEquals(View.GONE, main.findViewById(R.id.iv_gift_home).getVisibility());
        assertNull(AdHolder.giftInterstitial);
        main.findViewById(R.id.iv_gift_home).performClick();
        assertNoAdShown(page(main, 1), R.id.ll_AdView_Botton);
        View adPage = page(main, 0);
        assertNoAdShown(adPage, R.id.ll_native_home_page);
        assertNoAdShown(adPage, R.id.ll_ads_two);
        idle(10000);
        assertFalse(main.isFinishing());
        assertFalse(AppConfig.IS_PRO);
    }
}
