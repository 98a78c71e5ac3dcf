/*
 * Shows one saved location's weather on a pager page: current conditions, a 25-hour line chart and
 * list, a daily list with span bars, a sunrise-to-sunset arc and an embedded radar web page, or an
 * ad layout instead when the address is flagged as an ad page. Data enters through applyAddress or
 * a pull-down, which read the cached entity on a background task keyed by "lat,lng"; a missing or
 * stale entry sends a WeatherRequest whose onSuccess parses the reply in FetchWeatherTask, saves
 * it under the same key and calls updateUI. updateUI fills the views and stores weather,
 * timeOffset, timezoneId, hourlyData and dailyData, which the unit and time callbacks, the list
 * builders and the navigation handlers read afterwards. The radar WebView is started by
 * showRadarMap and tracked by the radarLoading and radarLoaded flags together with a 15-second
 * timeout runnable on the shared handler.
 */
package com.gardadex.weather.forecast.accu.fragments;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.github.mikephil.charting.components.XAxis;
import com.github.mikephil.charting.components.YAxis;
import com.github.mikephil.charting.data.ChartData;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.data.LineData;
import com.github.mikephil.charting.data.LineDataSet;
import com.github.mikephil.charting.interfaces.datasets.ILineDataSet;

import com.accurate.weather.forecast.apps.R;
import com.android.volley.VolleyError;
import com.gardadex.weather.forecast.accu.AppConfig;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.adapter.DailyAdapter;
import com.gardadex.weather.forecast.accu.adapter.DailyBarAdapter;
import com.gardadex.weather.forecast.accu.adapter.HourlyAdapter;
import com.gardadex.weather.forecast.accu.custom.ChartValueFormatter;
import com.gardadex.weather.forecast.accu.custom.view.CircularSeekBar;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.AdLoader;
import com.gardadex.weather.forecast.accu.utils.AppActions;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.utils.radar.RadarUrlHelper;
import com.gardadex.weather.forecast.accu.models.BarChartItem;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.Currently;
import com.gardadex.weather.forecast.accu.models.weather.DataDay;
import com.gardadex.weather.forecast.accu.models.weather.DataHour;
import com.gardadex.weather.forecast.accu.models.weather.WeatherEntity;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.WeatherRequest;
import com.gardadex.weather.forecast.accu.weather.AdHolder;
import com.gardadex.weather.forecast.accu.weather.ItemClickListener;
import com.gardadex.weather.forecast.accu.weather.WeatherResponseListener;
import com.gardadex.weather.forecast.accu.weather.WeatherUpdateListener;
import com.github.mikephil.charting.charts.LineChart;
import com.utility.DebugLog;
import com.utility.UtilsLib;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * The fragment is its own listener for view clicks, pull-to-refresh, weather request results,
 * adapter item callbacks and the unit and clock update callbacks, so all of these run on the main
 * thread against the same fields that updateUI fills.
 */
public class HomeWeatherFragment extends BaseFragment implements View.OnClickListener,
        SwipeRefreshLayout.OnRefreshListener,
        WeatherResponseListener, ItemClickListener, WeatherUpdateListener {

    private View rootView;
    private ScrollView weatherScroll;

    private RecyclerView hourRecycler;
    private RecyclerView dayRecycler;
    private TextView temperatureText;
    private TextView temperatureTypeText;
    private TextView maxTempText;
    private TextView minTempText;
    private TextView windSpeedText;
    private TextView windText;
    private TextView summaryText;
    private ImageView rateButton;
    private ImageView shareButton;

    private TextView humidityText;
    private TextView humidityBottomText;
    private TextView precipitationText;
    private TextView uvIndexText;
    private TextView precipProbabilityText;
    private TextView apparentTempText;
    private TextView sunriseText;

    private TextView dewPointText;
    private TextView cloudCoverText;
    private TextView pressureText;
    private TextView sunsetText;

    private TextView dateText;
    private TextView hourText;
    private ImageView weatherIcon;

    // Top Layout
    private TextView sunriseTopText;
    private TextView sunsetTopText;
    private TextView minTempTopText;
    private TextView maxTempTopText;
    private TextView tempUnitText;
    private TextView currentTimeText;
    private TextView windSpeedTopText;
    private CircularSeekBar sunProgress;

    private TextView overlayWebRadarText;

    private WebView radarWebView;

    private LineChart hourlyChart;
    private RecyclerView dailyChartRecycler;
    private ImageView precipIcon;

    private HourlyAdapter hourlyAdapter;
    private DailyAdapter dailyAdapter;
    private LinearLayout locationLayout;
    private LinearLayout nativeHomeAdLayout;
    private LinearLayout adTwoLayout;
    private LinearLayout nativeAdLayout;
    private LinearLayout adBottomLayout;
    private LinearLayout nativeAdBottomLayout;
    private LinearLayout homeWeatherLayout;
    private RelativeLayout adsLayout;
    private LinearLayout websiteLayout;
    private LinearLayout radarAddressLayout;
    private LinearLayout bgMapLayout;
    private FrameLayout radarMapFrame;
    private TextView radarLabel;
    private ImageView fakeRadarImage;
    private ProgressBar radarProgress;
    private ImageView radarAddressButton;
    private SwipeRefreshLayout swipeRefresh;
    TextView precipLabel;
    private ScrollView adsScroll;

    /**
     * Set only by applyAddress; when true, updateUI stores the entity under
     * KEY_ADD_DATABASE_WEATHER and replaces timeOffset with the device's own current UTC offset.
     */
    private boolean shouldLoad;
    /**
     * Null until updateUI copies the weather's timezone; updateSunTimes does nothing while it is
     * null, and the detail screens receive it as KEY_TIMEZONE.
     */
    private String timezoneId;
    // Chance of rain / snow explanation.
    public static String chanceOfRainLabel = "Chance of Rain";
    /**
     * Both labels are static, so every page shares them; onCreateView overwrites them from string
     * resources with the placeholder removed, and updateUI picks one of them for the precipitation
     * label.
     */
    public static String chanceOfSnowLabel = "Chance of Snow";
    private Handler handler;
    private WeatherRequest weatherRequest;
    /**
     * Each task is kept in a field so that starting a new run can cancel the one still in flight,
     * keeping one pending result of each kind per page.
     */
    private FetchWeatherTask weatherTask;
    LoadWeatherTask radarTask;
    LoadAddressWeatherTask addressWeatherTask;
    /**
     * These start as empty instances rather than null and are replaced by the arguments in
     * onCreateView and by updateUI once weather arrives.
     */
    private Address address = new Address();
    private Currently currentConditions = new Currently();
    private DataDay today = new DataDay();

    private WeatherEntity weather;

    /**
     * Both lists are replaced wholesale by updateUI with the entity's lists; the "more" buttons
     * and the detail screens receive these same list objects through their bundles.
     */
    private ArrayList<DataHour> hourlyData = new ArrayList<>();
    private ArrayList<DataDay> dailyData = new ArrayList<>();

    /**
     * Static, so shared by every page: the first showRadarMap call that finds it null stores
     * "lat,lng" there, and later calls leave it unchanged.
     */
    static String lastRadarLocation = null;
    /**
     * Radar state: both false means idle, showRadarMap sets loading, onPageFinished moves to
     * loaded, and the timeout returns to idle; every showRadarMap call site checks that both are
     * false first.
     */
    private boolean radarLoaded = false;
    private boolean radarLoading = false;
    /**
     * Milliseconds from UTC used by every time formatter here, derived in updateUI from the
     * weather's offset in hours, for example "-4" gives -14400000.
     */
    private int timeOffset = 0;
    /**
     * Page index from the arguments; at 4 or above the radar frame is collapsed in onCreateView
     * and neither setUserVisibleHint nor updateUI starts the radar.
     */
    int pageCount = 0;
    /**
     * Set in bindViews on KitKat, where the map layout is also hidden; both radar call sites skip
     * showRadarMap while it is true.
     */
    boolean radarDisabled = false;

    /**
     * Posted by startRadarTimeout; if the page has not finished 15 seconds later, the WebView is
     * stopped, removed and destroyed, and the placeholder image is shown instead. Both flags end
     * up false, so a later visibility change or updateUI can try the radar again.
     */
    private Runnable radarTimeoutRunnable = new Runnable() {
        public void run() {
            if (!radarLoaded && radarLoading) {
                // The WebView may already be gone, for example after an earlier timeout has set
                // the field to null.
                if (radarWebView == null) return;
                radarLoading = false;
                radarLoaded = false;
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarAddressLayout.removeView(radarWebView);
                radarWebView.destroy();
                // Clearing the field makes the null checks in onPause, onResume and onDestroy skip
                // the destroyed view.
                radarWebView = null;
                fakeRadarImage.setVisibility(View.VISIBLE);
                radarProgress.setVisibility(View.GONE);
            }
        }
    };

    /**
     * Packs the address, the load flag and the page index into the arguments bundle so they
     * survive recreation; onCreateView reads back "Address" and "IsPageCount".
     */
    public static HomeWeatherFragment newInstance(Address address, boolean shouldLoad, int pageCount) {
        HomeWeatherFragment fragment = new HomeWeatherFragment();
        Bundle args = new Bundle();
        args.putBoolean("Load", shouldLoad);
        args.putSerializable("Address", address);
        args.putInt("IsPageCount", pageCount);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Set to true whenever setUserVisibleHint reports the page as visible, whether or not it is
     * resumed at that moment.
     */
    private boolean wasVisible = false;

    /**
     * Set by a pull-down: the next cache lookup requests the weather even when the cache is fresh.
     */
    private boolean forceReload = false;


    /**
     * Needs an address with geometry and location; without them nothing happens and any pull-down
     * spinner stays on. Otherwise the previous LoadWeatherTask is cancelled and a new one checks
     * the cache and falls back to the network.
     */
    private void loadWeather() {
        if (address != null && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            double longitude = address.getGeometry().getLocation().getLng();
            double latitude = address.getGeometry().getLocation().getLat();
            DebugLog.loge("\nlatitude, longitude: " + latitude + "," + longitude);
            try {
                if (radarTask != null ) {
                    radarTask.cancel(true);
                }
                // The "lat,lng" key, for example "48.1,11.5", matches the string FetchWeatherTask
                // saves under, so a lookup finds what an earlier response stored; the separate
                // doubles are kept for the network request.
                radarTask = new LoadWeatherTask(this.getContext(), latitude + "," + longitude, longitude, latitude);
                radarTask.execute("");
            } catch (Exception e) {
            }
        }
    }

    /**
     * The Handler is created lazily on the calling thread's looper. Removing the pending runnable
     * before posting means repeated calls restart the 15-second window instead of stacking
     * timeouts.
     */
    private void startRadarTimeout() {
        if (handler == null) handler = new Handler();
                handler.removeCallbacks(radarTimeoutRunnable);
                handler.postDelayed(radarTimeoutRunnable, 15 * 1000);
            }

    /**
     * Does nothing when ads are disabled or there is no network. An ad page swaps the weather
     * layout for the ad layout and fills two ad slots; a normal page loads one ad into the bottom
     * slot.
     */
    public void showAds() {
        if (AppConfig.ADS_ENABLED && UtilsLib.isNetworkConnect(getContext())) {
            if (address.isAdView()) {
                homeWeatherLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.VISIBLE);
                AdLoader.loadAd(nativeHomeAdLayout, AdHolder.homeAdType);
                AdLoader.loadAd(adTwoLayout, AdHolder.secondAdType);
                adsScroll.fullScroll(ScrollView.FOCUS_UP);
            } else {
                AdLoader.loadAd(adBottomLayout, AdHolder.secondAdType);
            }
        }
    }

    /**
     * Builds one bar per day from the high and low, in Celsius when that unit is chosen, and
     * scales every bar against the widest span. Example in Fahrenheit: 78.6 and 61.2 give a span
     * of 17, bounds 61 and 78; if the widest span of the week is 21, each bar gets progressMax 21.
     */
    public void buildDailyBars() {
        if (weather != null && weather.getDaily() != null &&
                !weather.getDaily().getData().isEmpty()) {
            ArrayList<BarChartItem> barDailyList = new ArrayList<>();
            int maxValue = 0;
            for (DataDay dailyItem : weather.getDaily().getData()) {
                double max = dailyItem.getTemperatureMax();
                double min = dailyItem.getTemperatureMin();
                if (!isFahrenheit()) {
                    // The Celsius conversion is truncated to int before the span is taken, while
                    // Fahrenheit values stay fractional until the cast below.
                    max = (int) WeatherUtils.convertFahrenheitToCelsius(dailyItem.getTemperatureMax());
                    min = (int) WeatherUtils.convertFahrenheitToCelsius(dailyItem.getTemperatureMin());
                }
                // Math.abs keeps the span non-negative even if the low exceeds the high.
                int value = (int) Math.abs(max - min);
                if (maxValue < value) {
                    maxValue = value;
                }
                BarChartItem barChartItem = new BarChartItem(value, (int) min, (int) max);
                barDailyList.add(barChartItem);
            }
            // A second pass is needed because the widest span is only known after every day has
            // been seen.
            for (int i = 0; i < barDailyList.size(); i++) {
                barDailyList.get(i).progressMax = maxValue;
            }
            setupDailyChart(barDailyList);
        }

    }

    @Override
    public void onClick(View v) {
        // The radar button, map background, radar label and overlay text each open the radar
        // screen; the two "more" buttons open the full day and hour lists, and both of them wait
        // until hourlyData is non-empty.
        switch (v.getId()) {
            case R.id.btn_radar_address:
                // The instanceof test also yields false when the fragment is detached and
                // getContext returns null, so no cast is attempted then.
                if (getContext() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.openRadar();
                }
                break;
            case R.id.llMoreDay: {
                if (hourlyData.size() != 0) {
                    mainActivity.hourlyFragment = new DailyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_DAY", dailyData);
                    bundle.putString("KEY_TIMEZONE", timezoneId);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.hourlyFragment.setArguments(bundle);
                    // Locks the navigation drawer closed so it cannot be swiped open over the
                    // pushed screen; each branch passes the list, timezone, offset and address
                    // name.
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.replaceFragment(mainActivity.hourlyFragment, true);
                }
                break;
            }
            case R.id.llMoreHour: {
                if (hourlyData.size() != 0) {
                    mainActivity.dailyFragment = new HourlyFragment();
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("KEY_HOURLY", hourlyData);
                    bundle.putString("KEY_TIMEZONE", timezoneId);
                    bundle.putInt("KEY_OFFSET", timeOffset);
                    bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                    mainActivity.dailyFragment.setArguments(bundle);
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                    mainActivity.replaceFragment(mainActivity.dailyFragment, true);
                }
                break;
            }
            case R.id.ll_bg_map:
                if (getContext() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.openRadar();
                }
                break;
            case R.id.tv_radar:
                if (getContext() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.openRadar();
                }
                break;
            case R.id.tv_overlay_web_radar:
                if (getContext() instanceof MainActivity) {
                    MainActivity mainActivity = (MainActivity) getContext();
                    mainActivity.openRadar();
                }
                break;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the page, binds its views, reads the address and page index from the arguments,
        // and creates the WeatherRequest that reports back to this fragment's onSuccess and
        // onError.
        rootView = inflater.inflate(R.layout.fragment_home, container, false);
        bindViews();
        List<Address> addressList = Preference.getAddressList(getContext());
        // More than three saved addresses hide the title view, for example four hide it and three
        // show it; applyAddress applies the same rule.
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getTitleView().setVisibility(View.GONE);
        } else {
            mainActivity.getTitleView().setVisibility(View.VISIBLE);
        }
        address = (Address) getArguments().getSerializable("Address");
        pageCount = getArguments().getInt("IsPageCount");
        // Pages at index 4 or above lose the embedded radar frame and show only an underlined
        // italic label; setMargins takes pixels, so the 10 and 20 margins are not density-scaled.
        if (pageCount >= 4) {
            try {
                radarMapFrame.setVisibility(View.GONE);
                radarLabel.setText(Html.fromHtml("<u><i>Radar</i></u>"));
                LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                layoutParams.setMargins(10, 20, 10, 20);
                bgMapLayout.setLayoutParams(layoutParams);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        weatherRequest = new WeatherRequest(this);
        TextView rainExplain = (TextView) rootView.findViewById(R.id.tvRainChanceExplain);
        TextView snowExplain = (TextView) rootView.findViewById(R.id.tvSnowChanceExplain);

        chanceOfRainLabel = getString(R.string.ChanceRain);
        chanceOfSnowLabel = getString(R.string.ChanceSnow);

        // The localized strings carry a "{rain}" or "{snow}" placeholder that is removed before
        // the text is shown and kept in the static labels.
        if (chanceOfRainLabel != null & rainExplain != null)	{
            chanceOfRainLabel = chanceOfRainLabel.replace("{rain}", "");
            rainExplain.setText(chanceOfRainLabel);
        }

        if (chanceOfSnowLabel != null & snowExplain != null)	{
            chanceOfSnowLabel = chanceOfSnowLabel.replace("{snow}", "");
            snowExplain.setText(chanceOfSnowLabel);
        }

        return rootView;
    }

    @Override
    public void onDestroy() {
        try {
            // The WebView is torn down only if a radar load was started; both flags are reset so
            // no stale state survives into a recreated view.
            if (radarWebView != null && (radarLoading || radarLoaded)) {
                radarWebView.stopLoading();
                radarWebView.clearCache(true);
                radarWebView.destroy();
            }
            radarLoading = false;
            radarLoaded = false;
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * A transport-level failure resets the background to the default image and stops the pull-down
     * spinner.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        mainActivity.setBackgroundImage(R.drawable.bg1);
        swipeRefresh.setRefreshing(false);
    }

    @Override
    public void onPause() {
        // Passes the lifecycle to the radar WebView so its page pauses and resumes together with
        // the fragment.
        if (radarWebView != null) {
            radarWebView.onPause();
        }
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (radarWebView != null) {
            radarWebView.onResume();
        }
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Chooses the background from the current icon, falling back to the default image when the
     * icon or the activity is missing.
     */
    public void updateBackgroundForIcon() {
        if (mainActivity != null && currentConditions != null && currentConditions.getIcon() != null) {
            mainActivity.setBackgroundImage(WeatherUtils.backgroundForIcon(currentConditions.getIcon()));
        } else mainActivity.setBackgroundImage(R.drawable.bg1);
    }

    /**
     * Needs a network connection and a loaded weather entity. It builds a fresh WebView in place
     * of any earlier one, points it at a radar page for the weather's coordinates with the overlay
     * chosen in preferences, and starts the timeout before loading.
     */
    public void showRadarMap() {
        if (UtilsLib.isNetworkConnect(getContext()) && weather != null) {
            Log.d("showRadarMap", "showRadarMap");
            // The coordinates come from the weather as strings; Double.parseDouble throws on a
            // malformed value, and both callers wrap this method in a try.
            final double latitude = Double.parseDouble(weather.getLatitude());
            double longitude = Double.parseDouble(weather.getLongitude());
            // The first call records the coordinates and goes on to load the radar.
            if (lastRadarLocation == null) {
                lastRadarLocation = latitude + "," + longitude;
            }
            // Set before loading starts so that further visibility changes or updateUI calls skip
            // the radar while this load is in flight.
            radarLoading = true;
            radarWebView = null;
            radarWebView = new WebView(getContext());
            LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
            radarWebView.setLayoutParams(layoutParams);

            // Clearing the container first leaves exactly one WebView in it, even when an earlier
            // one was still attached.
            radarAddressLayout.removeAllViews();
            radarAddressLayout.addView(radarWebView);

            WeatherUtils.prepareRadar(getContext());
            // The stored overlay type is lowercased before RadarUrlHelper maps it to the overlay
            // parameter and the URL suffix.
            String overlay = PreferenceHelper.getRadarHomeScreenType(getContext()).toLowerCase();
            String urlRadar = "http://radar.example/en/radar-mobile?lat=" + latitude + "&lng=" + longitude +
                    "&overlay=" + RadarUrlHelper.getOverlay(overlay) +
                    RadarUrlHelper.getUrlSuffix(getContext(), overlay);
            fakeRadarImage.setVisibility(View.VISIBLE);
            // The timeout is armed before loadUrl, so a page that never finishes is still torn
            // down after 15 seconds.
            this.startRadarTimeout();
            radarWebView.getSettings().setJavaScriptEnabled(true);
            radarWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            radarWebView.loadUrl(urlRadar);
            radarWebView.getSettings().setBuiltInZoomControls(true);
            radarWebView.getSettings().setSupportZoom(true);
            radarWebView.getSettings().setAllowContentAccess(true);
            radarWebView.setWebChromeClient(new WebChromeClient() {
                public void onProgressChanged(WebView view, int progress) {
                    DebugLog.loge(progress + "%");
                }
            });
            radarWebView.setWebViewClient(new WebViewClient() {
                @Override
                public void onPageFinished(WebView view, String url) {
                    super.onPageFinished(view, url);
                    // Cancels the pending timeout once the page is done, so the runnable cannot
                    // destroy a radar that has finished loading.
                    if (handler == null) handler = new Handler();
                    handler.removeCallbacks(radarTimeoutRunnable);
                    radarLoaded = true;
                    radarLoading = false;
                    fakeRadarImage.setVisibility(View.GONE);
                    if (radarProgress != null) {
                        radarProgress.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onPageStarted(WebView view, String url, Bitmap favicon) {
                    super.onPageStarted(view, url, favicon);
                    // The spinner shown here is hidden again by onPageFinished or by the timeout
                    // runnable.
                    radarProgress.setVisibility(View.VISIBLE);
                }
            });
        } else {
            Log.d("showRadarMapCheck", UtilsLib.isNetworkConnect(getContext()) + " " + weather);
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser && isResumed()) {
            wasVisible = true;
            if (pageCount < 4) {
                if (!radarLoaded && !radarLoading) {
                    try {
                        if(!radarDisabled) {
                            this.showRadarMap();
                        }
                    }
                    catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } else if (isVisibleToUser) {
            wasVisible = true;
        } else if (!isVisibleToUser) {
            if (wasVisible) {

            }
        }
    }
    /**
     * Rounds each hour's temperature, after conversion when Celsius is chosen, and hands the
     * integers to setupHourlyChart; for example 71.6 becomes 72.
     */
    public void collectHourlyTemps(ArrayList<DataHour> hourListData) {
        ArrayList<Integer> values = new ArrayList<>();
        for (DataHour dataHour : hourListData) {
            int tempHour = (int) Math.round(dataHour.getTemperature());
            if (!isFahrenheit()) {
                tempHour = (int) Math.round(WeatherUtils.convertFahrenheitToCelsius(dataHour.getTemperature()));
            }
            values.add(tempHour);
        }
        setupHourlyChart(values);
    }


    /**
     * Fits the left axis to the values, hides both axes and plots one entry per hour at x equal to
     * its index. An existing data set has its values replaced in place; otherwise a filled line
     * set is created, with labels formatted by ChartValueFormatter.
     */
    public void plotHourlyChart(ArrayList<Integer> values) {
        YAxis leftAxis = hourlyChart.getAxisLeft();
        applyAxisRange(values, leftAxis);

        leftAxis.setDrawGridLines(false);
        leftAxis.setDrawAxisLine(false);
        leftAxis.setEnabled(false);
        YAxis rightAxis = hourlyChart.getAxisRight();
        rightAxis.setEnabled(false);

        ArrayList<Entry> yVals = new ArrayList<Entry>();

        for (int i = 0; i < values.size(); i++) {
            yVals.add(new Entry(i, values.get(i), null));
        }

        // Reusing the first data set keeps its styling and only swaps the points;
        // notifyDataChanged lets the chart recompute its bounds for the new values.
        if (hourlyChart.getData() != null && ((LineData) hourlyChart.getData()).getDataSetCount() > 0) {
            LineDataSet set1 = (LineDataSet) ((LineData) hourlyChart.getData()).getDataSetByIndex(0);
            set1.setValues(yVals);
            ((LineData) hourlyChart.getData()).notifyDataChanged();
            hourlyChart.notifyDataSetChanged();
        } else {
            LineDataSet set1;
            set1 = new LineDataSet(yVals, "");
            set1.setDrawCircles(false);
            set1.setDrawFilled(true);
            set1.setColor(Color.parseColor("#ead709"));
            set1.setLineWidth(2f);
            set1.setValueTextSize(14f);
            set1.setValueTextColor(Color.WHITE);
            set1.setValueFormatter(new ChartValueFormatter(getContext()));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                // fill drawable only supported on api level 18 and above
                set1.setFillDrawable(ContextCompat.getDrawable(getContext(), R.drawable.fade_white));
            } else {
                set1.setFillColor(Color.WHITE);
            }

            ArrayList<ILineDataSet> dataSets = new ArrayList<>();
            dataSets.add(set1); // add the datasets

            // create a data object with the datasets
            ChartData<ILineDataSet> data = new LineData(dataSets);
            data.setHighlightEnabled(false);

            // set data
            hourlyChart.setData(data);
        }

        // Redraws the chart with either the updated or the new data.
        hourlyChart.invalidate();
    }

    @Override
    public void onRefresh() {
        swipeRefresh.setRefreshing(true);
        forceReload = true;
        loadWeather();
        mainActivity.setLocationClickable(true);
    }

    /**
     * Pads the chart 16 dp on each side in 12-hour mode and 7 dp in 24-hour mode; setupHourlyList
     * likewise uses wider 60 dp hour cells in 12-hour mode against 50 dp otherwise.
     */
    public void adjustChartMargins() {
        LinearLayout.LayoutParams paramChart = (LinearLayout.LayoutParams) hourlyChart.getLayoutParams();
        if (is12HourFormat()) {
            paramChart.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
            paramChart.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 16);
        } else {
            paramChart.leftMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
            paramChart.rightMargin = UtilsLib.convertDPtoPixel(getContext(), 7);
        }
        hourlyChart.setLayoutParams(paramChart);
    }


    /**
     * Must run right after inflation, since every other method reads the fields it fills. Besides
     * the lookups it hides the bottom ad containers and the radar spinner, disables the radar on
     * KitKat and wires the click, touch and scroll listeners.
     */
    public void bindViews() {
        locationLayout = (LinearLayout) rootView.findViewById(R.id.ll_click_location);
        locationLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mainActivity.openMyLocation();
            }
        });
        nativeHomeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_home_page);
        adTwoLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_two);
        nativeAdLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview);

        adBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_AdView_Botton);
        nativeAdBottomLayout = (LinearLayout) rootView.findViewById(R.id.ll_native_adview_bottom);
        homeWeatherLayout = (LinearLayout) rootView.findViewById(R.id.ll_home_weather);
        adsLayout = (RelativeLayout) rootView.findViewById(R.id.ll_adsview);
        homeWeatherLayout.setVisibility(View.VISIBLE);
        websiteLayout = (LinearLayout) rootView.findViewById(R.id.ll_website);
        radarAddressLayout = (LinearLayout) rootView.findViewById(R.id.web_radar_address);
        bgMapLayout = (LinearLayout) rootView.findViewById(R.id.ll_bg_map);
        radarMapFrame = (FrameLayout) rootView.findViewById(R.id.fr_radar_map);
        radarLabel = (TextView) rootView.findViewById(R.id.tv_radar);
        // On KitKat the map layout is hidden and radarDisabled is set, so neither radar call site
        // ever builds the WebView.
        if(Build.VERSION.SDK_INT == Build.VERSION_CODES.KITKAT) {
            bgMapLayout.setVisibility(View.GONE);
            radarDisabled = true;
        }
        fakeRadarImage = (ImageView) rootView.findViewById(R.id.iv_fake_radar_map);
        radarProgress = (ProgressBar) rootView.findViewById(R.id.progress_bar_radar);
        radarAddressButton = (ImageView) rootView.findViewById(R.id.btn_radar_address);
        hourlyChart = (LineChart) rootView.findViewById(R.id.line_chart_hourly);
        dailyChartRecycler = (RecyclerView) rootView.findViewById(R.id.rvChartDaily);
        overlayWebRadarText = (TextView) rootView.findViewById(R.id.tv_overlay_web_radar);
        swipeRefresh = (SwipeRefreshLayout) rootView.findViewById(R.id.swipe_refresh_layout);
        swipeRefresh.setOnRefreshListener(this);
        swipeRefresh.setColorSchemeResources(R.color.red_strip);
        weatherScroll = (ScrollView) rootView.findViewById(R.id.scrollWeather);
        adsScroll = (ScrollView) rootView.findViewById(R.id.scroll_page_ads);
        TextView type_time = (TextView) rootView.findViewById(R.id.tv_type_time);
        dateText = (TextView) rootView.findViewById(R.id.tvDate);
        hourText = (TextView) rootView.findViewById(R.id.tvHour);
        temperatureText = (TextView) rootView.findViewById(R.id.tvTemperature);
        temperatureTypeText = (TextView) rootView.findViewById(R.id.tvTypeTemperature);
        maxTempText = (TextView) rootView.findViewById(R.id.tvMaxTemperature);
        minTempText = (TextView) rootView.findViewById(R.id.tvMinTemperature);
        windSpeedText = (TextView) rootView.findViewById(R.id.tvWindSpeed);
        windText = (TextView) rootView.findViewById(R.id.tvWind);
        TextView lbWindSpeed = (TextView) rootView.findViewById(R.id.tvSpeed);
        summaryText = (TextView) rootView.findViewById(R.id.tvSummary);
        precipIcon = (ImageView) rootView.findViewById(R.id.ivPrecipType);
        rateButton = (ImageView) rootView.findViewById(R.id.iv_rate_home);
        shareButton = (ImageView) rootView.findViewById(R.id.iv_share_home);
        humidityText = (TextView) rootView.findViewById(R.id.tvHumidity);
        humidityBottomText = (TextView) rootView.findViewById(R.id.tvHumidity_bot);
        precipitationText = (TextView) rootView.findViewById(R.id.tvPrecipitation);
        uvIndexText = (TextView) rootView.findViewById(R.id.tvUvIndex);
        precipProbabilityText = (TextView) rootView.findViewById(R.id.tvPreciProbability);
        apparentTempText = (TextView) rootView.findViewById(R.id.tvWillHome);
        sunriseText = (TextView) rootView.findViewById(R.id.tvSunrise);
        dewPointText = (TextView) rootView.findViewById(R.id.tvDewPoint);
        ImageView mapType = (ImageView) rootView.findViewById(R.id.switch_map_type);
        TextView lbDewPoint = (TextView) rootView.findViewById(R.id.lbDewPoint);
        lbDewPoint.setText(getContext().getString(R.string.DewPoint) + ":");
        cloudCoverText = (TextView) rootView.findViewById(R.id.tvCloudCover);
        pressureText = (TextView) rootView.findViewById(R.id.tvPressure);
        sunsetText = (TextView) rootView.findViewById(R.id.tvSunset);
        weatherIcon = (ImageView) rootView.findViewById(R.id.ivWeatherHome);
        dayRecycler = (RecyclerView) rootView.findViewById(R.id.rvDay);
        hourRecycler = (RecyclerView) rootView.findViewById(R.id.rvHour);
        TextView llMoreHour = (TextView) rootView.findViewById(R.id.llMoreHour);
        TextView llMoreDay = (TextView) rootView.findViewById(R.id.llMoreDay);

        sunriseTopText = (TextView) rootView.findViewById(R.id.tv_sunrise_top);
        sunsetTopText = (TextView) rootView.findViewById(R.id.tv_sunset_top);
        minTempTopText = (TextView) rootView.findViewById(R.id.min_temp_top);
        maxTempTopText = (TextView) rootView.findViewById(R.id.max_temp_top);
        tempUnitText = (TextView) rootView.findViewById(R.id.current_temp_unit_symbol);
        currentTimeText = (TextView) rootView.findViewById(R.id.current_time_top);
        sunProgress = (CircularSeekBar) rootView.findViewById(R.id.sun_progress);
        windSpeedTopText = (TextView) rootView.findViewById(R.id.wind_speed);

        final FrameLayout layoutParent = (FrameLayout) rootView.findViewById(R.id.layout_parent);

        // The listener removes itself on its first callback, so changing the height does not
        // trigger it again.
        layoutParent.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Ensure you call it only once :
                layoutParent.getViewTreeObserver().removeGlobalOnLayoutListener(this);

                // Make the layout square, its height equal to its measured width
                int width = layoutParent.getMeasuredWidth();
                int height = layoutParent.getMeasuredHeight();

                LinearLayout.LayoutParams paramImage = (LinearLayout.LayoutParams)
                        layoutParent.getLayoutParams();
                // The height is taken from the measured width, for example a 1080-pixel wide
                // layout becomes 1080 pixels tall.
                paramImage.height = width;
                layoutParent.setLayoutParams(paramImage);
            }
        });

        nativeAdLayout.setVisibility(View.GONE);
        nativeAdBottomLayout.setVisibility(View.GONE);
        adBottomLayout.setVisibility(View.GONE);
        radarProgress.setVisibility(View.GONE);
        radarAddressLayout.setBackgroundColor(Color.TRANSPARENT);
        bgMapLayout.setOnClickListener(this);
        llMoreHour.setOnClickListener(this);
        llMoreDay.setOnClickListener(this);
        hourRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        dayRecycler.setOnClickListener(this);
        radarLabel.setOnClickListener(this);
        radarAddressButton.setOnClickListener(this);
        overlayWebRadarText.setOnClickListener(this);
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);

        // Returning false leaves the event to the scroll view; the call only clears the request to
        // keep the touch from being intercepted.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // Pull-to-refresh is enabled only when the scroll view sits at the top, so a downward drag
        // in the middle of the content scrolls instead of refreshing.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        shareButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppActions.shareApp(getActivity());
            }
        });

        rateButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                AppActions.rateApp(getContext());
            }
        });

        websiteLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // The default locale's language code, for example "en", is appended to the site
                // path before the page is opened with an ACTION_VIEW intent.
                String language = Locale.getDefault().getLanguage();
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://sites.example/view/forecast-site/home" + language));
                startActivity(intent);
            }
        });

        return;
    }

    /**
     * Rebuilds the daily adapter from the current dailyData and timezone on every call, then
     * rebuilds the span bars. On API 24 and above the list gets a minimum width of 56 dp per day,
     * for example 8 days give 448 dp; any exception is logged.
     */
    public void setupDailyList() {

        try {
            dailyAdapter = new DailyAdapter(getContext(), dailyData, timezoneId, this);

            LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            dayRecycler.setLayoutManager(manager);
            dayRecycler.setItemAnimator(new DefaultItemAnimator());
            dayRecycler.setAdapter(dailyAdapter);
            buildDailyBars();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                dayRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view7_day);
            // In right-to-left layouts the horizontal scroll view is sent to its right end after
            // 100 ms, giving layout time to finish before fullScroll measures its content.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }

                    }
                }, 100);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the first 25 hourly entries in both the list and the chart. With fewer than 25 entries
     * the get throws, the catch logs it, and neither the adapter nor the chart is updated. The
     * minimum width is 25 cells of 60 dp in 12-hour mode (1500 dp) or 50 dp otherwise (1250 dp).
     */
    public void setupHourlyList() {

        try {
            ArrayList<DataHour> hours = new ArrayList<>();
            for (int i = 0; i < 25; i++) {
                hours.add(hourlyData.get(i));
            }
            hourlyAdapter = new HourlyAdapter(getContext(), hours, timeOffset, isFahrenheit(), is12HourFormat(), this, this);

            LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                    LinearLayoutManager.HORIZONTAL, false);
            hourRecycler.setLayoutManager(manager);
            hourRecycler.setItemAnimator(new DefaultItemAnimator());
            hourRecycler.setAdapter(hourlyAdapter);
            collectHourlyTemps(hours);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                if (is12HourFormat()) {

                    hourRecycler.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 60));
                } else {
                    hourRecycler.setMinimumWidth(hours.size() * UtilsLib.convertDPtoPixel(getContext(), 50));
                }
            }
        } catch (Exception e) {
            DebugLog.loge(e);
        }
        try {
            final HorizontalScrollView scrollView = (HorizontalScrollView) rootView.findViewById(R.id.scroll_view24_hour);

            // Same right-to-left handling as the daily list: after 100 ms the 24-hour scroll view
            // is moved to its right end.
            if (isRtl()) {
                scrollView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            scrollView.fullScroll(View.FOCUS_RIGHT);
                        } catch (Exception ex) {

                        }

                    }
                }, 100);
            }
        } catch (Exception ex) {
        }


    }

    /**
     * Reads the layout direction of the current configuration, which the list builders and the
     * chart use to mirror their content.
     */
    public boolean isRtl() {
        return getContext().getResources().getConfiguration().getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
    }

    /**
     * Returns early when the chart is missing or there are no values. Touch, drag and zoom are all
     * turned off, so the chart only displays.
     */
    public void setupHourlyChart(ArrayList<Integer> hourlyList) {
        Log.d("initChartHourly", hourlyList.size() + "");
        if (hourlyChart == null || hourlyList.isEmpty()) return;
        adjustChartMargins();
        onchart:
        {
            hourlyChart.getDescription().setEnabled(false);

            hourlyChart.setDragEnabled(false);
            hourlyChart.setScaleEnabled(false);
            hourlyChart.setPinchZoom(false);
            hourlyChart.setTouchEnabled(false);

            hourlyChart.setDrawGridBackground(false);
            hourlyChart.setDragDecelerationEnabled(false);

            // In right-to-left layouts the values are reversed before plotting, so the first hour
            // is drawn at the right end; for example [60, 62, 65] becomes [65, 62, 60].
            if (isRtl()) {
                // Rtl
                ArrayList<Integer> reverseList = new ArrayList<>();
                for (int i = hourlyList.size() - 1; i >= 0; i--) {
                    reverseList.add(hourlyList.get(i));
                }

                plotHourlyChart(reverseList);
            } else {
                plotHourlyChart(hourlyList);
            }

            hourlyChart.getLegend().setEnabled(false);

            // The X axis is made transparent and then disabled, so neither labels nor lines are
            // drawn for it.
            XAxis xAxis = hourlyChart.getXAxis();
            xAxis.setDrawGridLines(false);
            xAxis.setDrawAxisLine(false);
            xAxis.setTextColor(Color.TRANSPARENT);

            hourlyChart.getXAxis().setEnabled(false);
        }
    }

    @Override
    public void updateTimeText() {
        try {
            if (!is12HourFormat()) {
                currentTimeText.setText(DateFormatter.formatCurrentTime(timeOffset, "HH:mm"));
            } else {
                String upperTime = DateFormatter.formatCurrentTime(timeOffset, "a");
                upperTime = upperTime.replaceAll("\\.", "");
                currentTimeText.setText(DateFormatter.formatCurrentTime(timeOffset, "hh:mm") + " " + upperTime.toUpperCase());
            }
        } catch (Exception ex) {

        }


    }

    @Override
    public void updateSunTimes() {
        super.updateSunTimes();
        if (timezoneId != null) {

            if (!is12HourFormat()) {
                sunriseText.setText(DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunriseTime()* 1000L, timeOffset, "HH:mm"));
                sunsetText.setText(DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunsetTime()* 1000L, timeOffset, "HH:mm"));
            } else {
                sunriseText.setText(DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunriseTime()* 1000L, timeOffset, "hh:mm a"));
                sunsetText.setText(DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunsetTime()* 1000L, timeOffset, "hh:mm a"));
            }
            updateTimeText();
            setupHourlyList();
        }
    }

    /**
     * Stores the address and its load flag, updates the title, and shows either the ad layout or
     * the weather layout. A weather page starts LoadAddressWeatherTask, cancelling any earlier
     * one, to read the cached weather for "lat,lng".
     */
    public void applyAddress(Address newAddress, boolean shouldLoad) {
        address = newAddress;
        this.shouldLoad = shouldLoad;
        boolean adView = newAddress.isAdView();

        List<Address> addressList = Preference.getAddressList(getContext());
        if (addressList != null && addressList.size() > 3) {
            mainActivity.getTitleView().setVisibility(View.GONE);
        } else {
            mainActivity.getTitleView().setVisibility(View.VISIBLE);
        }

        // Only an unnamed current-location entry gets the localized "current location" text; other
        // unnamed addresses keep their empty name.
        if(address.getFormatted_address()==null || address.getFormatted_address().isEmpty()){
            if(address.isCurrentAddress){
                address.setFormatted_address(getString(R.string.txt_current_location));
            }
        }
        mainActivity.setTitleText(address.getFormatted_address());

        if (adView) {
            homeWeatherLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.VISIBLE);
            AdLoader.loadAd(adTwoLayout, AdHolder.secondAdType);
            AdLoader.loadAd(nativeHomeAdLayout, AdHolder.homeAdType);
            adsScroll.fullScroll(ScrollView.FOCUS_UP);
        } else {
            homeWeatherLayout.setVisibility(View.VISIBLE);
            adsLayout.setVisibility(View.GONE);
            weatherScroll.fullScroll(ScrollView.FOCUS_UP);
            // Without geometry the page shows the weather layout but starts no lookup, so it keeps
            // whatever weather it already displays.
            if (address != null && address.getGeometry() != null) {
                String location = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();

               if(addressWeatherTask != null) addressWeatherTask.cancel(true);
                addressWeatherTask = new LoadAddressWeatherTask(getContext(), location);
                addressWeatherTask.execute("");
            }

        }

    }

    @Override
    public void updateTemperatures() {
        super.updateTemperatures();
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currentConditions.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currentConditions.getDewPoint()));
            temperatureText.setText("" + Math.round(currentConditions.getTemperature()));
            minTempText.setText("" + Math.round(today.getTemperatureMin()));
            maxTempText.setText("" + Math.round(today.getTemperatureMax()));
            temperatureTypeText.setText("F");

        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getApparentTemperature())));
            dewPointText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getDewPoint())));
            minTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin())));
            maxTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax())));
            temperatureTypeText.setText("C");
            // Math.round returns a long; only Celsius values from 1 to 9 get a leading zero, for
            // example 7 shows as "07", while 0, negatives and 10 or above are shown plain.
            if (Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getTemperature())) < 10 & Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getTemperature())) > 0) {
                temperatureText.setText("0" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getTemperature())));
            } else {
                temperatureText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getTemperature())));
            }
        }

        setupHourlyList();
        setupDailyList();
    }


    @Override
    public void onSuccess(RequestType type, String response, String url) {
        Log.e(HomeWeatherFragment.class.getSimpleName(), "onSuccess: " + address.getFormatted_address());
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        if (type.equals(RequestType.WEATHER_REQUEST)) {
            if (weatherTask != null) {
                weatherTask.cancel(true);
                weatherTask = null;
            }
            weatherTask = new FetchWeatherTask(response);
            weatherTask.execute("");
        }
        super.onSuccess(type, response, url);
    }

    /**
     * The main render: it stores the entity and derived state, writes every current-conditions
     * field, rebuilds the lists and charts, sets the sun arc and starts the radar if needed. When
     * shouldLoad is set the entity is stored under KEY_ADD_DATABASE_WEATHER first.
     */
    private void updateUI(WeatherEntity weather) {
        if (shouldLoad) PreferenceHelper.saveObjectSPR(weather, "KEY_ADD_DATABASE_WEATHER", getContext());
        if (weather == null) return;
        DebugLog.loge("updateUI");
        this.weather = weather;

        try {
            // Converts the offset from hours to milliseconds, for example "5.5" gives 19800000; an
            // unparsable offset keeps the previous value.
            this.timeOffset = (int) (Float.parseFloat(weather.getOffset()) * 3600000);
        } catch (NumberFormatException e) {
        }
        weatherScroll.fullScroll(ScrollView.FOCUS_UP);
        adsScroll.fullScroll(ScrollView.FOCUS_UP);
        currentConditions = weather.getCurrently();
        timezoneId = weather.getTimezone();
        // For a page with shouldLoad set, the offset becomes the device's raw offset plus daylight
        // saving when it is in effect, for example one hour plus one hour gives 7200000, and it is
        // saved under KEY_HOME_ADDRESS_OFFSET.
        if (shouldLoad) {
            int offsetForNow = TimeZone.getDefault().getRawOffset();
            if (TimeZone.getDefault().inDaylightTime(Calendar.getInstance().getTime()))
                offsetForNow += TimeZone.getDefault().getDSTSavings();
            if (timeOffset != offsetForNow) {
                timeOffset = offsetForNow;
            }
            PreferenceHelper.saveIntSPR("KEY_HOME_ADDRESS_OFFSET", timeOffset, getContext());
        }
        // Times in the entity are Unix seconds; the 1000L factor makes the product a long in
        // milliseconds before it goes to the formatter with timeOffset.
        dateText.setText(DateFormatter.formatLocalTime(currentConditions.getTime()* 1000L, timeOffset, "EEE", getContext()) + " " + DateFormatter.formatLocalDate(currentConditions.getTime() * 1000L, timeOffset, getContext()));
        hourText.setText(DateFormatter.formatTimestamp(currentConditions.getTime()* 1000L, timeOffset, "HH:mm"));
        currentTimeText.setText(DateFormatter.formatTimestamp(currentConditions.getTime()* 1000L, timeOffset, "HH:mm"));
        summaryText.setText(WeatherUtils.getLocalizedSummary(currentConditions.getSummary(), getContext()));
        summaryText.setSelected(true);
        hourlyData = weather.getHourly().getData();
        dailyData = weather.getDaily().getData();
        // Day 0 of the daily list is treated as today for the high, low, pressure and sun times.
        today = dailyData.get(0);

        if (!is12HourFormat()) {
            String sunrise = (DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunriseTime() * 1000L, timeOffset, "HH:mm"));
            String sunset = (DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunsetTime()* 1000L, timeOffset, "HH:mm"));
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise);
            sunsetTopText.setText(sunset);
        } else {
            String sunrise = (DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunriseTime()* 1000L, timeOffset, "hh:mm a"));
            // In 12-hour mode the dots are removed from the sunrise marker, for example "a.m."
            // becomes "am", and the top labels are uppercased.
            sunrise = sunrise.replaceAll("\\.", "");
            String sunset = (DateFormatter.formatTimestamp(weather.getDaily().getData().get(0).getSunsetTime()* 1000L, timeOffset, "hh:mm a"));
            sunriseText.setText(sunrise);
            sunsetText.setText(sunset);
            sunriseTopText.setText(sunrise.toUpperCase());
            sunsetTopText.setText(sunset.toUpperCase());
        }
        updateTimeText();

        if (isFahrenheit()) {
            String unitText = "°" + getContext().getString(R.string.F);
            temperatureText.setText("" + Math.round(currentConditions.getTemperature()));
            tempUnitText.setText(unitText);
            minTempTopText.setText(Math.round(today.getTemperatureMin()) + "°");
            maxTempTopText.setText(Math.round(today.getTemperatureMax()) + "°");
        } else {
            String unitText = "°" + getContext().getString(R.string.C);

            temperatureText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getTemperature())));
            tempUnitText.setText(unitText);
            minTempTopText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMin())) + "°");
            maxTempTopText.setText(Math.round(WeatherUtils.convertFahrenheitToCelsius(today.getTemperatureMax())) + "°");
        }
        // Wind unit 0, the default, shows km/h, 1 shows the stored speed unconverted with the mph
        // label, and any other value shows metres per second; the same value fills both wind
        // texts.
        int wind = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (wind == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.toKmh(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.toKmh(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (wind == 1) {
            windSpeedText.setText(Math.round(currentConditions.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currentConditions.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.toMetersPerSecond(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.toMetersPerSecond(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }
        // Cloud cover and humidity are stored as fractions and shown as rounded percentages, for
        // example 0.734 shows as 73%.
        cloudCoverText.setText(Math.round(currentConditions.getCloudCover() * 100.0) + "%");
        weatherIcon.setImageResource(WeatherUtils.getWeatherIconResource(currentConditions.getIcon()));
        humidityText.setText(Math.round(currentConditions.getHumidity() * 100.0) + "%");
        humidityBottomText.setText(Math.round(currentConditions.getHumidity() * 100.0) + "%");
        // Pressure units: 0 is mmHg, 1 is hPa, 2 is atm and 3 is mbar. Other values leave the
        // text unchanged. The default is 1.
        int pressure = PreferenceHelper.getIntSPR("key_pressure_unit", getContext(), 1);
        if (pressure == 0) {
            pressureText.setText(WeatherUtils.toMmHg(today.getPressure()) + " "+ getContext().getString(R.string.mmhg_str));
        } else if (pressure == 1) {
            pressureText.setText(WeatherUtils.toHpa(today.getPressure()) + " "+ getContext().getString(R.string.hpa_str));
        } else if (pressure == 2) {
            pressureText.setText( WeatherUtils.toAtm(today.getPressure()) + " " + getContext().getString(R.string.atm_str));
        } else if (pressure == 3) {
            pressureText.setText( WeatherUtils.toMbar(today.getPressure()) + " " + getContext().getString(R.string.mbar_str));
        }
        if (isFahrenheit()) {
            apparentTempText.setText("" + Math.round(currentConditions.getApparentTemperature()));
            dewPointText.setText("" + Math.round(currentConditions.getDewPoint()));
        } else {
            apparentTempText.setText("" + Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getApparentTemperature())));
            dewPointText.setText(String.valueOf(Math.round(WeatherUtils.convertFahrenheitToCelsius(currentConditions.getDewPoint()))));
        }
        // Unit 0 shows millimetres with up to six decimals and no trailing zeros, for example 0.25
        // mm; otherwise the stored intensity is shown with four decimals in inches, formatted with
        // the default locale, so the decimal separator may be a comma.
        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            double value = WeatherUtils.toMm(currentConditions.getPrecipIntensity());
            precipitationText.setText(String.valueOf(decimalFormat.format(value) + " " + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(String.format("%.4f", currentConditions.getPrecipIntensity()) + getContext().getString(R.string.inch_str));
        }

        // The probability is a fraction as well, for example 0.35 shows as 35%.
        precipProbabilityText.setText(Math.round(currentConditions.getPrecipProbability() * 100.0) + "%");
        uvIndexText.setText("" + currentConditions.getUvIndex());

        precipLabel = (TextView) rootView.findViewById(R.id.lbPreciProbability);

        try {
            // A precipitation type of "snow" in any case selects the snow label, and anything
            // else, including null, selects the rain label; if setting the text throws, the
            // generic precipitation string is used when the label exists.
            if (currentConditions.getPrecipType() != null && currentConditions.getPrecipType().toLowerCase().equals("snow"))
                precipLabel.setText(chanceOfSnowLabel);
            else
                precipLabel.setText(chanceOfRainLabel);
        } catch (Exception e1) {
            if (precipLabel != null) {
                precipLabel.setText(R.string.precip_probability_str);
            }
        }
        setupHourlyList();
        setupDailyList();
        windText.setText(WeatherUtils.windBearingText(currentConditions.getWindBearing(), getContext()));
        WeatherUtils.getWindBearingIcon(currentConditions.getWindBearing(), getContext());
        precipIcon.setImageResource(WeatherUtils.getWeatherIconResource(currentConditions.getIcon()));
        mainActivity.setBackgroundImage(WeatherUtils.backgroundForIcon(currentConditions.getIcon()));

        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(false);
                return false;
            }
        });

        // setOnTouchListener keeps a single listener, so this one replaces the one just above and
        // the one from bindViews; from here on each touch calls requestDisallowInterceptTouchEvent
        // with true, and returning false still lets the scroll view handle it.
        weatherScroll.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                swipeRefresh.requestDisallowInterceptTouchEvent(true);
                return false;
            }
        });

        // Repeats the bindViews rule: refresh is enabled only while the scroll view is at the top.
        weatherScroll.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            public void onScrollChanged() {
                if (weatherScroll.getScrollY() == 0) {
                    swipeRefresh.setEnabled(true);
                } else {
                    swipeRefresh.setEnabled(false);
                }
            }
        });

        // Places the sun marker at the percentage of daylight elapsed. Example: sunrise 21600 s
        // and sunset 64800 s give a length of 43200; at 43200 s the value is 21600 × 100 / 43200 =
        // 50. Before sunrise the value is negative and clamps to 0, after sunset it clamps to 100,
        // and a zero length leaves it at 0.
        DataDay today = dailyData.get(0);
        int length = (int) (today.getSunsetTime() - today.getSunriseTime());
        long time = weather.getCurrently().getTime();
        int value = 0;
        if (length != 0) {
            value = (int) ((time - today.getSunriseTime()) * 100 / length);
        }
        sunProgress.setMax(100);
        if (value < 0 || value > 100) {
            if (value > 100) sunProgress.setProgress(100);
            if (value < 0) sunProgress.setProgress(0);
        } else {
            sunProgress.setProgress(value);
        }

        // Same radar conditions as setUserVisibleHint except the visibility check, so the first
        // render of a page below index 4 can start the radar while the page is off screen.
        if(pageCount < 4){
            if (!radarLoaded && !radarLoading) {
                try {
                    if(!radarDisabled) {
                        showRadarMap();
                    }
                }
                catch (Exception ex){
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * The bar list is sized like the daily list, 56 dp per entry of dailyData on API 24 and above,
     * so bars and day cells take the same width.
     */
    public void setupDailyChart(ArrayList<BarChartItem> barCharts) {
        DailyBarAdapter barAdapter = new DailyBarAdapter(getContext(), barCharts);
        LinearLayoutManager manager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        dailyChartRecycler.setLayoutManager(manager);
        dailyChartRecycler.setItemAnimator(new DefaultItemAnimator());
        dailyChartRecycler.setAdapter(barAdapter);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            dailyChartRecycler.setMinimumWidth(dailyData.size() * UtilsLib.convertDPtoPixel(getContext(), 56));
        }
    }

    /**
     * Sorting a copy leaves the caller's hour order untouched. The axis spans 5 below the lowest
     * value to 2 above the highest, for example [60, 72, 65] gives 55 to 74.
     */
    private void applyAxisRange(ArrayList<Integer> values, YAxis leftAxis) {
        ArrayList<Integer> copyValues = new ArrayList<>(values);
        Collections.sort(copyValues);
        if (copyValues.isEmpty()) return;
        leftAxis.setAxisMaximum(copyValues.get(copyValues.size() - 1) + 2f);
        leftAxis.setAxisMinimum(copyValues.get(0) - 5f);
    }

    @Override
    public void updateUnits() {
        super.updateUnits();

        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", getContext(), 0);
        if (precipitationUnit == 0) {
            DecimalFormat decimalFormat = new DecimalFormat("#.######");
            double value = WeatherUtils.toMm(currentConditions.getPrecipIntensity());
            precipitationText.setText(String.valueOf(decimalFormat.format(value) + " " + getContext().getString(R.string.mm_str)));
        } else {
            precipitationText.setText(currentConditions.getPrecipIntensity() + getContext().getString(R.string.inch_str));
        }

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", getContext(), 0);
        if (windSpeedUnit == 0) {
            windSpeedText.setText(Math.round(WeatherUtils.toKmh(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
            windSpeedTopText.setText(Math.round(WeatherUtils.toKmh(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_km));
        } else if (windSpeedUnit == 1) {
            windSpeedText.setText(Math.round(currentConditions.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
            windSpeedTopText.setText(Math.round(currentConditions.getWindSpeed()) + " " + getContext().getString(R.string.MPH));
        } else {
            windSpeedText.setText(Math.round(WeatherUtils.toMetersPerSecond(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
            windSpeedTopText.setText(Math.round(WeatherUtils.toMetersPerSecond(currentConditions.getWindSpeed())) + " " + getContext().getString(R.string.distance_mpers));
        }


    }

    @Override
    public void onError(RequestType requestType, int code, String msg) {
        WeatherUtils.dismissProgress();
        swipeRefresh.setRefreshing(false);
        Log.e(HomeWeatherFragment.class.getSimpleName(), "onError: " + address.getFormatted_address());
        if (requestType.equals(RequestType.WEATHER_REQUEST)) {
            weatherRequest.setLoading(false);
            mainActivity.setLocationClickable(true);
            if(code!=-101) {
                mainActivity.setBackgroundImage(R.drawable.bg1);
            }
            swipeRefresh.setRefreshing(false);
            // An empty message shows nothing, which suits codes that only need the spinner
            // stopped.
            if (!msg.isEmpty()) showErrorMessage(msg);
        }
        super.onError(requestType, code, msg);
    }

    @Override
    public void onMoreClicked(View v, boolean isMore) {
        switch (v.getId()) {
            case R.id.ll_day:
                mainActivity.hourlyFragment = new DailyFragment();
                Bundle bundle = new Bundle();
                bundle.putSerializable("KEY_DAY", dailyData);
                bundle.putString("KEY_TIMEZONE", timezoneId);
                bundle.putInt("KEY_OFFSET", timeOffset);
                bundle.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.hourlyFragment.setArguments(bundle);
                NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.replaceFragment(mainActivity.hourlyFragment, true);
                break;
            case R.id.ll_hour:
                mainActivity.dailyFragment = new HourlyFragment();
                Bundle bundle1 = new Bundle();
                bundle1.putSerializable("KEY_HOURLY", hourlyData);
                bundle1.putString("KEY_TIMEZONE", timezoneId);
                bundle1.putInt("KEY_OFFSET", timeOffset);
                bundle1.putString("KEY_ADDRESS_NAME", address.getFormatted_address());
                mainActivity.dailyFragment.setArguments(bundle1);
                NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                mainActivity.replaceFragment(mainActivity.dailyFragment, true);
                break;
        }
    }

    @Override
    public void onDayClicked(View v, int position, boolean isClicked) {
        switch (v.getId()) {
            case R.id.rl_day_of_week:
                try {
                    if (weather != null) {
                        String addressName = address.getFormatted_address();
                        double latitude = address.getGeometry().getLocation().getLat();
                        double longtitude = address.getGeometry().getLocation().getLng();
                        long time = weather.getDaily().getData().get(position).getTime();
                        mainActivity.detailFragment = DayDetailFragment.newInstance(addressName, timezoneId, latitude, longtitude, time);
                        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                        mainActivity.replaceFragment(mainActivity.detailFragment, true);

                    }
                }catch (Exception e){
                    DebugLog.loge(e);
                }
                break;
        }
    }

    @Override
    public void onItemTouch(View v, int type) {

        switch (v.getId()) {
            case R.id.ll_day:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
            case R.id.ll_hour:
                mainActivity.getPager().requestDisallowInterceptTouchEvent(true);
                break;
        }

    }

    /**
     * Parses a weather reply on a background thread, stamps it with the address name and the
     * current time, saves it under the "lat,lng" key and refreshes the widgets; onPostExecute then
     * renders it on the main thread.
     */
    private class FetchWeatherTask extends AsyncTask<String, Void, Boolean> {
        String response;
        private WeatherEntity weather = null;

        FetchWeatherTask(String response) {
            this.response = response;
        }

        protected Boolean doInBackground(String... args) {
            weather = WeatherUtils.parseWeatherEntity(response);
            if (weather != null) {
                weather.setAddressFormatted(address.getFormatted_address());
                // This timestamp is what the cache checks compare against: 15 minutes in
                // LoadWeatherTask and 30 minutes in LoadAddressWeatherTask.
                weather.setUpdatedTime(System.currentTimeMillis());
                if (address != null) {
                    try {
                        String latlng = address.getGeometry().getLocation().getLat() + "," + address.getGeometry().getLocation().getLng();
                        // A failed save is printed and the parsed entity is still rendered, it
                        // just will not be found in the cache later.
                        ApplicationModules.getInstants().saveWeatherData(getContext(), latlng, weather);
                    }catch (Exception e){
                        e.printStackTrace();
                    }
                }
                WeatherUtils.updateWidgets(getContext());
            }
            return true;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            // The page may be gone by now (swiped away, or the screen closed).
            if (!isAdded()) return;
            if (weather != null) {
                updateUI(weather);
            }
            swipeRefresh.setRefreshing(false);
            mainActivity.setLocationClickable(true);
        }
    }

    /**
     * Reads the cached entity for the "lat,lng" key in the background; the separate coordinates
     * are kept for the network request made when the cache is stale.
     */
    private class LoadWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        double longitude;
        double latitude;
        private Context context;
        private String location;

        public LoadWeatherTask(Context context, String location, double longitude, double latitude) {
            this.context = context;
            this.location = location;
            this.longitude = longitude;
            this.latitude = latitude;
        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            // A null result is handled in onPostExecute as no cached entry.
            return ApplicationModules.getInstants().getWeatherData(context, location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (!isAdded()) return;
            // A cached entry younger than 900000 ms (15 minutes) is used as is. Anything older, or
            // no entry, triggers a network request when online. The cached entry replaces the
            // screen only while no weather has been shown yet, so fresher data already on screen
            // is not overwritten. After a pull-down (forceReload) the request is made in any case.
            boolean force = forceReload;
            // The flag is consumed before the freshness check, so each pull-down forces exactly
            // one request.
            forceReload = false;
            if (!force && weatherEntity != null && System.currentTimeMillis() - weatherEntity.getUpdatedTime() < AlarmManager.INTERVAL_FIFTEEN_MINUTES) {
                DebugLog.loge("\nUse data in DB - Data updated: " + UtilsLib.getDateTime(weatherEntity.getUpdatedTime(), "dd-MM-yyyy HH:mm:ss"));
                if (weather == null)
                    updateUI(weatherEntity);
                swipeRefresh.setRefreshing(false);
                mainActivity.setLocationClickable(true);
            } else {
                if (WeatherUtils.isNetworkAvailable(context)) {
                    WeatherUtils.showToastMessage(context, context.getString(R.string.alert_loading_data));
                    // The reply arrives through onSuccess or onError, which stop the spinner;
                    // until then the pull-down indicator stays visible.
                    weatherRequest.requestWeather(latitude, longitude, 0L);
                } else {
                    mainActivity.setBackgroundImage(R.drawable.bg1);
                    swipeRefresh.setRefreshing(false);
                    UtilsLib.showToast(context, context.getString(R.string.network_not_found));
                }

            }
        }
    }

    /**
     * Reads the cached entity for an address chosen through applyAddress. Any cached entry sets
     * the background at once; if it is at most 30 minutes old it is rendered directly, otherwise
     * loadWeather runs the stricter 15-minute check. Example: a 20-minute-old entry is shown here,
     * while a 40-minute-old one goes through LoadWeatherTask and leads to a network request.
     */
    private class LoadAddressWeatherTask extends AsyncTask<String, Void, WeatherEntity> {
        private String location;

        public LoadAddressWeatherTask(Context context, String location) {
            this.location = location;

        }

        @Override
        protected WeatherEntity doInBackground(String... strings) {
            return ApplicationModules.getInstants().getWeatherData(getContext(), location);
        }

        @Override
        protected void onPostExecute(WeatherEntity weatherEntity) {
            if (!isAdded()) return;
            if (weatherEntity != null) {

                mainActivity.setBackgroundImage(WeatherUtils.backgroundForIcon(weatherEntity.getCurrently().getIcon()));
                if (System.currentTimeMillis() - weatherEntity.getUpdatedTime() > AlarmManager.INTERVAL_HALF_HOUR) {
                    loadWeather();
                } else {
                    updateUI(weatherEntity);
                }
            } else {
                // With nothing cached, loadWeather finds no entry either and requests the weather
                // from the network.
                loadWeather();
            }
        }
    }


}
