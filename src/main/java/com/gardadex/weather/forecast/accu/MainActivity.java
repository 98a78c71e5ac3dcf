/*
 * Runs the app's main weather screen: a swipeable pager with one page per saved address plus a
 * trailing advertisement entry, a toolbar, a navigation drawer and a lock-screen toggle. Startup
 * has three stages: onCreate registers five receivers, builds views and starts a splash countdown.
 * The countdown waits for an open-app interstitial, and then resumeAfterOpenAd runs the location,
 * lock-service and prompt steps. Location comes from LocationService or from an IP lookup whose
 * callbacks rebuild the shared addresses list and the WeatherPagerAdapter built over it. Banner,
 * dialog, page, gift and interstitial ads each load with up to two fallback unit ids. Back presses
 * pop fragments, close the drawer or lead to an exit dialog.
 */
package com.gardadex.weather.forecast.accu;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import androidx.fragment.app.FragmentTransaction;

import com.accurate.weather.forecast.apps.R;
import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.android.volley.VolleyError;
import com.gardadex.lib.RateDialogActivity;
import com.gardadex.lib.RateState;
import com.gardadex.weather.forecast.accu.activities.BaseActivity;
import com.gardadex.weather.forecast.accu.activities.MyLocationActivity;
import com.gardadex.weather.forecast.accu.activities.radar.RadarActivity;
import com.gardadex.weather.forecast.accu.adapters.WeatherPagerAdapter;
import com.gardadex.weather.forecast.accu.custom.CustomViewPager;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.fragments.DailyFragment;
import com.gardadex.weather.forecast.accu.fragments.DailyListFragment;
import com.gardadex.weather.forecast.accu.fragments.DayDetailFragment;
import com.gardadex.weather.forecast.accu.fragments.HomeWeatherFragment;
import com.gardadex.weather.forecast.accu.fragments.NavigationDrawerFragment;
import com.gardadex.weather.forecast.accu.models.LocationNetwork;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.network.BaseApplication;
import com.gardadex.weather.forecast.accu.network.LocationIpRequester;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.service.LocationService;
import com.gardadex.weather.forecast.accu.service.NotificationService;
import com.gardadex.weather.forecast.accu.service.ServiceLockScreen;
import com.gardadex.weather.forecast.accu.news.TodayNewsHelper;
import com.gardadex.weather.forecast.accu.utils.AdsHelper;
import com.gardadex.weather.forecast.accu.utils.AppActions;
import com.gardadex.weather.forecast.accu.utils.ConnectionChecker;
import com.gardadex.weather.forecast.accu.utils.CountryTracker;
import com.gardadex.weather.forecast.accu.utils.ScreenUtils;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.weather.AdHolder;
import com.gardadex.weather.forecast.accu.weather.CirclePageIndicator;
import com.gardadex.weather.forecast.accu.weather.LockScreenListener;
import com.gardadex.weather.forecast.accu.weather.SingleClickListener;
import com.gardadex.weather.forecast.accu.weather.customview.PageChangeListener;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.InterstitialAd;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.utility.DebugLog;
import com.utility.RuntimePermissions;
import com.utility.SharedPreference;
import com.utility.UtilsLib;
import com.lib.rate.RateLauncher;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

/**
 * The type Main activity.
 */
public class MainActivity extends BaseActivity
        implements NavigationDrawerFragment.NavigationDrawerCallbacks,
        ActivityCompat.OnRequestPermissionsResultCallback, LockScreenListener {

    /**
     * The Pager.
     */
    private CustomViewPager pager;
    /**
     * The Drawer fragment.
     */
    public static NavigationDrawerFragment drawerFragment;


    /**
     * The Toolbar.
     */
    private Toolbar toolbar;
    /**
     * The Background res.
     */
    private int backgroundRes;
    /**
     * The Title view.
     */
    private TextView titleView;


    /**
     * The Addresses.
     */
    private ArrayList<Address> addresses = new ArrayList<>();
    /**
     * The Progress dialog.
     */
    private ProgressDialog progressDialog;
    /**
     * The Location layout.
     */
    private LinearLayout locationLayout;
    /**
     * The Pager adapter.
     */
    private WeatherPagerAdapter pagerAdapter;
    /**
     * The Ip location requester.
     */
    private LocationIpRequester ipLocationRequester;
    /**
     * Whether the first GPS settings prompt is still pending.
     */
    private boolean firstSettingsShown = false;
    /**
     * The Location dialog.
     */
    private AlertDialog locationDialog;
    /**
     * The Connectivity manager.
     */
    private ConnectivityManager connectivityManager;
    /**
     * The Home background image.
     */
    private ImageView homeImage;
    /**
     * The Title toolbar layout.
     */
    private LinearLayout titleToolbarLayout;
    /**
     * The Option layout.
     */
    private RelativeLayout optionLayout;
    /**
     * The Locale receiver.
     */
    private BroadcastReceiver localeReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Only sets a flag; onRestoreInstanceState reads it and restarts the activity in a
            // fresh task so the new locale takes effect.
            localeChanged = true;
        }
    };
    /**
     * The Exit runnable.
     */
    private Runnable exitRunnable = new Runnable() {
        // Scheduled by scheduleExit and polls every 100 ms until RateState reports the rating flow
        // finished. It then resets that state, drops its own pending callbacks, clears both fields
        // and finishes the activity.
        @Override
        public void run() {
            if (RateState.isFinished()) {
                RateState.setFinished(false);
                // Removing callbacks and nulling the runnable and handler means the finishing
                // branch runs at most once, even if another post was queued.
                handler.removeCallbacks(exitRunnable);
                exitRunnable = null;
                handler = null;
                finish();
            } else {
                handler.postDelayed(this, 100);
            }
        }
    };
    /**
     * The Handler.
     */
    private Handler handler = new Handler();

    /**
     * Whether the network was available at start.
     */
    private boolean networkAvailableAtStart = false;
    /**
     * The Preferences.
     */
    private PreferenceHelper preferences = new PreferenceHelper();
    /**
     * The Location button pressed.
     */
    private boolean locationButtonPressed = false;


    /**
     * Interstitial shown on returns from a fragment via showInterstitialIfReady; its listener
     * reloads it after each close so the next eligible back press has an ad ready.
     */
    private InterstitialAd interstitialAd;


    /**
     * The Lock layout.
     */
    private LinearLayout lockLayout;
    /**
     * The Gift image.
     */
    private ImageView giftImage;

    /**
     * Home lock icon, switched between ic_lock_home and ic_unlock_home by the lock toggle, the
     * turn-off dialog, request code 1102, lockReceiver and onLockStateChanged, all keyed on the
     * KEY_LOCK_SCREEN preference.
     */
    private ImageView lockImage;
    /**
     * The Location image.
     */
    private ImageView locationImage;
    /**
     * The Banner retry count.
     */
    private int bannerRetryCount = 0;
    /**
     * The Banner page retry count.
     */
    private int bannerPageRetryCount = 0;


    /**
     * Toggle for the "key_auto_change_bg" preference, which defaults to true; updateBackground
     * shows ic_auto_change_bg while it is on and ic_auto_change_bg_on while it is off.
     */
    private ImageView autoBgImage;

    /**
     * The Banner dialog retry count.
     */
    private int bannerDialogRetryCount = 0;
    /**
     * The Gift retry count.
     */
    int giftRetryCount;

    /**
     * The open app ad retry count.
     */
    private int openAppRetryCount = 0;


    /**
     * The Address receiver.
     */
    private BroadcastReceiver addressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Fires on the location-service broadcast registered in onCreate: it reloads the
            // stored address list, re-adds the advertisement entry and refreshes the adapter, or
            // creates one if the pager was never set up.
            dismissProgressDialog();
            List<Address> addressList = ApplicationModules.getInstants().getAddressList(context);
            addresses.clear();
            addresses.addAll(addressList);
            addAdAddressAtEnd(addresses);
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.refreshAll();
            }
            if (pager != null) {
                // Same jump as on an IP success; the flag is consumed here too.
                if (addresses.size() >= 2 && locationButtonPressed) {
                    locationButtonPressed = false;
                    pager.setCurrentItem(1);
                }
            }
            // Reloads the first address page whenever it is on screen, so new location data shows
            // even without a location-button press.
            if (pager.getCurrentItem() == 1) {
                pagerAdapter.reloadPage(1);
            }
        }
    };

    /**
     * The Last resume time.
     */
    private long lastResumeTime = 0;
    /**
     * The Ad show count.
     */
    private int adShowCount = 0;

    /**
     * Set when a connectivity change arrives while the activity is not visible.
     */
    boolean connectivityChangePending = false;
    /**
     * Reacts to connectivity changes. While the activity is visible and online, it dismisses the
     * no-network dialog and then either starts an IP lookup or rebuilds the pager from stored
     * addresses. Offline, it shows a toast. While hidden, it only sets connectivityChangePending,
     * which onResume later consumes through refreshLocationState.
     */
    private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // CONNECTIVITY_ACTION is sticky, so registering delivers the last broadcast at once;
            // skipping it keeps startup from being treated as a network change.
            if (isInitialStickyBroadcast()) {
                return;
            }
            boolean networkAvailable = false;
            try {
                networkAvailable = WeatherUtils.isNetworkAvailable(MainActivity.this);
            } catch (Exception er) {

            }
            try {
                if (BaseApplication.isActivityVisible()) {
                    if (networkAvailable) {
                        connectivityChangePending = false;
                        if (locationDialog != null && locationDialog.isShowing()) {
                            locationDialog.dismiss();
                        }


                        boolean currentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
                        List<Address> addressList;
                        Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
                        // An IP lookup is needed only when the user wants a current-location page
                        // but none is stored yet; otherwise the stored list is enough.
                        if (currentAddress == null && currentLocation) {
                            requestLocationIp(true);
                        } else {
                            addressList = ApplicationModules.getAddressList(getContext());
                            // Copied into a new ArrayList because setAddresses appends the
                            // advertisement entry to the list it is given.
                            ArrayList<Address> addresses = new ArrayList<>(addressList);
                            setAddresses(addresses);
                        }
                    } else {
                        dismissProgressDialog();
                        Toast.makeText(getContext(), getContext().getString(R.string.network_not_found), Toast.LENGTH_LONG).show();
                    }
                } else {
                    connectivityChangePending = true;
                }
            } catch (Exception ex) {

            }

        }
    };

    /**
     * The Title marquee runnable.
     */
    Runnable marqueeRunnable = new Runnable() {
        // Posted by startTitleMarquee 3 s after a title change; a repeat limit of -1 scrolls the
        // title endlessly instead of leaving it ellipsized at the end.
        @Override
        public void run() {
            titleView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            titleView.setMarqueeRepeatLimit(-1);
            titleView.setSingleLine(true);
            titleView.setFocusable(true);
        }
    };
    /**
     * The Title handler.
     */
    Handler titleHandler;
    /**
     * The Page change listener.
     */
    private PageChangeListener pageChangeListener;
    /**
     * The Indicator.
     */
    private CirclePageIndicator pageIndicator;
    /**
     * The Daily fragment.
     */
    public DailyFragment dailyFragment;
    /**
     * The Hourly fragment.
     */
    public DailyListFragment hourlyFragment;
    /**
     * The Detail fragment.
     */
    public DayDetailFragment detailFragment;
    /**
     * The Instance.
     */
    public static MainActivity instance;
    /**
     * Whether the current location is enabled.
     */
    private boolean currentLocationEnabled;
    /**
     * The Title text.
     */
    private String titleText;
    /**
     * Whether the activity is started.
     */
    public static boolean activityVisible = false;
    /**
     * The Lock text view.
     */
    private TextView lockTextView;
    /**
     * The Lock screen on.
     */
    private boolean lockScreenOn = false;
    /**
     * The Lock listener.
     */
    private LockScreenListener lockListener;
    /**
     * Splash countdown created by startSplashCountdown; onTick cancels it as soon as the open-app
     * ad decision can be made.
     */
    private CountDownTimer splashTimer;
    /**
     * Minimum splash time in ms before the splash view is hidden; non-pro builds add 5000 ms of
     * waiting for the open-app ad, so they wait up to 7000 ms in total.
     */
    private static int splashDelayMs = 2000;
    private View splashView;
    private volatile boolean openAppAdShown = false;
    /**
     * True only between openAppAd.show() from the splash and the ad's close callback, so
     * onAdClosed resumes startup only for an ad this screen actually showed.
     */
    private volatile boolean showingOpenAd = false;
    private boolean firstSettingsPending = false;
    /**
     * Null means no open-app ad is pending, either because loading was skipped (ads off, offline,
     * cooldown) or because all three unit ids failed; the splash then continues at its next tick.
     */
    private InterstitialAd openAppAd;//Ads open app
    FrameLayout loadingLayout;
    /**
     * When true, showOpenAdOrContinue skips the open-app ad even if it has loaded.
     */
    public volatile boolean skipOpenAd = false;
    /**
     * Set when the launch intent carries OPEN_APP_SETTINGS; checkOpenSettingsExtra then opens the
     * drawer after 200 ms.
     */
    public boolean openSettingsRequested = false;
    /**
     * Set from the launch intent's KEY_HAS_WIDGET extra; while true, each pager rebuild reselects
     * the page whose address matches widgetLocation. A location-button press clears it.
     */
    private boolean openedFromWidget;
    private String widgetLocation;
    public volatile boolean localeChanged = false;
    /**
     * Cleared first in onDestroy so IP lookup callbacks that arrive late return before touching
     * views or dialogs.
     */
    public volatile boolean alive = true;

    /**
     * Kept so showNewsPermissionDialog does not stack a second dialog over one already showing.
     */
    private MaterialDialog newsDialog;

    @SuppressWarnings("deprecation")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Passing null instead of the saved bundle stops the framework from restoring saved
        // fragment state, so the pager and fragments are always built fresh.
        super.onCreate(null);
        setContentView(R.layout.activity_home);

        //Add splash
        splashView = findViewById(R.id.rl_splash);
        splashView.setVisibility(View.VISIBLE);
        loadingLayout = findViewById(R.id.progress_loading);

        // Captured once; the deferred ad posts and loadAddressesAndCheckLocation use this startup
        // value rather than rechecking the network.
        networkAvailableAtStart = WeatherUtils.isNetworkAvailable(this);

        if (AppConfig.ADS_ENABLED && AppConfig.IS_PRO == false) {
            // A zero-delay post puts the open-app ad request on the main queue, to run after
            // onCreate returns.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (networkAvailableAtStart) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_0));
                    }
                }
            }, 0);
        }

        startSplashCountdown();

        try {
            // On Lollipop and later the status bar is drawn transparent over the content, so the
            // main view is padded down by the status bar height to keep it visible.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                Window window = getWindow();
                window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.setStatusBarColor(Color.TRANSPARENT);

                LinearLayout mainView = (LinearLayout) findViewById(R.id.main_view);
                mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, 0);
            }
        }catch (Exception ex){
            ex.printStackTrace();
        }

        UtilsLib.preventCrashError(this);
        //location manager
        ipLocationRequester = new LocationIpRequester(this);
        //first settings
        firstSettingsShown = preferences.getBooleanSPR("KEY_FIRT_SETTINGS", this);

        // Each receiver registered here is unregistered in onDestroy; adding or removing one must
        // be mirrored there, or unregisterReceiver throws for a receiver that was never
        // registered.
        registerReceiver(connectivityReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
        registerReceiver(localeReceiver, new IntentFilter(Intent.ACTION_LOCALE_CHANGED));
        registerReceiver(addressReceiver, new IntentFilter("com.droidteam.weather.location.service"));
        registerReceiver(lockReceiver, new IntentFilter("com.gardadex.weather.forecast.accu.unlock"));
        registerReceiver(timeTickReceiver, new IntentFilter(Intent.ACTION_TIME_TICK));

        //check request location
        if (networkAvailableAtStart) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsShown) {
                    firstSettingsShown = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockService();

        // Static reference read through getInstance and cleared in onDestroy.
        instance = this;
        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);

        // Must follow setContentView because it looks up every view by id; pager creation inside
        // it is deferred to a posted runnable.
        initViews();

        clearOldWeatherData();

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (networkAvailableAtStart) {
                    loadAds();
                }
            }
        }, 0);

        activityVisible = true;

    }

    /**
     * Initialize views.
     */
    private void initViews() {
        boolean isCurrentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Widget launches carry the address name to open; it is applied after each pager build via
        // selectAddressByName.
        widgetLocation = getIntent().getStringExtra("KEY_LOCATION_WIDGET");
        openedFromWidget = getIntent().getBooleanExtra("KEY_HAS_WIDGET", false);

        pager = (CustomViewPager) findViewById(R.id.pager);
        pageIndicator = (CirclePageIndicator) findViewById(R.id.indicatorHome);

        //load address pager
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                loadAddressesAndCheckLocation();
                setupPager();
                if (openedFromWidget) {
                    selectAddressByName(widgetLocation);
                }
            }
        }, 0);

        locationLayout = (LinearLayout) findViewById(R.id.llLocation);

        final DrawerLayout drawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        View drawerView = findViewById(R.id.navigation_drawer);
        optionLayout = (RelativeLayout) findViewById(R.id.rl_option_home);
        titleToolbarLayout = (LinearLayout) findViewById(R.id.llTitleToolbar);

        homeImage = (ImageView) findViewById(R.id.ivHome);
        locationImage = (ImageView) findViewById(R.id.ivLocation);
        giftImage = (ImageView) findViewById(R.id.iv_gift_home);
        lockImage = (ImageView) findViewById(R.id.iv_lock_home);

        lockLayout = (LinearLayout) findViewById(R.id.ll_lock_home);

        lockTextView = (TextView) findViewById(R.id.tv_lock_home);
        lockTextView.setSelected(true);
        lockTextView.setHorizontalFadingEdgeEnabled(false);

        toolbar = (Toolbar) findViewById(R.id.toolbar);

        autoBgImage = (ImageView) findViewById(R.id.auto_change_bg);
        updateBackground();
        autoBgImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean isOn = preferences.getBooleanSPR("key_auto_change_bg", MainActivity.this, true);
                if (isOn) {
                    disableAutoChangeBg();
                } else {
                    preferences.saveBooleanSPR("key_auto_change_bg", true, MainActivity.this);
                    updateBackground();
                }
            }
        });

        toolbar.setNavigationIcon(R.drawable.ic_menu);
        titleView = (TextView) toolbar.findViewById(R.id.tvTitle);
        titleView.setText(getString(R.string.txt_advertisement));
        titleView.setSelected(true);

        //Hide gift icon
        giftImage.setVisibility(View.GONE);

        drawerFragment =
                (NavigationDrawerFragment) getSupportFragmentManager()
                        .findFragmentById(R.id.navigation_drawer);
        drawerFragment.setLockScreenListener(this);
        setLockListener(drawerFragment);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int width = displayMetrics.widthPixels;
        ViewGroup.LayoutParams params = drawerView.getLayoutParams();
        // The drawer takes 80% of the screen width; for example, a 1080 px wide display gives 1080
        // * 8 / 10 = 864 px.
        params.width = width * 8 / 10;

        if (isCurrentLocation) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }

        drawerFragment.setUp(R.id.navigation_drawer, drawerLayout, toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setHomeButtonEnabled(false);
        getSupportActionBar().setDisplayShowTitleEnabled(false);


        // Only open and close matter: the pager stops taking clicks while the drawer covers it and
        // takes them again once it closes.
        DrawerLayout.DrawerListener drawerListener = (new DrawerLayout.DrawerListener() {

            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                pager.setClickable(false);
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                pager.setClickable(true);

            }

            @Override
            public void onDrawerStateChanged(int newState) {

            }
        });

        drawerLayout.addDrawerListener(drawerListener);

        toolbar.setNavigationOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                handleNavigationClick();
            }
        });

        titleToolbarLayout.setOnClickListener(new SingleClickListener() {
            @Override
            public void onSingleClick(View v) {
                // Ignored while the drawer is open. Otherwise it opens MyLocationActivity with
                // request code 110 and locks the drawer closed, which onBack and
                // handleNavigationClick unlock later when the back stack empties.
                if (NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                    return;
                }
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    Intent intent = new Intent(MainActivity.this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNoNetworkDialog();
                }
            }
        });

        locationImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // locationButtonPressed makes the next IP success or address broadcast jump to
                // page 1. It also makes a cancel in the GPS dialog fall back to an IP lookup
                // instead of LocationService.
                openedFromWidget = false;
                locationButtonPressed = true;
                if (WeatherUtils.isNetworkAvailable(MainActivity.this)) {
                    if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        if (isGpsEnabled()) {
                            // The progress dialog stays up until an address broadcast, an IP
                            // callback or a cancel path calls dismissProgressDialog.
                            showProgressDialog(getString(R.string.alert_detecting_data));
                            requestLocation();
                        } else {
                            showGpsSettingsDialog();
                        }
                    } else {
                        RuntimePermissions.requestLocationPermission(getContext());
                    }
                } else {
                    showNoNetworkDialog();
                }
            }
        });

        giftImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (WeatherUtils.isNetworkAvailable(getContext())) {
                    showGiftAd();
                } else {
                    openWifiSettingsIfOffline();
                }
            }
        });
        // The lock row starts hidden, but its click handler is still installed so it works if the
        // row is shown later.
        lockLayout.setVisibility(View.GONE);
        lockLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The preference is reread on each click rather than trusted from the field.
                // Turning the lock on needs the draw-over-other-apps permission; without it
                // WeatherUtils asks for it, and onActivityResult code 1102 finishes enabling.
                // Turning it off goes through a confirmation dialog.
                lockScreenOn = preferences.getBooleanSPR("KEY_LOCK_SCREEN", getContext());
                AdHolder.lockScreenFlag = false;
                if (!lockScreenOn) {
                    if (WeatherUtils.canDrawOverlays(MainActivity.this)) {
                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                        lockImage.setImageResource(R.drawable.ic_lock_home);
                        lockListener.onLockStateChanged(true, "LOCK_HOME");
                        Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                        startLockService();
                    } else {
                        WeatherUtils.requestDrawOverlays(MainActivity.this);
                    }
                } else {
                    showTurnOffLockDialog();
                }
            }
        });
    }

    /**
     * Load ads.
     */
    private void loadAds() {
        // Every ad loader repeats this gate; offline or with ads disabled, none of the five ads is
        // requested.
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        Runnable runnable = () -> {
            loadBannerAd(getString(R.string.banner_id_main_retry_0));
            loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_0));
            loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_0));
            loadGiftAd(getString(R.string.interstitial_gift_retry0));
            loadInterstitialAd();
        };
        Thread thread = new Thread(runnable);
        thread.run();
    }

    private void loadInterstitialAd() {
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Unit id comes from AppConfig.TEST_ADS: the test id in test builds, the full-screen id
        // otherwise.
        interstitialAd = new InterstitialAd(this);
        if (AppConfig.TEST_ADS) {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_test_id));
        } else {
            interstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        }
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                try {
                    // Reloading on close keeps one ad ready for the next eligible back press;
                    // AdsHelper.adRequest is a shared request object.
                    interstitialAd.loadAd(AdsHelper.adRequest);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            @Override
            public void onAdFailedToLoad(int i) {

            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }
        });
        interstitialAd.loadAd(AdsHelper.adRequest);
    }

    private void setupPager() {
        try {
            // A new adapter is built on every call over the current addresses field, so each
            // caller must fill that list, including the advertisement entry, first.
            pagerAdapter = new WeatherPagerAdapter(getSupportFragmentManager(), addresses);
            pager.setAdapter(pagerAdapter);
            // Keeps up to four pages on each side of the current one alive, so nearby address
            // pages do not reload when swiped back to.
            pager.setOffscreenPageLimit(4);
            pageIndicator.setViewPager(pager);
            // Indicator dot radius is 5 dp in pixels; at density 3.0 that is 15 px.
            pageIndicator.setRadius(5 * getResources().getDisplayMetrics().density);
            pageChangeListener = new PageChangeListener(pager, pagerAdapter, addresses);
            pageIndicator.setOnPageChangeListener(pageChangeListener);
            // Two entries means at least one real address besides the ad entry, so the pager opens
            // on the first address.
            if (addresses.size() >= 2) {
                pager.setCurrentItem(1);
            }
        } catch (Exception ex) {
        }
    }


    /**
     * Show open ad or continue.
     */
    private void showOpenAdOrContinue() {
        // Called once per splash, from the timer's tick or finish. With no loaded ad it continues
        // startup at once; otherwise it shows the ad, and the ad's onAdClosed hides loadingLayout
        // and calls resumeAfterOpenAd.
        if (skipOpenAd || openAppAd == null || !openAppAd.isLoaded()) {
            resumeAfterOpenAd();
            loadingLayout.setVisibility(View.GONE);
        } else {
            // SHOW ad, continue after close.
            showingOpenAd = true;
            openAppAd.show();
        }
        // The splash view is hidden on both branches, so a showing ad appears over the home screen
        // rather than over the splash.
        splashView.setVisibility(View.GONE);
    }

    private void refreshFragments() {
        // Runs after the main banner loads, pushing it into the current pager page and any of the
        // three detail fragments that exist.
        if (pagerAdapter != null && pager != null)
            pagerAdapter.updateAdsAt(pager.getCurrentItem());
        if (hourlyFragment != null) hourlyFragment.refreshAds();
        if (dailyFragment != null) dailyFragment.refreshAds();
        if (detailFragment != null) detailFragment.refreshAds();
    }

    /**
     * Same online handling as connectivityReceiver's visible branch, run from onResume for a
     * change that arrived while hidden. The pending flag is cleared only when online, so going
     * back to the screen while still offline leaves it set for the next resume.
     */
    private void refreshLocationState() {
        boolean networkAvailable = false;
        try {
            networkAvailable = WeatherUtils.isNetworkAvailable(MainActivity.this);
        } catch (Exception ignored) {
        }

        if (networkAvailable) {
            if (locationDialog != null && locationDialog.isShowing()) {
                locationDialog.dismiss();
            }

            boolean currentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", MainActivity.this);
            List<Address> addressList;
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null && currentLocation) {
                requestLocationIp(true);
            } else {
                addressList = ApplicationModules.getAddressList(getContext());
                ArrayList<Address> addresses = new ArrayList<>(addressList);
                setAddresses(addresses);
            }

            connectivityChangePending = false;
        } else {
            dismissProgressDialog();
        }
    }

    private void incrementOverlayCancelCount() {
        // Counts how many times the news overlay dialog was cancelled; shouldShowOverlayPermission
        // turns true at 2.
        int last = SharedPreference.getInt(this, "com.gardadex.weather.forecast.accuCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        SharedPreference.setInt(this, "com.gardadex.weather.forecast.accuCOUNT_CANCEL_OVERLAY_PERMISSION", last + 1);
    }


    /**
     * Load addresses and check location.
     */
    private void loadAddressesAndCheckLocation() {
        // Fills addresses from ApplicationModules and appends the ad entry. An IP lookup is
        // started only when the network was up at launch, the current-location option is on, and
        // the stored current address or its geometry is missing.
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        addAdAddressAtEnd(addresses);
        currentLocationEnabled = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (networkAvailableAtStart && currentLocationEnabled) {
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if ((currentAddress == null || currentAddress.getGeometry() == null)) {
                requestLocationIp(true);
            }
        } else if (!networkAvailableAtStart) {
            showNoNetworkDialog();
        }
    }


    /**
     * Reload addresses.
     */
    private void reloadAddresses() {
        // Used after MyLocationActivity or the radar screen report a changed list; it rebuilds
        // addresses but not the pager, so callers call setupPager next.
        List<Address> addressList = ApplicationModules.getAddressList(getContext());
        addresses.clear();
        addresses.addAll(addressList);
        addAdAddressAtEnd(addresses);

        // A current-location entry first in the list without coordinates cannot show weather, so
        // an IP lookup is started to fill them.
        if (!addresses.isEmpty() && addresses.get(0).isCurrentAddress && addresses.get(0).getGeometry() == null) {
            requestLocationIp(true);
        }
        if (preferences.getBooleanSPR("KEY_CURRENT_LOCATION", getContext())) {
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    private boolean shouldShowOverlayPermission() {
        // Example: after two cancels the stored count is 2, so this returns true and a cancellable
        // showNewsPermissionDialog call turns the news feature off instead of asking again.
        int count = SharedPreference.getInt(this, "com.gardadex.weather.forecast.accuCOUNT_CANCEL_OVERLAY_PERMISSION", 0);
        return count >= 2;
    }

    /**
     * Show gps settings dialog.
     */
    private void showGpsSettingsDialog() {
        // Not cancelable, so one of its two buttons always runs. Settings opens the system
        // location screen with code 116, and onActivityResult then chooses between LocationService
        // and an IP lookup. Cancel uses an IP lookup after a location-button press, or
        // LocationService otherwise.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.title_gps_settings);
        builder.setMessage(R.string.msg_gps_settings);
        builder.setPositiveButton(R.string.button_settings,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                        startActivityForResult(intent, 116);
                    }
                }
        );

        builder.setNegativeButton(R.string.button_cancel,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        if (locationButtonPressed) {
                            requestLocationIp(true);
                        } else {
                            LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));
                        }
                        dialog.dismiss();
                    }
                }
        );
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Disable auto change bg.
     */
    private void disableAutoChangeBg() {
        // Writes false and redraws at once, so the icon and background switch to the solid-colour
        // state.
        preferences.saveBooleanSPR("key_auto_change_bg", false, MainActivity.this);
        updateBackground();
    }


    /**
     * Show low accuracy dialog.
     */
    private void showLowAccuracyDialog() {
        try {
            // Shown by requestLocation when GPS is on but the location mode is not high accuracy.
            // Cancel clears the location-button flag and progress dialog; Settings returns through
            // code 116.
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.content(R.string.lbl_alert_gps_low_accuracy_mode);
            builder.cancelable(false);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialogBuilder, DialogAction which) {
                    locationButtonPressed = false;
                    dismissProgressDialog();
                }
            });
            builder.positiveText(R.string.settings);
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialogBuilder, DialogAction which) {
                    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                    startActivityForResult(intent, 116);
                }
            });
            builder.build().show();
        } catch (Exception ex) {

            ex.printStackTrace();

        }
    }

    /**
     * Held as a field because the Yes button dismisses it directly.
     */
    private AlertDialog exitDialog;

    /**
     * Show exit dialog.
     */
    private void showExitDialog() {
        // Builds a confirm dialog holding the preloaded medium dialog banner; Yes finishes 150 ms
        // after dismissal via finishWithDelay, and No only cancels.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.msg_exit_app);

        LayoutInflater inflater = getLayoutInflater();
        View dialogView = inflater.inflate(R.layout.dialog_exit_app_2, null);
        LinearLayout adsContainer = dialogView.findViewById(R.id.ll_ads_container_exit);
        AdsHelper.addAdView(adsContainer, AdHolder.mediumBannerDialog);

        final CheckBox dontShowAgain = (CheckBox) dialogView.findViewById(R.id.cb_never_show_again);
        // The checkbox writes EXIT_APP_SEL as soon as it changes, even if the user then presses
        // No; onBack reads it to finish without asking.
        dontShowAgain.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                SharedPreferences settings = getSharedPreferences("com.gardadex.weather.forecast.accu.EXIT_APP_PREF", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = settings.edit();
                editor.putBoolean("EXIT_APP_SEL", isChecked);
                editor.apply();
            }
        });

        builder.setView(dialogView);

        //yes button
        builder.setPositiveButton(R.string.btn_yes,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        exitDialog.dismiss();
                        finishWithDelay();
                    }
                });
        //no button
        builder.setNegativeButton(R.string.btn_no,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });


        exitDialog = builder.create();

        exitDialog.show();
    }

    private void showInterstitialIfReady() {
        // Nothing is shown or counted until the interstitial has loaded.
        if (!AppConfig.ADS_ENABLED || interstitialAd == null || !interstitialAd
                .isLoaded()) {
            return;
        }

        // Shows on every third eligible call starting with the first: counts 0, 3, 6 show, while
        // 1, 2, 4, 5 only increment.
        if (adShowCount == 0 || adShowCount % 3 == 0) {
            interstitialAd.show();
        }
        adShowCount++;
    }

    /**
     * Show turn off lock dialog.
     */
    private void showTurnOffLockDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.txt_off_lock_screen);
        builder.setPositiveButton(getString(R.string.txt_turn_off),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Turning off clears the preference, resets the icon, tells the drawer's
                        // listener, and stops ServiceLockScreen; the Keep button changes nothing.
                        preferences.saveBooleanSPR("KEY_LOCK_SCREEN", false, getContext());
                        lockImage.setImageResource(R.drawable.ic_unlock_home);
                        lockListener.onLockStateChanged(false, "LOCK_HOME");
                        stopLockService();
                    }
                }
        );

        builder.setNegativeButton(getString(R.string.txt_keep),
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                }
        );

        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Show no network dialog.
     */
    private void showNoNetworkDialog() {
        // Stored in locationDialog so connectivityReceiver, refreshLocationState and request code
        // 115 can dismiss it once the network returns.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.network_not_found);
        builder.setMessage(R.string.msg_network_setttings);
        builder.setPositiveButton(R.string.button_settings,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        // Opens Wi-Fi settings with code 115 only if still offline; if the network
                        // came back meanwhile, it just closes.
                        openWifiSettingsIfOffline();
                        dialog.dismiss();
                    }
                }
        );

        builder.setNegativeButton(R.string.button_cancel,

                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                        dialog.dismiss();

                    }
                }
        );

        builder.setCancelable(false);
        locationDialog = builder.create();
        locationDialog.show();
    }

    /**
     * Load saved addresses.
     */
    private void loadSavedAddresses() {
        try {
            // Fallback when the IP lookup fails with no usable stored current address. It reads
            // the list from Preference, keeps the current entries if that returns null, appends
            // the ad entry and rebuilds the pager.
            dismissProgressDialog();
            // This local variable shadows the field; the field is reached through this.addresses.
            ArrayList<Address> addresses = Preference.getAddressList(this);
            if (addresses != null) {
                this.addresses.clear();
                this.addresses.addAll(addresses);
            }
            addAdAddressAtEnd(this.addresses);
            setupPager();
        } catch (Exception ex) {
        }
    }


    private void startSplashCountdown() {
        splashView.setVisibility(View.VISIBLE);
        // Without the pro version, wait 5 s longer for the open app ad
        long startMs = splashDelayMs + (AppConfig.IS_PRO ? 0 : 5000);
        splashTimer = new CountDownTimer(startMs, 100) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Continues early when there is no ad object to wait for, or when the ad has
                // loaded while the app is visible; cancelling stops onFinish from also running
                // showOpenAdOrContinue.
                if (openAppAd == null || openAppAd != null && openAppAd.isLoaded() && BaseApplication.isActivityVisible()) {
                    splashTimer.cancel();
                    showOpenAdOrContinue();
                } else {
                    // Elapsed time from the remaining time; with 7000 ms total and 4900 ms
                    // remaining, elapsed is 2100 ≥ 2000, so the splash view is hidden while the
                    // timer keeps waiting for the ad.
                    long elapsed = startMs - millisUntilFinished;
                    if (elapsed >= splashDelayMs) {
                        splashView.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void onFinish() {
                // On timeout, showOpenAdOrContinue still checks isLoaded, so an ad that never
                // loaded is skipped.
                showOpenAdOrContinue();
            }
        };
        splashTimer.start();
    }


    private void startLockService() {
        Intent service = new Intent(MainActivity.this, ServiceLockScreen.class);
        // Starts ServiceLockScreen and also enables ConnectionChecker when it reports itself
        // disabled.
        startService(service);
        if (!ConnectionChecker.getInstance().isEnabled(getContext())) {
            ConnectionChecker.getInstance().enable(getContext());
        }
    }

    private void stopLockService() {
        Intent service = new Intent(MainActivity.this, ServiceLockScreen.class);
        stopService(service);
    }

    /**
     * Each request code is checked in its own if, not else-if, so the blocks are independent.
     * Codes 110 and 888 act only on RESULT_OK, while 115, 116, 1102 and 1002 act on any result,
     * because they recheck system state themselves.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean currentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        // Back from Wi-Fi settings. Online, it dismisses the no-network dialog, shows the GPS
        // prompt if it is still due, and then gets a location: from LocationService when location
        // and permission are available, by IP otherwise. A stored current address just reloads the
        // current page.
        if (requestCode == 115) {
            Address currentAddress = ApplicationModules.getCurrentAddress(this);
            if (WeatherUtils.isNetworkAvailable(this)) {
                if (locationDialog != null && locationDialog.isShowing()) {
                    locationDialog.dismiss();
                }
                if (RuntimePermissions.checkAccessLocationPermission(getContext())
                        && currentLocation
                        && !isGpsEnabled()
                        && firstSettingsShown) {
                    showGpsSettingsDialog();
                }
                if ((currentAddress == null || currentAddress.getGeometry() == null)
                        && currentLocation) {
                    if (WeatherUtils.isLocationEnabled(getContext())
                            && RuntimePermissions.checkAccessLocationPermission(getContext())) {
                        requestLocation();
                    } else {
                        requestLocationIp(true);
                    }
                } else if (pagerAdapter != null) {
                    pagerAdapter.reloadPage(pager.getCurrentItem());
                }
            } else {
                showNoNetworkDialog();
            }
        }
        if (resultCode == RESULT_OK && requestCode == 110) {
            if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                // The indicator is hidden while the pager is rebuilt and shown again afterwards,
                // then WeatherUtils refreshes data for the changed list.
                reloadAddresses();
                if (pageIndicator != null)
                    pageIndicator.setVisibility(View.GONE);
                setupPager();
                if (pageIndicator != null)
                    pageIndicator.setVisibility(View.VISIBLE);
                WeatherUtils.refreshAddressData(MainActivity.this);
            }
            if (data.hasExtra("KEY_FORMATTED_ADDRESS")) {
                String address = data.getStringExtra("KEY_FORMATTED_ADDRESS");
                selectAddressByName(address);
            }
        }
        // Back from location settings: GPS now on means a LocationService request with progress
        // shown, otherwise an IP lookup.
        if (requestCode == 116) {
            if (isGpsEnabled()) {
                showProgressDialog(getString(R.string.alert_detecting_data));
                requestLocation();
            } else {
                requestLocationIp(true);
            }
        }
        // Overlay permission result for the lock screen: granted finishes what the lock toggle
        // started, and denied tells the listener the lock is off.
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                lockListener.onLockStateChanged(false, "LOCK_HOME");
            } else {
                preferences.saveBooleanSPR("KEY_LOCK_SCREEN", true, getContext());
                lockImage.setImageResource(R.drawable.ic_lock_home);
                lockListener.onLockStateChanged(true, "LOCK_HOME");
                Toast.makeText(getContext(), R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
                startLockService();
            }
        }

        // Radar screen returned a chosen address name; if it also changed the list, the pager is
        // rebuilt before the page is selected by name.
        if (resultCode == RESULT_OK && requestCode == 888) {
            if (data.getExtras() != null && data.getExtras().containsKey("ADDRESS_NAME")) {
                if (data.hasExtra("KEY_ADDRESS_LIST_BE_CHANGED")) {
                    reloadAddresses();
                    setupPager();
                    WeatherUtils.refreshAddressData(MainActivity.this);
                }
                String address = data.getExtras().getString("ADDRESS_NAME");
                selectAddressByName(address);
            }
        }
        if (requestCode == 1002) {
            if (WeatherUtils.canDrawOverlays(this)) {
                WeatherUtils.enableOverlayFeatures(this);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    //Broadcast update view when lock changes
    private BroadcastReceiver lockReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (preferences.getBooleanSPR("KEY_LOCK_SCREEN", context)) {
                lockImage.setImageResource(R.drawable.ic_lock_home);
            } else {
                lockImage.setImageResource(R.drawable.ic_unlock_home);
            }
            if (drawerFragment != null) {
                drawerFragment.onResume();
            }
        }
    };

    /**
     * Perform back press.
     */
    public void onBack() {
        // Order of precedence: pop a fragment, then close the drawer, then the exit flow.
        try {
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                // popBackStack is asynchronous, so the count read below still includes the entry
                // being popped; a count ≤ 1 means the home screen is what remains.
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                showInterstitialIfReady();
                WeatherUtils.setFragmentOpen(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() <= 1) {
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    setHomeBackground(false);
                    setTitleText(titleText);
                    refreshLocationButton();

                    optionLayout.setVisibility(View.VISIBLE);
                    setTopBarClickable(false);
                    if (pagerAdapter != null && pager != null) {
                        pagerAdapter.updateAdsAt(pager.getCurrentItem());
                    }
                }
            } else if (NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.mDrawerLayout.closeDrawer(NavigationDrawerFragment.mFragmentContainerView);
            } else if (shouldShowRateDialog(this, 2) || !RateLauncher.shouldShowRate(this, 2, -1, 5, -1)) {
                SharedPreferences settings = getSharedPreferences("com.gardadex.weather.forecast.accu.EXIT_APP_PREF", Context.MODE_PRIVATE);
                boolean skipExitDialog = settings.getBoolean("EXIT_APP_SEL", false);

                if (!skipExitDialog) {
                    showExitConfirm();
                } else {
                    finish();
                }
            } else {
                scheduleExit();
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    @Override
    protected void onDestroy() {
        // Cleared before the receivers go, so IP callbacks still in flight skip their UI work.
        alive = false;
        unregisterReceiver(addressReceiver);
        unregisterReceiver(localeReceiver);
        unregisterReceiver(connectivityReceiver);
        unregisterReceiver(lockReceiver);
        unregisterReceiver(timeTickReceiver);
        instance = null;
        super.onDestroy();
    }

    /**
     * Volley request errors from the base class also close any detection progress dialog.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        super.onErrorResponse(error);
        dismissProgressDialog();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // BaseApplication tracks visibility; connectivityReceiver and onResume both read it.
        BaseApplication.activityPaused();
    }



    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            // Handled as the location permission result. Granted with GPS off shows the prompt and
            // marks it shown; granted with GPS on starts LocationService. Denied falls back to an
            // IP lookup and clears the location-button flag.
            case 1004: {
                boolean isGrant = grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (isGrant) {
                    if (!isGpsEnabled()) {
                        showGpsSettingsDialog();
                        preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    } else {
                        requestLocation();
                    }
                } else {
                    locationButtonPressed = false;
                    requestLocationIp(true);
                }
            }
            break;
            // Only a denial needs handling here, shown as a toast.
            case 1010:
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    String alert_phone_state_permission_denied = getString(R.string.lbl_alert_phone_state_permission_denied);
                    UtilsLib.showToast(this, alert_phone_state_permission_denied);
                }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        // A locale change relaunches the activity with cleared task flags, so every view and
        // fragment is rebuilt in the new language.
        if (localeChanged) {
            Intent intent = new Intent(this, MainActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP
                    | Intent.FLAG_ACTIVITY_CLEAR_TASK);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The first resume only starts the clock, so the first automatic refresh can happen a
        // minute later.
        if (lastResumeTime == 0) {
            lastResumeTime = System.currentTimeMillis();
        }
        // Visibility is checked before activityResumed, so false here means the activity is coming
        // back from a pause.
        if (!BaseApplication.isActivityVisible()) {

            if (connectivityChangePending) {
                refreshLocationState();
            }
            long currentTime = System.currentTimeMillis();
            long diff = currentTime - lastResumeTime;
            // The current page refreshes when more than 60 s have passed since the last refresh;
            // for example, lastResumeTime 100000 and now 190000 gives 90000 > 60000. The timestamp
            // moves only when a refresh is made.
            if (diff > 60_000) {
                if (pagerAdapter != null) {
                    lastResumeTime = currentTime;
                    pagerAdapter.updateWeatherAt(pager.getCurrentItem());
                }
            }

        }
        BaseApplication.activityResumed();
    }


    @Override
    protected void onStart() {
        super.onStart();
        try {
            // Run on every start so the ongoing-notification alarm is rescheduled while that
            // option is on.
            scheduleNotificationService();

        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        WeatherUtils.setFragmentOpen(this, false);
        // The static visibility flag is cleared on stop and set in onCreate.
        activityVisible = false;
        super.onStop();
    }

    /**
     * Refresh button location
     */
    private void refreshLocationButton() {
        // Restores the title row and shows the location button only when the current-location
        // option is on.
        titleToolbarLayout.setEnabled(true);
        boolean currentLocation = preferences.getBooleanSPR("KEY_CURRENT_LOCATION", this);
        if (currentLocation) {
            locationImage.setEnabled(true);
            locationImage.setVisibility(View.VISIBLE);
        } else {
            locationImage.setVisibility(View.GONE);
        }
    }

    /**
     * Update lock service
     */
    private void updateLockService() {
        // Makes the running lock service match the stored preference; runs in onCreate and again
        // after the splash.
        boolean lockScreen = preferences.getBooleanSPR("KEY_LOCK_SCREEN", this);
        if (lockScreen) {
            startLockService();
        } else {
            stopLockService();
        }
    }

    /**
     * Second stage of startup, run once the splash is done. It repeats the online location check,
     * syncs the lock service, handles the open-settings extra, and schedules the upgrade prompt
     * for non-pro builds.
     */
    private void resumeAfterOpenAd() {
        if (WeatherUtils.isNetworkAvailable(this)) {
            if (RuntimePermissions.checkAccessLocationPermission(getContext())) {
                if (!isGpsEnabled() && firstSettingsShown) {
                    firstSettingsShown = false;
                    preferences.saveBooleanSPR("KEY_FIRT_SETTINGS", false, getContext());
                    showGpsSettingsDialog();
                } else {
                    requestLocation();
                }
            } else {
                RuntimePermissions.requestLocationPermission(getContext());
            }
        }
        updateLockService();
        checkOpenSettingsExtra();
        if (!AppConfig.IS_PRO) {
            scheduleGetProPrompt();
        }
    }

    private void scheduleExit() {
        // Starts exitRunnable's 100 ms polling.
        handler.postDelayed(exitRunnable, 100);
    }



    private void scheduleGetProPrompt() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (SharedPreference.getBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", false)) {
                    return;
                }
                // The counter grows by one per run. The dialog shows when the new count is 3 or a
                // multiple of 5, and at 3 the counter jumps to 5. Trace: runs 1–2 silent, run 3
                // shows (counter 5), 6–9 silent, then 10, 15, 20 show.
                int count = SharedPreference.getInt(getContext(), "GET_PRO_APP_VERSION", 0) + 1;
                SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", count);
                if (count <= 0 || (count != 3 && count % 5 != 0)) {
                    return;
                }
                if (count == 3) {
                    SharedPreference.setInt(getContext(), "GET_PRO_APP_VERSION", 5);
                }

                showProVersionDialog();
            }
        }, 500);
    }

    /**
     * Dismiss progress dialog.
     */
    private void dismissProgressDialog() {
        // Nulling the field makes showProgressDialog build a new dialog each time; calls when no
        // dialog exists do nothing.
        try {
            if (progressDialog != null) {
                if (progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
                progressDialog = null;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }


    private void clearOldWeatherData() {
        // Deferred to the main queue so pruning old hourly data does not hold up onCreate.
        new Handler().postDelayed(() -> {
            ApplicationModules
                    .getInstants()
                    .clearOldDataOfHourlyWeather(getContext());
        }, 0);
    }

    private void finishWithDelay() {
        // The 150 ms delay lets the exit dialog finish dismissing before the activity finishes.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                finish();
            }
        }, 150);
    }


    /**
     * Gets instance.
     *
     * @return the instance
     */
    public static MainActivity getInstance() {
        // Returns the reference onCreate stored; it is cleared in onDestroy.
        if (instance == null) {
            instance = new MainActivity();
        }
        return instance;
    }


    private LocationNetwork parseLocationNetwork(String response) {
        LocationNetwork network = null;
        // Two-step Gson parse into a JsonObject, then into LocationNetwork; malformed input is
        // logged and null returned, and onIpLocationSuccess then takes its fallback-name branch.
        try {
            Gson gson = new Gson();
            JsonObject toLocation = gson.fromJson(response, JsonObject.class);
            network = gson.fromJson(toLocation,
                    new TypeToken<LocationNetwork>() {
                    }.getType());
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return network;
    }

    /**
     * Select address by name.
     *
     * @param name the name
     */
    private void selectAddressByName(String name) {
        try {
            if (pager == null) {
                return;
            }

            // Case-insensitive match on formatted address, selecting page i + 1; for [A, B, ad]
            // with name "b", i = 1 selects page 2. No match leaves the page unchanged.
            for (int i = 0; i < addresses.size(); i++) {
                if (addresses.get(i).getFormatted_address().equalsIgnoreCase(name)
                ) {
                    pager.setCurrentItem(i + 1);
                    return;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Show progress dialog.
     *
     * @param message the message
     */
    private void showProgressDialog(String message) {
        try {
            // Replaces any showing progress dialog; it cannot be cancelled by the user, so only
            // code paths that call dismissProgressDialog close it.
            dismissProgressDialog();
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(message);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Start title marquee.
     */
    public void startTitleMarquee() {
        // The title first shows ellipsized at the end; removeCallbacks restarts the 3 s wait on
        // each title change instead of queuing several marquee switches.
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        titleView.setSingleLine(true);
        titleView.setFocusable(true);
        if (titleHandler == null) {
            titleHandler = new Handler();
        }
        titleHandler.removeCallbacks(marqueeRunnable);
        titleHandler.postDelayed(marqueeRunnable, 3_000);
    }

    /**
     * Handle navigation click.
     */
    public void handleNavigationClick() {
        try {
            // Toolbar navigation: pop a fragment, else toggle the drawer. Because the pop is
            // asynchronous, a count above 1 means another fragment stays, so the back icon is
            // kept. Unlike onBack, it restores the saved background and shows no interstitial.
            if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
                getSupportFragmentManager().popBackStack();
                pager.setVisibility(View.VISIBLE);
                optionLayout.setVisibility(View.VISIBLE);
                homeImage.setBackgroundResource(backgroundRes);
                WeatherUtils.setFragmentOpen(this, false);
                if (getSupportFragmentManager().getBackStackEntryCount() > 1) {
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_back));
                } else {
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);

                    setHomeBackground(false);
                    setNavigationIcon(getResources().getDrawable(R.drawable.ic_menu));
                    refreshLocationButton();
                    setTitleText(titleText);
                    setTopBarClickable(false);
                    optionLayout.setVisibility(View.VISIBLE);
                }
            } else if (NavigationDrawerFragment.mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
                NavigationDrawerFragment.mDrawerLayout.closeDrawer(NavigationDrawerFragment.mFragmentContainerView);
            } else {
                NavigationDrawerFragment.mDrawerLayout.openDrawer(NavigationDrawerFragment.mFragmentContainerView);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * Show gift ad.
     */
    public void showGiftAd() {
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Shows the gift ad only once it has loaded, then hides the gift icon.
        if (AdHolder.giftInterstitial != null && AdHolder.giftInterstitial.isLoaded()) {
            AdHolder.giftInterstitial.show();
            giftImage.setVisibility(View.GONE);
        }
    }

    /**
     * Show pro version dialog.
     */
    public void showProVersionDialog() {
        try {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(this);
            builder.content(R.string.lbl_get_pro_version_title);
            builder.negativeText(getString(R.string.lbl_later));
            builder.positiveText(getString(R.string.lbl_ok));
            builder.onPositive(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialogBuilder, DialogAction which) {
                    // OK and No thanks both set the disable flag so scheduleGetProPrompt stops;
                    // Later leaves the counter running.
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                    AppActions.openProVersion(getContext());
                }
            });
            builder.neutralText(getString(R.string.lbl_no_thanks));
            builder.onNeutral(new MaterialDialog.SingleButtonCallback() {
                @Override
                public void onClick(MaterialDialog dialogBuilder, DialogAction which) {
                    SharedPreference.setBoolean(getContext(), "GET_PRO_APP_VERSION_DISABLE", true);
                }
            });
            builder.build().show();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Open radar.
     */
    public void openRadar() {
        if (pagerAdapter != null) {
            try {
                // The adapter maps pager position to an index into addresses.
                int position = pagerAdapter.getAddressPosition(pager.getCurrentItem());

                // An empty list is rebuilt from storage first so the index lookup has entries to
                // read.
                if (addresses != null && addresses.size() == 0) {
                    List<Address> list = ApplicationModules.getAddressList(getContext());
                    addresses.clear();
                    addresses.addAll(list);
                    addAdAddressAtEnd(addresses);
                }

                Address address = addresses.get(position);

                // A missing address or coordinates gets a 0,0 location, so the radar screen always
                // receives both coordinates.
                if (address == null || address.getGeometry() == null || address.getGeometry().getLocation() == null) {
                    if (address == null)
                        address = new Address();

                    Location location = new Location(0, 0);
                    address.setGeometry(new Geometry(location));
                }

                String name = "";
                try {
                    name = addresses.get(position).getFormatted_address();
                    // The last index or an ad entry is not a place, so the first address is used
                    // instead; with [A, ad] at position 1, A is sent.
                    if (position == addresses.size() - 1
                            || address.isAdView() && addresses.size() >= 2) {
                        position = 0;
                        address = addresses.get(position);
                        name = addresses.get(position).getFormatted_address();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                Intent intent = new Intent(getContext(), RadarActivity.class);
                intent.putExtra("ADDRESS_NAME", name);

                intent.putExtra("ADDRESS_LAT", address.getGeometry().getLocation().getLat());
                intent.putExtra("ADDRESS_LNG", address.getGeometry().getLocation().getLng());

                intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                // Code 888 brings the radar screen's selected address back to onActivityResult.
                startActivityForResult(intent, 888);
            } catch (Exception ex) {
                DebugLog.loge(ex);
            }

        }
    }

    /**
     * Request location.
     */
    public boolean requestLocation() {
        // A low-accuracy warning is shown when the GPS provider is on but the mode is not high
        // accuracy. LocationService is enqueued on every call, so the method always returns true.
        boolean locationMode = isLocationModeOn();
        boolean gpsMode = isGpsEnabled();
        if (!locationMode && gpsMode) {
            showLowAccuracyDialog();
        }
        LocationService.enqueueWork(MainActivity.this, new Intent(MainActivity.this, LocationService.class));

        return true;
    }

    /**
     * Open my location.
     */
    public void openMyLocation() {
        // Same as the title click but without the network check or the drawer-open guard.
        Intent intent = new Intent(this, MyLocationActivity.class);
        startActivityForResult(intent, 110);
        overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
        NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
    }

    /**
     * Update background.
     */
    public void updateBackground() {
        // With auto-change on, the current HomeWeatherFragment recomputes its weather-based
        // background; with it off, a solid blue fills the home image. The drawer is told in both
        // cases.
        if (autoBgImage != null) {
            boolean isOn = preferences.getBooleanSPR("key_auto_change_bg", this, true);
            if (isOn) {
                autoBgImage.setImageResource(R.drawable.ic_auto_change_bg);
                if (pagerAdapter != null && pagerAdapter.getFragment(pager.getCurrentItem()) instanceof HomeWeatherFragment) {
                    try {
                        ((HomeWeatherFragment) pagerAdapter.getFragment(pager.getCurrentItem())).updateBackgroundForIcon();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            } else {
                autoBgImage.setImageResource(R.drawable.ic_auto_change_bg_on);
                WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
            }
        }

        if (drawerFragment != null) {
            drawerFragment.updateAutoChangeBg();
        }
    }


    @Override
    public boolean onSupportNavigateUp() {
        // Routes toolbar up navigation through the normal back-press handling.
        onBackPressed();
        return super.onSupportNavigateUp();
    }

    @Override
    public synchronized void handleBackPress() {
        // Base-class back hook, delegated to onBack.
        onBack();
    }

    public void scheduleNotificationService() {
        // Schedules NotificationService with an RTC_WAKEUP alarm every half hour from now and also
        // starts it at once. FLAG_CANCEL_CURRENT replaces any earlier PendingIntent for the same
        // intent, so each onStart reschedules the alarm.
        boolean canShow = preferences.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        if (canShow) {
            Intent serviceIntent = new Intent(this, NotificationService.class);
            AlarmManager alarms = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
            PendingIntent pending = PendingIntent.getService(this, 0, serviceIntent, PendingIntent.FLAG_CANCEL_CURRENT);
            Calendar cal = Calendar.getInstance();
            alarms.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), AlarmManager.INTERVAL_HALF_HOUR, pending);
            startService(new Intent(this, NotificationService.class));
        }
    }

    public void showExitConfirm() {
        showExitDialog();
    }

    public void checkOpenSettingsExtra() {
        // The flag is set only from the launch intent; the 200 ms delayed handleNavigationClick
        // then opens the drawer if no fragment is stacked and the drawer is closed.
        if (getIntent().getExtras() != null) {
            if (getIntent().getExtras().containsKey("OPEN_APP_SETTINGS")) {
                openSettingsRequested = true;
            }
        }
        new Handler().postDelayed(() -> {
            if (openSettingsRequested) {
                handleNavigationClick();
            }
        }, 200);
    }

    public int getBackgroundRes() {
        return backgroundRes;
    }

    public TextView getTitleView() {
        return lockTextView;
    }

    public ViewPager getPager() {
        return pager;
    }

    public boolean openWifiSettingsIfOffline() {
        // Returns true only when offline, after opening Wi-Fi settings with code 115; request code
        // 115 in onActivityResult handles the return.
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        boolean isConnect = networkInfo != null && networkInfo.isConnected();
        if (!isConnect) {
            Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
            startActivityForResult(intent, 115);
        }
        return !isConnect;
    }

    /**
     * Whether the location mode is set to high accuracy (before KitKat: whether any provider is allowed).
     *
     * @return a {@code boolean}: {@code True} if so
     */
    public boolean isLocationModeOn() {
        // On KitKat and later, true only for high-accuracy mode, and a missing setting counts as
        // false. Before KitKat, any non-empty allowed-provider list counts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            int locationMode = 0;

            try {
                locationMode = Settings.Secure.getInt(getContext().getContentResolver(),
                        Settings.Secure.LOCATION_MODE);
            } catch (Settings.SettingNotFoundException e) {
                e.printStackTrace();
                return false;
            }
            return locationMode != Settings.Secure.LOCATION_MODE_OFF
                    && locationMode == Settings.Secure.LOCATION_MODE_HIGH_ACCURACY;
        } else {
            String locationProviders = Settings.Secure.getString(getContext().getContentResolver(),
                    Settings.Secure.LOCATION_PROVIDERS_ALLOWED);
            return !TextUtils.isEmpty(locationProviders);
        }
    }

    public boolean isGpsEnabled() {
        // Checks only the GPS provider; network location alone reports false.
        LocationManager manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        boolean isGpsEnabled = manager.isProviderEnabled(LocationManager.GPS_PROVIDER);
        DebugLog.loge("Location enable:  " + isGpsEnabled);
        return isGpsEnabled;
    }

    private void loadOpenAppAd(String adsId) {
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // A stored last-shown time puts the open-app ad on cooldown; onAdOpened writes that time.
        if (!PreferenceHelper.canShowAdsOPA(getContext())) {
            DebugLog.loge("RETURN when previous show OPA less than 10 minutes");
            return;
        }
        openAppAd = AdsHelper.loadInterstitial(getContext(), adsId, new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
                // Only an ad shown from the splash resumes startup here.
                if (showingOpenAd) {
                    showingOpenAd = false;
                    loadingLayout.setVisibility(View.GONE);
                    resumeAfterOpenAd();
                }
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialOPA: " + openAppRetryCount + "\n---");
                // Up to three unit ids are tried. After retry_0 fails the count goes to 1 and
                // retry_1 loads, then 2 and retry_2 loads. A third failure nulls openAppAd and
                // resets the count, which lets the splash continue at its next tick.
                if (openAppRetryCount < 2) {
                    openAppRetryCount++;
                    if (openAppRetryCount == 1) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_1));
                    } else if (openAppRetryCount == 2) {
                        loadOpenAppAd(getString(R.string.interstitial_open_app_retry_2));
                    }
                } else {
                    openAppAd = null;
                    openAppRetryCount = 0;
                }
            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                PreferenceHelper.saveTimeShowAdsOPA(getContext(), System.currentTimeMillis());
                if (openAppAdShown) {
                    openAppAdShown = false;
                }
            }
        });
    }


    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // Drawer item 0 opens the address manager when online; item 1 jumps to the first address
        // page.
        switch (position) {
            case 0:
                if (WeatherUtils.isNetworkAvailable(this)) {
                    Intent intent = new Intent(this, MyLocationActivity.class);
                    startActivityForResult(intent, 110);
                    overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                    NavigationDrawerFragment.mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
                } else {
                    showNoNetworkDialog();
                }
                break;
            case 1:
                pager.setCurrentItem(1);
                break;
            default:
        }
    }



    private void loadBannerPageAd(String adsId) {
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Medium banner for pager pages, kept in AdHolder for other screens to attach.
        AdHolder.mediumBannerPage = AdsHelper.loadMediumBanner(getContext(), adsId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                if (AdHolder.mediumBannerPage != null) {
                    AdHolder.mediumBannerPage.setVisibility(View.GONE);
                }

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAdsPage: " + bannerPageRetryCount + "\n---");
                if (bannerPageRetryCount < 2) {
                    // The failed view is detached from its container before the retry, so the new
                    // AdView stored in AdHolder can be attached later.
                    if (AdHolder.mediumBannerPage != null && AdHolder.mediumBannerPage.getParent() != null) {
                        ((ViewGroup) AdHolder.mediumBannerPage.getParent()).removeView(AdHolder.mediumBannerPage);
                    }
                    bannerPageRetryCount++;
                    if (bannerPageRetryCount == 1) {
                        loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_1));
                    } else if (bannerPageRetryCount == 2) {
                        loadBannerPageAd(getString(R.string.banner_medium_ad_page_retry_2));
                    }
                } else {
                    bannerPageRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                // A successful load resets the retry count, so a later failure starts again from
                // retry_1.
                bannerPageRetryCount = 0;
                if (AdHolder.mediumBannerPage == null) {
                    return;
                }
                AdHolder.mediumBannerPage.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Load gift ad.
     *
     * @param adsId the ads id
     */
    private void loadGiftAd(String adsId) {
        // The gift icon stays hidden until onAdLoaded shows it, and it is hidden again if every
        // retry fails.
        giftImage.setVisibility(View.GONE);
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Cooldown based on the time saved in onAdOpened.
        if (!PreferenceHelper.canShowAdsGift(getContext())) {
            DebugLog.loge("RETURN when previous show Gift less than 2 minutes");
            return;
        }

        AdHolder.giftInterstitial = AdsHelper.loadInterstitial(getContext(), adsId, new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();


            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadInterstitialGift: " + giftRetryCount + "\n---");
                // Same three-id chain as the other ads: retry1, then retry2, then give up, drop
                // the ad and reset.
                if (giftRetryCount < 2) {
                    giftRetryCount++;
                    if (giftRetryCount == 1) {
                        loadGiftAd(getString(R.string.interstitial_gift_retry1));
                    } else if (giftRetryCount == 2) {
                        loadGiftAd(getString(R.string.interstitial_gift_retry2));
                    }
                } else {
                    AdHolder.giftInterstitial = null;
                    giftRetryCount = 0;
                    giftImage.setVisibility(View.GONE);
                }
            }

            @Override
            public void onAdLoaded() {
                giftImage.setVisibility(View.VISIBLE);
                super.onAdLoaded();

            }

            @Override
            public void onAdOpened() {
                super.onAdOpened();
                PreferenceHelper.saveTimeShowAdsGift(getContext(), System.currentTimeMillis());

            }
        });
    }

    /**
     * Load banner dialog ad.
     *
     * @param adsId the ads id
     */
    private void loadBannerDialogAd(String adsId) {
        if (!AppConfig.ADS_ENABLED || !UtilsLib.isNetworkConnect(getContext())) {
            return;
        }
        // Medium banner that showExitDialog places in its ads container.
        AdHolder.mediumBannerDialog = AdsHelper.loadMediumBanner(getContext(), adsId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);


                if (AdHolder.mediumBannerDialog != null) {
                    AdHolder.mediumBannerDialog.setVisibility(View.GONE);
                }

                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerDialogQuitApp: " + bannerDialogRetryCount + "\n---");
                if (bannerDialogRetryCount < 2) {
                    if (AdHolder.mediumBannerDialog != null && AdHolder.mediumBannerDialog.getParent() != null) {
                        ((ViewGroup) AdHolder.mediumBannerDialog.getParent()).removeView(
                                AdHolder.mediumBannerDialog);
                    }
                    bannerDialogRetryCount++;
                    if (bannerDialogRetryCount == 1) {
                        loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_1));
                    } else if (bannerDialogRetryCount == 2) {
                        loadBannerDialogAd(getString(R.string.banner_medium_ad_dialog_retry_2));
                    }
                } else {
                    bannerDialogRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerDialogRetryCount = 0;
                if (AdHolder.mediumBannerDialog == null) {
                    return;
                }
                AdHolder.mediumBannerDialog.setVisibility(View.VISIBLE);

            }
        });
    }

    /**
     * Load banner ad.
     *
     * @param adsId the ads id
     */
    private void loadBannerAd(String adsId) {
        // Unlike the other loaders, this one does not check the network before requesting.
        if (!AppConfig.ADS_ENABLED) {
            return;
        }
        AdHolder.mainBanner = AdsHelper.loadBanner(getContext(), adsId, new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);

                if (AdHolder.mainBanner != null) {
                    AdHolder.mainBanner.setVisibility(View.GONE);
                }
                //reloadbanner
                DebugLog.loge("\n---\nadsId: " + adsId + "\ntryToReloadBannerAds: " + bannerRetryCount + "\n---");
                if (bannerRetryCount < 2) {
                    if (AdHolder.mainBanner != null && AdHolder.mainBanner.getParent() != null) {
                        ((ViewGroup) AdHolder.mainBanner.getParent()).removeView(AdHolder.mainBanner);
                    }
                    bannerRetryCount++;
                    if (bannerRetryCount == 1) {
                        loadBannerAd(getString(R.string.banner_id_main_retry_1));
                    } else if (bannerRetryCount == 2) {
                        loadBannerAd(getString(R.string.banner_id_main_retry_2));
                    }
                } else {
                    bannerRetryCount = 0;
                }
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
                bannerRetryCount = 0;
                if (AdHolder.mainBanner != null) {
                    AdHolder.mainBanner.setVisibility(View.VISIBLE);
                }
                // The current page and detail fragments pick up the loaded main banner through
                // refreshFragments.
                refreshFragments();
            }
        });
    }

    /**
     * Set title text.
     *
     * @param title the title
     */
    public void setTitleText(String title) {
        titleView.setText(title);
        startTitleMarquee();
        // Kept so onBack and handleNavigationClick can restore the home title after leaving a
        // fragment.
        titleText = title;
    }

    /**
     * Request location ip.
     *
     * @param isShowProgressBar the is show progress bar
     */
    private void requestLocationIp(boolean isShowProgressBar) {
        // At most one IP lookup runs at a time; a second call neither starts one nor shows a
        // second progress dialog. Offline calls do nothing at all. Responses of type
        // CURRENT_LOCATION_IP come back through onIpLocationSuccess or onIpLocationFailed below.
        if (ipLocationRequester.isRequesting()) {
            return;
        }
        if (WeatherUtils.isNetworkAvailable(this)) {
            DebugLog.loge("requestLocationIP");
            if (isShowProgressBar) {
                showProgressDialog(getString(R.string.alert_detecting_data));
            }
            ipLocationRequester.requestLocation(getContext());
        }

    }

    /**
     * Sets location clickable.
     *
     * @param isClickable the is clickable
     */
    public void setLocationClickable(boolean isClickable) {
        // Turns clicks on the location row and title row on or off together.
        locationLayout.setClickable(isClickable);
        titleToolbarLayout.setClickable(isClickable);
    }

    /**
     * Sets background image.
     *
     * @param res the res
     */
    public void setBackgroundImage(int res) {
        // With auto-change on, the resource is saved in backgroundRes for setHomeBackground and
        // shown; with it off, the solid colour is used and the resource is not saved.
        boolean isOn = preferences.getBooleanSPR("key_auto_change_bg", this, true);
        if (isOn) {
            backgroundRes = res;
            homeImage.setImageResource(res);
        } else {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
        }
    }

    /**
     * Whether the app has been launched more than the given number of times.
     */
    public static boolean shouldShowRateDialog(Context context,
                                               int launchTimes) {
        // Reads the launch counter kept by RateDialogActivity; the test is strict, so with
        // launchTimes 2 it is true from the third recorded launch.
        SharedPreferences sp = context.getApplicationContext()
                .getSharedPreferences(
                        RateDialogActivity.PREF_NAME,
                        Context.MODE_PRIVATE);
        int currentLaunchTimes = sp.getInt(RateDialogActivity.KEY_LAUNCH_TIMES, 0);
        return currentLaunchTimes > launchTimes;

    }

    /**
     * Sets lock listener.
     *
     * @param lockListener the lock listener
     */
    public void setLockListener(LockScreenListener lockListener) {
        // Receives lock-state changes made here; initViews passes the drawer fragment.
        this.lockListener = lockListener;
    }

    /**
     * Sets addresses.
     *
     * @param addresses the addresses
     */
    public void setAddresses(ArrayList<Address> addresses) {
        // Appends the ad entry to the caller's list itself, then copies it into the field,
        // rebuilds the pager and reselects the widget's address if launched from one.
        addAdAddressAtEnd(addresses);
        if (addresses != null) {
            this.addresses.clear();
            this.addresses.addAll(addresses);
            setupPager();

            if (openedFromWidget) {
                selectAddressByName(widgetLocation);
            }
        }
    }

    /**
     * Sets top bar clickable.
     *
     * @param isClickable the is clickable
     */
    public void setTopBarClickable(boolean isClickable) {
        // Inverted sense: true makes both rows unclickable and false makes them clickable; the
        // back handlers pass false to restore clicks.
        if (isClickable) {
            locationLayout.setClickable(false);
            titleToolbarLayout.setClickable(false);
        } else {
            locationLayout.setClickable(true);
            titleToolbarLayout.setClickable(true);
        }
    }

    /**
     * Sets background resource.
     *
     * @param res the res
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public void setBackgroundResource(int res) {
        // With auto-change on, the home image shows the resource while the pager, options and
        // location button are hidden; onBack and handleNavigationClick show the pager and options
        // again.
        backgroundRes = res;
        boolean autoChange = preferences.getBooleanSPR("key_auto_change_bg", this, true);
        if (autoChange) {
            homeImage.setBackgroundResource(res);
            locationImage.setVisibility(View.GONE);
            pager.setVisibility(View.GONE);
            optionLayout.setVisibility(View.GONE);
        } else {
            WeatherUtils.setBackgroundColor(this, R.color.blue_background_2, homeImage);
        }
    }

    private void addAdAddressAtEnd(ArrayList<Address> list) {
        try {
            if (list == null) {
                list = new ArrayList<>();
            }
            Address adAddress = null;
            // Moves the first ad entry found to the end, or appends a new advertisement entry;
            // [ad, A, B] becomes [A, B, ad] and [A] becomes [A, ad]. Only the first ad entry is
            // moved.
            for (int i = 0; i < list.size(); i++) {
                Address item = list.get(i);
                if (item.isAdView()) {
                    adAddress = item;
                    list.remove(i);
                    break;
                }
            }
            if (adAddress != null) {
                list.add(adAddress);
            } else {
                Address address = new Address(getString(R.string.txt_advertisement), true);
                list.add(address);
            }
        } catch (Exception ex) {
            DebugLog.loge(ex);
        }
    }

    /**
     * Sets navigation icon.
     *
     * @param drawable the drawable
     */
    public void setNavigationIcon(Drawable drawable) {
        toolbar.setNavigationIcon(drawable);
    }

    /**
     * Sets home background.
     *
     * @param isDarker the is darker
     */
    public void setHomeBackground(boolean isDarker) {
        // Non-dark restores the saved background, falling back to bg1 while none has been set (0);
        // dark uses the search background.
        if (!isDarker) {
            if (backgroundRes != 0) {
                homeImage.setBackgroundResource(backgroundRes);
            } else {
                homeImage.setBackgroundResource(R.drawable.bg1);
            }
        } else {
            homeImage.setBackgroundResource(R.drawable.bg_search_location);
        }
    }

    @Override
    public void onIpLocationFailed(RequestType requestType, int code, String error) {
        super.onIpLocationFailed(requestType, code, error);
        // Only current-location IP failures are handled. Saved addresses and the error toast are
        // used only when no stored current address has coordinates; otherwise the existing pages
        // stay.
        if (requestType.equals(RequestType.CURRENT_LOCATION_IP)) {
            if (!alive) {
                return;
            }
            dismissProgressDialog();
            Address currentAddress = (Address) PreferenceHelper.getObjectSPR("KEY_OBJECT_ADDRESS", new TypeToken<Address>() {
            }.getType(), getContext());
            if (currentAddress == null || currentAddress.getGeometry() == null) {
                loadSavedAddresses();
                UtilsLib.showToast(this, error);
            }
        }
    }

    public void showNewsPermissionDialog(boolean cancellable) {
        // Nothing to ask when the news feature is off or the overlay permission is already
        // granted.
        if (!TodayNewsHelper.isEnabled(getContext()) || WeatherUtils.canDrawOverlays(this)) {
            return;
        }
        if (newsDialog != null && newsDialog.isShowing()) {
            return;
        }
        // After two cancels, a cancellable call switches the news feature off instead of showing
        // the dialog again.
        if (shouldShowOverlayPermission() && cancellable) {
            TodayNewsHelper.setEnabled(getContext(), false);
        } else {
            MaterialDialog.Builder builder = new MaterialDialog.Builder(getContext());
            builder.title(R.string.lbl_today_weather_news);
            builder.content(R.string.lbl_description_today_weather_news_permission);
            builder.negativeText(R.string.button_cancel);
            builder.onNegative((dialogBuilder, which) -> {
                incrementOverlayCancelCount();
            });
            builder.positiveText(R.string.lbl_grant);
            builder.onPositive((dialogBuilder, which) -> {
                RuntimePermissions.requestOverlayPermission(this);
            });
            newsDialog = builder.build();
            newsDialog.show();
        }
    }


    @Override
    public void onIpLocationSuccess(RequestType requestType, String response, String finalUrl) {
        super.onIpLocationSuccess(requestType, response, finalUrl);
        try {
            // Ignores other request types and callbacks that arrive after onDestroy.
            if (!(requestType.equals(RequestType.CURRENT_LOCATION_IP))) {
                return;
            }
            if (!alive) {
                return;
            }
            // Responses without a country_code field are ignored; only the progress dialog goes.
            if (!response.contains("country_code")) {
                dismissProgressDialog();
                return;
            }
            // A usable response means location can be offered, so the location button is shown.
            locationImage.setVisibility(View.VISIBLE);

            LocationNetwork locationNetwork = parseLocationNetwork(response);
            Address currentAddress = ApplicationModules.getCurrentAddress(getContext());
            if (currentAddress == null) {
                currentAddress = new Address();
            }
            try {
                // Stored as "city,country" with coordinates under KEY_OBJECT_ADDRESS. If parsing
                // gave null, the catch keeps or adds a generic current-location name and saves the
                // address anyway.
                currentAddress.setFormatted_address(locationNetwork.getCity() + "," + locationNetwork.getCountry());

                Location location = new Location(locationNetwork.getLatitude(), locationNetwork.getLongitude());
                currentAddress.setGeometry(new Geometry(location));

                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());

            } catch (Exception e) {
                if (currentAddress.getFormatted_address() == null || currentAddress.getFormatted_address().isEmpty()) {
                    currentAddress.setFormatted_address(getString(R.string.txt_current_location));
                }
                PreferenceHelper.saveObjectSPR(currentAddress, "KEY_OBJECT_ADDRESS", getContext());
            }

            // Flags the current location's weather for update before the list is reloaded and the
            // pager refreshed.
            PreferenceHelper.saveKeyWeatherDataCurAllChange(getContext(), ApplicationModules.IS_NEED_UPDATE_CURRENT);

            List<Address> new_addresses = ApplicationModules.getAddressList(getContext());
            addresses.clear();
            addresses.addAll(new_addresses);
            addAdAddressAtEnd(addresses);

            dismissProgressDialog();
            if (pagerAdapter == null) {
                setupPager();
            } else {
                pagerAdapter.refreshAll();
            }
            if (pager != null) {
                if (addresses.size() >= 2 && locationButtonPressed) {
                    locationButtonPressed = false;
                    pager.setCurrentItem(1);
                }
            }

            if (pager.getCurrentItem() == 1) {
                pagerAdapter.reloadPage(1);
            }

            if (openedFromWidget) {
                selectAddressByName(widgetLocation);
            }
            //update location country
            CountryTracker.updateCountry(this, locationNetwork.getCountry());
        } catch (Exception ex) {
        }
    }

    /**
     * Swaps the content of fragment_container, optionally adding a back-stack entry for onBack and
     * handleNavigationClick to pop. A failed commit, such as one after state is saved, is
     * swallowed.
     */
    public void replaceFragment(Fragment newFragment, boolean addToBackStack) {
        try {
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.replace(R.id.fragment_container, newFragment);
            if (addToBackStack) {
                transaction.addToBackStack(null);
            }
            transaction.commit();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onLockStateChanged(boolean locked, String key) {
        // LockScreenListener callback, also passed to the drawer fragment; only the icon changes
        // and the key is not used.
        if (locked) {
            lockImage.setImageResource(R.drawable.ic_lock_home);
        } else {
            lockImage.setImageResource(R.drawable.ic_unlock_home);
        }
    }

    public BroadcastReceiver timeTickReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // ACTION_TIME_TICK arrives once a minute while registered and is forwarded to the
            // shared time listener in AdHolder.
            AdHolder.timeListener.onTimeTick();
        }
    };


}
