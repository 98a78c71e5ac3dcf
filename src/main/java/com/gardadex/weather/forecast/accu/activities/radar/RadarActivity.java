/*
 * Shows a weather radar map for one place inside a WebView, with a drop menu to switch the radar
 * layer and a banner ad underneath. onCreate reads the place from the intent and the layer from
 * preferences, hands the place to a RadarPresenter, then builds the page URL and loads it. Later
 * changes of layer or position do not reload the page; they run JavaScript against the loaded page
 * through javascript: URLs. A shared Handler drives a 90 second load timeout that page callbacks
 * arm and cancel and that onDestroy clears.
 */
package com.gardadex.weather.forecast.accu.activities.radar;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.ButterKnife;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppConfig;
import com.gardadex.weather.forecast.accu.activities.radar.menu.RadarDropMenuView;
import com.gardadex.weather.forecast.accu.activities.BaseActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.models.AppSettings;
import com.gardadex.weather.forecast.accu.models.radar.RadarType;
import com.gardadex.weather.forecast.accu.utils.AdsHelper;
import com.gardadex.weather.forecast.accu.utils.radar.RadarUrlHelper;
import com.gardadex.weather.forecast.accu.weather.AdHolder;
import com.google.android.gms.ads.AdListener;
import com.utility.DebugLog;
import com.utility.UtilsLib;

/**
 * Receives presenter callbacks as a RadarView and menu picks as a RadarTypeListener; the widget
 * fields below are filled when onCreate calls ButterKnife.bind.
 */
public class RadarActivity extends BaseActivity implements RadarView {
    LinearLayout btnBackRadar;
    TextView tvAddressRadar;
    TextView tvTypeRadar;
    ImageView ivDropMenu;
    ImageView ivCloseRadar;
    LinearLayout btnDropMenuRadar;
    LinearLayout viewTitleRadar;
    WebView webViewRadar;
    ProgressBar progressBar;
    TextView tvProgress;
    RelativeLayout rlProgress;
    ImageView btnRadarReload;
    ImageView btnRadarGift;
    FrameLayout frDropMenuRadar;
    RelativeLayout rlContentRadar;
    LinearLayout llAdsRadar;

    private Context context;
    private RadarPresenter presenter;
    private RadarDropMenuView dropMenuView;
    /**
     * True while the drop menu is shown; toggleDropMenu flips it and onRadarTypeSelected resets it
     * to false after a pick.
     */
    private boolean dropMenuOpen = false;
    /**
     * Cleared on each onPageStarted and set by the next onPageFinished, so each finished load
     * reveals the WebView once.
     */
    private boolean pageLoaded = false;
    /**
     * These stay 0 when the intent carries no ADDRESS_NAME extra; moveMapTo overwrites them so
     * later reloads and layer changes use the new position.
     */
    private double latitude = 0;
    private double longitude = 0;
    private String addressName;
    /**
     * Layer key passed to RadarUrlHelper; onCreate replaces this default with the stored
     * preference before the URL is built.
     */
    private String radarType = RadarUrlHelper.DEFAULT_TYPE;
    /**
     * Created lazily by schedulePageTimeout or onPageFinished, whichever runs first, and shared by
     * both so each works on the same pending timeout.
     */
    private Handler handler;
    /**
     * Fires 90 seconds after a page starts unless onPageFinished removes it first; it stops the
     * load and hides the progress panel.
     */
    Runnable timeoutRunnable = new Runnable() {
        @Override
        public void run() {
            if(webViewRadar!=null){
                webViewRadar.stopLoading();
                rlProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Counts banner failures in a row: 0 means the first ad id is in use, 1 and 2 the retry ids;
     * it goes back to 0 on success or after the third failure.
     */
    int adRetryCount = 0;

    /**
     * Loads a banner into the shared AdHolder slot and adds it to llAdsRadar only once it has
     * loaded; does nothing when ads are disabled.
     */
    private void loadBannerAd(final String adsId) {
        if (AppConfig.ADS_ENABLED) {
            AdHolder.radarBanner = AdsHelper.loadBanner(getContext(), adsId
                    , new AdListener() {
                        @Override
                        public void onAdFailedToLoad(int code) {
                            super.onAdFailedToLoad(code);
                            if (AdHolder.radarBanner != null) AdHolder.radarBanner.setVisibility(View.GONE);
                            DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsradar: " + adRetryCount + "\n---");
                            // Trace: the first id fails with count 0, count becomes 1 and retry_1
                            // loads; that fails, count becomes 2 and retry_2 loads; that fails,
                            // count is not below 2, so it resets to 0 and stops after three
                            // attempts.
                            if (adRetryCount < 2) {
                                // Detaches the failed banner from any parent before the next call
                                // replaces AdHolder.radarBanner.
                                if (AdHolder.radarBanner != null && AdHolder.radarBanner.getParent() != null)
                                    ((ViewGroup) AdHolder.radarBanner.getParent()).removeView(AdHolder.radarBanner);
                                adRetryCount++;
                                if (adRetryCount == 1)
                                    loadBannerAd(getString(R.string.banner_radar_retry_1));
                                else if (adRetryCount == 2)
                                    loadBannerAd(getString(R.string.banner_radar_retry_2));
                            } else {
                                adRetryCount = 0;
                            }
                        }

                        @Override
                        public void onAdLoaded() {
                            super.onAdLoaded();
                            adRetryCount = 0;
                            // Undoes the GONE set by an earlier failure before the banner goes
                            // into the ad container.
                            if (AdHolder.radarBanner != null) AdHolder.radarBanner.setVisibility(View.VISIBLE);
                            AdsHelper.addAdView(llAdsRadar, AdHolder.radarBanner);
                        }
                    });
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_radar);
        // Binding must come before any widget field is used below.
        ButterKnife.bind(this);
        context = this;
        // The stored layer must be read before loadRadarWebView builds the URL and before the
        // title is set.
        radarType = PreferenceHelper.getRadarType(context);
        readIntentExtras();
        // Extras are read first so the presenter gets the address and coordinates; when none were
        // passed the address is null and both coordinates are 0.
        presenter = new RadarPresenter(context, addressName, latitude, longitude);
        // Attach comes before refresh, since refresh reports settings and the address through the
        // attached view.
        presenter.attachView(this);
        presenter.refresh();
        initAds();
        loadRadarWebView();
        tvTypeRadar.setText(RadarUrlHelper.getTitle(context, radarType));
    }

    /**
     * Reads the name and coordinates only when ADDRESS_NAME is present; a missing ADDRESS_LAT or
     * ADDRESS_LNG falls back to 0.
     */
    private void readIntentExtras() {
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("ADDRESS_NAME")) {
            addressName = getIntent().getStringExtra("ADDRESS_NAME");
            latitude = getIntent().getDoubleExtra("ADDRESS_LAT", 0);
            longitude = getIntent().getDoubleExtra("ADDRESS_LNG", 0);
        }
    }

    /**
     * Click target for the back button, wired up in the view binder.
     */
    void onBack() {
        onBackPressed();
    }

    @SuppressLint("SetJavaScriptEnabled")
    public void loadRadarWebView() {
        // Example: latitude 10.5 and longitude 20.25 go in as lat=10.5&lng=20.25, using Java's
        // default double formatting.
        String url = "https://radar.forecast-maps.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude + "&overlay=" +
                RadarUrlHelper.getOverlay(radarType) +
                RadarUrlHelper.getUrlSuffix(getContext(), radarType);
        webViewRadar.getSettings().setJavaScriptEnabled(true);
        webViewRadar.loadUrl(url);
        webViewRadar.setBackgroundColor(Color.TRANSPARENT);
        webViewRadar.getSettings().setSupportZoom(true);
        webViewRadar.getSettings().setAllowContentAccess(true);
        // Any exception here is printed and ignored, so the client setup below still runs.
        try {
            webViewRadar.onResume();
        } catch (Exception e) {
            e.printStackTrace();
        }
        webViewRadar.setWebChromeClient(new WebChromeClient() {
            @Override
            @SuppressLint("DefaultLocale")
            public void onProgressChanged(WebView view, final int newProgress) {
                try {
                    // Example: a progress of 45 shows as "45%"; the doubled percent sign in the
                    // format prints one literal percent.
                    tvProgress.setText(String.format("%d%%", newProgress));
                } catch (Exception e) {

                }
            }
        });
        webViewRadar.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                try {
                    // The page finished in time, so the pending timeout is cancelled.
                    if (handler == null) handler = new Handler();
                    handler.removeCallbacks(timeoutRunnable);
                } catch (Exception e) {
                }
                // The finished page reveals the WebView; each onPageStarted hides it again and
                // clears pageLoaded, so the next finished page reveals it once more.
                if (!pageLoaded) {
                    pageLoaded = true;
                    // A zero delay still posts the reveal to the end of the handler's queue
                    // instead of running it inline.
                    handler.postDelayed(() -> {
                        if (rlProgress != null) {
                            rlProgress.setVisibility(View.GONE);
                            webViewRadar.setVisibility(View.VISIBLE);
                        }
                    }, 0);
                }
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                // The WebView stays invisible behind the progress panel until the page finishes
                // loading.
                pageLoaded = false;
                webViewRadar.setVisibility(View.INVISIBLE);
                rlProgress.setVisibility(View.VISIBLE);
                // Each page start replaces any earlier timeout with a fresh 90 second one.
                schedulePageTimeout();
            }

            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                super.onReceivedError(view, request, error);
                // Resource errors are only logged, with an empty message; the progress panel stays
                // until the page finishes or the timeout fires.
                DebugLog.loge("");

            }


            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                super.onReceivedHttpError(view, request, errorResponse);
                DebugLog.loge("");

            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // Leaves the SSL error to the default WebViewClient handling.
                super.onReceivedSslError(view, handler, error);
            }
        });
    }

    // Stops the page load if it has not finished within 90 seconds
    private void schedulePageTimeout() {
        if (handler == null) handler = new Handler();
        // Removing before posting keeps at most one timeout pending, so a new page start restarts
        // the full 90 seconds.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 90000);
    }

    /**
     * Bound to both the drop-menu icon and the close icon, so either one toggles the menu.
     */
    void onShowMenuRadarOverlayType() {
        toggleDropMenu();
    }

    private void hideDropMenu() {
        // Removes the menu view so the next showDropMenu adds a fresh one rather than stacking a
        // second.
        frDropMenuRadar.removeAllViews();
        frDropMenuRadar.setVisibility(View.GONE);
        ivCloseRadar.setVisibility(View.GONE);
        ivDropMenu.setVisibility(View.VISIBLE);
    }

    private void showDropMenu() {
        frDropMenuRadar.setVisibility(View.VISIBLE);
        ivCloseRadar.setVisibility(View.VISIBLE);
        ivDropMenu.setVisibility(View.GONE);
        if (frDropMenuRadar != null) {
            // A new menu view is built on each opening, with this activity as its listener.
            dropMenuView = new RadarDropMenuView(getContext(), this);
            frDropMenuRadar.addView(dropMenuView);
        }
    }

    private void toggleDropMenu() {
        // Only opening needs a network connection; closing always works. When offline, a toast
        // shows and the open flag stays unchanged.
        if (!dropMenuOpen && !UtilsLib.isNetworkConnect(context)) {
            UtilsLib.showToast(context, context.getString(R.string.network_not_found));
            return;
        }
        dropMenuOpen = !dropMenuOpen;
        if (dropMenuOpen) {
            showDropMenu();
        } else {
            hideDropMenu();
        }
    }

    /**
     * Recenters on the stored coordinates and reapplies the layer through JavaScript, without
     * reloading the page.
     */
    void onReload() {
        moveMapTo(latitude, longitude);
    }

    void onShowGift() {

    }

    public void initAds() {////////////////////////////////////// Google Ads//////////////////////////////
        // Hides the gift button, then starts the banner chain with the first ad id.
        btnRadarGift.setVisibility(View.GONE);
        loadBannerAd(getString(R.string.banner_radar_retry_0));
    }

    @Override
    protected void onDestroy() {
        // Cancels the timeout first so it cannot touch the WebView after destroy; exceptions are
        // swallowed so super.onDestroy always runs.
        try {
            if (handler != null) handler.removeCallbacks(timeoutRunnable);
            webViewRadar.stopLoading();
            webViewRadar.destroy();
            // Clears the static banner slot so it stops holding this screen's ad view once the
            // activity is gone.
            AdHolder.radarBanner = null;
            presenter.release();
        } catch (Exception e) {
        }
        super.onDestroy();
    }

    @Override
    public void onSettingsLoaded(AppSettings settings) {

    }

    /**
     * Switches the radar layer inside the loaded page through its W.store object, then applies the
     * layer's metric. Example: for a type whose overlay key is k, the page runs
     * W.store.set('overlay', 'k').
     */
    void changeLayer(String type) {
        StringBuilder sb = new StringBuilder();
        sb.append("W.store.set('overlay', '")
                .append(RadarUrlHelper.getOverlay(type))
                .append("')");
        webViewRadar.loadUrl("javascript:" + sb.toString());
        DebugLog.loge("changeLayer\n" + sb.toString());

        changeMetric(type);
    }

    void changeMetric(String type) {
        String metric = RadarUrlHelper.getMetric(getContext(), type);
        // An empty metric means the layer has none to set, so no script runs.
        if (metric.isEmpty())
            return;
        StringBuilder sb = new StringBuilder();
        sb.append("W.overlays." + RadarUrlHelper.getOverlay(type) + ".setMetric('")
                .append(metric)
                .append("')");
        webViewRadar.loadUrl("javascript:" + sb.toString());
        DebugLog.loge("changeMetric:\n" + sb.toString());
    }

    @Override
    public void onRadarTypeSelected(RadarType radarType) {
        dropMenuOpen = false;
        tvTypeRadar.setText(radarType.title);
        hideDropMenu();
        this.radarType = radarType.type;
        changeLayer(this.radarType);
    }

    @Override
    public void showAddress(String addressName) {
        tvAddressRadar.setText(addressName);
        // The title comes from the stored layer preference, not from the radarType field.
        tvTypeRadar.setText(RadarUrlHelper.getTitle(context, PreferenceHelper.getRadarType(context)));
    }

    /**
     * Stores the new position so onReload and later layer changes use it, centers the page map on
     * it, then reapplies the current layer.
     */
    public void moveMapTo(double latitude, double longitude) {
        try {
            this.latitude = latitude;
            this.longitude = longitude;

            StringBuilder sb = new StringBuilder();
            // Example: 10.5 and 20.25 produce W.maps.setView([10.5,20.25]).
            sb.append("W.maps.setView([" + latitude + "," + longitude + "])");

            webViewRadar.loadUrl("javascript:" + sb.toString());
            changeLayer(radarType);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
