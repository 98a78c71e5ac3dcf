/*
 * A settings screen for choosing units for temperature, time format, precipitation, wind speed and
 * pressure, and for turning the lock screen and two kinds of notification on or off. On creation
 * it first checks a stored remember flag and may forward straight to MainActivity, unless it was
 * opened with the resetting-unit extra. Otherwise loadSettings copies the stored preferences into
 * the shared Settings object and the labels. Dropdowns and toggles change only that object until
 * Done writes every value back, schedules or cancels AlarmManager alarms, clears the weather
 * caches and finishes. Each unit row opens a tooltip dropdown, and a row tap closes any other open
 * dropdown first.
 */
package com.gardadex.weather.forecast.accu.activities;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewTreeObserver;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.widget.Toolbar;

import app.ui.helper.ActivityHelper;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.NotificationChecker;
import com.gardadex.weather.forecast.accu.utils.ScreenUtils;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.LocationNetwork;
import com.gardadex.weather.forecast.accu.models.Settings;
import com.gardadex.weather.forecast.accu.network.LocationIpRequester;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.service.AlarmService;
import com.gardadex.weather.forecast.accu.service.NotificationService;
import com.gardadex.weather.forecast.accu.weather.cache.CurrentWeatherCache;
import com.gardadex.weather.forecast.accu.weather.cache.DailyWeatherCache;
import com.gardadex.weather.forecast.accu.weather.cache.ForecastCache;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.reflect.TypeToken;
import com.nhaarman.supertooltips.ToolTip;
import com.nhaarman.supertooltips.ToolTipRelativeLayout;
import com.nhaarman.supertooltips.ToolTipView;

import java.util.Calendar;
import java.util.Random;

/**
 * Implements the tooltip click listener so that onToolTipViewClicked can clear the field of a
 * dropdown that the user closed by tapping it.
 */
public class SettingActivity extends BaseActivity implements ToolTipView.OnToolTipViewClickedListener {

    /**
     * Holds the pending choices. loadSettings fills it from preferences, the dropdowns and toggles
     * change it, and only the Done handler saves it, so leaving by back discards the edits.
     */
    private Settings settings = new Settings();
    private TextView tempText, timeText, precipitationText, windSpeedText, pressureText;
    private LinearLayout mainView, statusBarOverlay, tempLayout, timeLayout, precipitationLayout, windSpeedLayout, pressureLayout;
    private ToggleButton lockScreenToggle;
    ToggleButton dailyNotificationToggle, ongoingNotificationToggle;
    private NotificationChecker notificationChecker;
    private ScrollView scrollView;
    private ToolTipRelativeLayout tooltipLayout;
    private Toolbar toolbar;
    /**
     * Each field is non-null only while its dropdown is on screen. The row handlers test for null
     * to decide whether to open or close, so every path that removes a tooltip must also set its
     * field to null.
     */
    private ToolTipView tempTooltip, timeTooltip, precipitationTooltip, windSpeedTooltip, pressureTooltip;
    /**
     * Read from the key_resetting_unit intent extra. When true, onCreate skips the
     * remembered-settings redirect and loadSettings hides the lock screen, notification and status
     * bar sections.
     */
    private boolean resettingUnit = false;
    /**
     * The boolean reads and writes go through this instance, while the string and int ones are
     * called statically on PreferenceHelper.
     */
    private PreferenceHelper preferenceHelper;

    public SettingActivity() {
        preferenceHelper = new PreferenceHelper();
    }

    // Daily alarms at 6, 12 and 18 o'clock, offset by a random minute and second
    private void scheduleNotifications() {
        // The numbers here reach scheduleDailyAlarm as its minute and second arguments. nextInt(5)
        // gives 0..4, within the first five minutes in which AlarmService acts, and nextInt(59)
        // gives 0..58. For example, 2 and 30 give alarms at 06:02:30, 12:02:30 and 18:02:30.
        Random random = new Random();
        int randomMinute = random.nextInt(5);
        int randomSecond = random.nextInt(59);
        // Request codes 111, 112 and 113 keep the three PendingIntents apart so one does not
        // replace another. cancelDailyAlarms must use the same three codes to find them.
        scheduleDailyAlarm(111, 6, randomMinute, randomSecond);
        scheduleDailyAlarm(112, 12, randomMinute, randomSecond);
        scheduleDailyAlarm(113, 18, randomMinute, randomSecond);
    }

    private void startOngoingNotification() {
        // This Intent, with request code 0, must stay identical to the one in
        // cancelOngoingNotification or the cancel would not match this alarm.
        Intent intentService = new Intent(getContext(), NotificationService.class);

        AlarmManager alarmManager = (AlarmManager) (getContext().getSystemService(Context.ALARM_SERVICE));
        // FLAG_CANCEL_CURRENT replaces any earlier PendingIntent with the same code, so tapping
        // Done again reschedules rather than adding a second repeating alarm.
        PendingIntent pendingIntent = PendingIntent.getService(getContext(), 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar cal = Calendar.getInstance();
        // The first trigger is the current time, so the service runs at once and then every 30 *
        // 60 * 1000 = 1,800,000 ms, which is every 30 minutes.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, cal.getTimeInMillis(), 30 * 60 * 1000, pendingIntent);
    }

    /**
     * Builds the popup list in code, with one TextView per unit. A tap copies that view's label
     * into tempText, sets isTemperatureF and closes the popup. The other dropdowns below follow
     * the same pattern.
     */
    private void showTemperatureDropdown() {
        // This local variable hides the tempLayout field, so inside this method tempLayout is the
        // popup list and not the settings row.
        LinearLayout tempLayout = new LinearLayout(this);
        tempLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView celsiusTextView = new TextView(this);
        celsiusTextView.setText(getString(R.string.C));
        celsiusTextView.setTextColor(Color.parseColor("#ff7129"));
        celsiusTextView.setPadding(50, 10, 50, 10);
        tempLayout.addView(celsiusTextView);

        celsiusTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempText.setText(celsiusTextView.getText());
                settings.isTemperatureF = false;

                // Setting the field back to null lets the next tap on the row open a new dropdown
                // instead of trying to close this one.
                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        final TextView fahrenheitTextView = new TextView(this);
        fahrenheitTextView.setText(getString(R.string.F));
        fahrenheitTextView.setTextColor(Color.parseColor("#ff7129"));
        tempLayout.addView(fahrenheitTextView);
        fahrenheitTextView.setPadding(50, 10, 50, 10);

        fahrenheitTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                tempText.setText(fahrenheitTextView.getText());
                settings.isTemperatureF = true;

                if (tempTooltip != null) {
                    tempTooltip.remove();
                    tempTooltip = null;
                }
            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(tempLayout);

        // The returned ToolTipView is stored so it can be removed later. It is anchored to the
        // row's dropdown icon, and the listener lets a tap on the tooltip itself clear this field.
        tempTooltip = tooltipLayout.showToolTipForView(toolTip,findViewById(R.id.img_temp_dropdown));
        tempTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Builds the time format dropdown. 12-hour sets isTimeFormat12 to true and 24-hour sets it to
     * false, and each choice closes the popup.
     */
    private void showTimeFormatDropdown() {
        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView twelveHourTextView = new TextView(this);
        twelveHourTextView.setText(getString(R.string.TwelveHour));
        twelveHourTextView.setTextColor(Color.parseColor("#ff7129"));
        twelveHourTextView.setPadding(50, 10, 50, 10);
        popupLayout.addView(twelveHourTextView);

        twelveHourTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeText.setText(twelveHourTextView.getText());
                settings.isTimeFormat12 = true;

                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        final TextView twentyFourHourTextView = new TextView(this);
        twentyFourHourTextView.setText(getString(R.string.TwentyFourHour));
        twentyFourHourTextView.setTextColor(Color.parseColor("#ff7129"));
        popupLayout.addView(twentyFourHourTextView);
        twentyFourHourTextView.setPadding(50, 10, 50, 10);

        twentyFourHourTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                timeText.setText(twentyFourHourTextView.getText());
                settings.isTimeFormat12 = false;

                if (timeTooltip != null) {
                    timeTooltip.remove();
                    timeTooltip = null;
                }
            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(popupLayout);

        timeTooltip = tooltipLayout.showToolTipForView(toolTip,findViewById(R.id.img_time_dropdown));
        timeTooltip.setOnToolTipViewClickedListener(this);
    }

    private void showWindSpeedDropdown() {
        // This local variable hides the windSpeedLayout field, so here it is the popup list and
        // not the row.
        LinearLayout windSpeedLayout = new LinearLayout(this);
        windSpeedLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView kmTextView = new TextView(this);
        kmTextView.setText(getString(R.string.distance_km));
        kmTextView.setTextColor(Color.parseColor("#ff7129"));
        kmTextView.setPadding(50, 10, 50, 10);
        windSpeedLayout.addView(kmTextView);

        kmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windSpeedText.setText(kmTextView.getText());
                // Wind speed codes are 0 for km, 1 for mi and 2 for m/s. These must agree with the
                // mapping in loadSettings.
                settings.windSpeedUnit = 0;

                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView miTextView = new TextView(this);
        miTextView.setText(getString(R.string.distance_mi));
        miTextView.setTextColor(Color.parseColor("#ff7129"));
        windSpeedLayout.addView(miTextView);
        miTextView.setPadding(50, 10, 50, 10);

        miTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windSpeedText.setText(miTextView.getText());
                settings.windSpeedUnit = 1;

                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        final TextView mpersTextView = new TextView(this);
        mpersTextView.setText(getString(R.string.distance_mpers));
        mpersTextView.setTextColor(Color.parseColor("#ff7129"));
        windSpeedLayout.addView(mpersTextView);
        mpersTextView.setPadding(50, 10, 50, 10);

        mpersTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                windSpeedText.setText(mpersTextView.getText());
                settings.windSpeedUnit = 2;

                if (windSpeedTooltip != null) {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }
            }
        });

        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(windSpeedLayout);

        windSpeedTooltip = tooltipLayout.showToolTipForView(toolTip,findViewById(R.id.img_wind_speed_dropdown));
        windSpeedTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Overlay permission is checked again here, not taken from resultCode, because the lock screen
     * feature depends on whether the permission is actually granted.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning from the lock screen permission request
        if (requestCode == 1102) {
            if (!WeatherUtils.canDrawOverlays(this)) {
                // Unchecking fires the toggle's listener, which also sets settings.isLockScreen to
                // false, so the saved value follows the real permission state.
                lockScreenToggle.setChecked(false);
            }
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back finishes without running the Done handler, so no change made on this screen is saved.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A failure in ActivityHelper.setup is printed and ignored, so the screen still loads.
        try {
            ActivityHelper.setup(this);
        } catch (Exception e) {
            e.printStackTrace();
        }

        setContentView(R.layout.activity_setting);

        // getExtras() returns null when no extras were passed. The exception that follows is
        // caught, and resettingUnit stays false.
        try {
            resettingUnit = getIntent().getExtras().getBoolean("key_resetting_unit");
        } catch (Exception e) {
        }

        // The redirect check comes before any view lookup. When it forwards, onCreate returns with
        // no views bound or listeners set. Short-circuit evaluation means redirectIfRemembered,
        // and its first-launch call, is skipped entirely in resetting mode.
        if (!resettingUnit && redirectIfRemembered()) {
            return;
        }

        notificationChecker = new NotificationChecker(getContext());

        TextView doneBt = (TextView) findViewById(R.id.tvDone);
        lockScreenToggle = (ToggleButton) findViewById(R.id.tgLock_settings);
        tempLayout = (LinearLayout) findViewById(R.id.layout_temp_setting);
        timeLayout = (LinearLayout) findViewById(R.id.layout_time_setting);
        precipitationLayout = (LinearLayout) findViewById(R.id.layout_precipitation_setting_setting);
        windSpeedLayout = (LinearLayout) findViewById(R.id.layout_wind_speed_setting_setting);
        pressureLayout = (LinearLayout) findViewById(R.id.layout_pressure_setting);
        dailyNotificationToggle = (ToggleButton) findViewById(R.id.tgNotifi_settings);
        ongoingNotificationToggle = (ToggleButton) findViewById(R.id.tg_notifi_second_settings);
        tempText = (TextView) findViewById(R.id.txt_temp_setting);
        timeText = (TextView) findViewById(R.id.txt_time_setting);
        precipitationText = (TextView) findViewById(R.id.txt_precipitation_setting);
        windSpeedText = (TextView) findViewById(R.id.txt_wind_speed_setting);
        pressureText = (TextView) findViewById(R.id.txt_pressure_setting);
        scrollView = (ScrollView) findViewById(R.id.setting_scroll);
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        mainView = (LinearLayout) findViewById(R.id.main_view);
        statusBarOverlay = (LinearLayout) findViewById(R.id.status_bar_overlay);

        // Checking the toggle asks for overlay permission only if it is missing. The setting is
        // stored as checked right away, and onActivityResult unchecks it if the permission is
        // still not granted.
        lockScreenToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    if (!WeatherUtils.canDrawOverlays(SettingActivity.this)) {
                        WeatherUtils.requestDrawOverlays(SettingActivity.this);
                    }
                }

                settings.isLockScreen = isChecked;
            }
        });

        // These listeners are registered before loadSettings runs, so its setChecked calls can
        // trigger them. The values they write match what was just loaded.
        dailyNotificationToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissTooltips();
                settings.isDailyNotification = isChecked;
            }
        });

        ongoingNotificationToggle.setOnCheckedChangeListener(new OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                dismissTooltips();
                settings.isOngoingNotification = isChecked;
            }
        });

        // When system notifications are disabled, both toggles still show their stored state but
        // cannot be tapped.
        if (notificationChecker.isEnabled()) {
            dailyNotificationToggle.setClickable(true);
            ongoingNotificationToggle.setClickable(true);
        } else {
            dailyNotificationToggle.setClickable(false);
            ongoingNotificationToggle.setClickable(false);
        }

        // Done persists every setting, applies the notification choices through AlarmManager,
        // clears the caches and closes the screen. Nothing is saved until this runs.
        doneBt.setOnClickListener(new OnClickListener() {
            @Override
            @SuppressWarnings("deprecation")
            public void onClick(View v) {
                startActivity(new Intent(getContext(), MainActivity.class));
                overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
                preferenceHelper.saveBooleanSPR("KEY_FIRT_SETTINGS", true, getContext());
                // Storing "true" here makes redirectIfRemembered forward to MainActivity the next
                // time this screen opens without the resetting extra.
                PreferenceHelper.saveStringSPR("KEY_REMEMBER", "true", getAppContext());
                PreferenceHelper.saveObjectSPR(settings, "KEY_SETTINGS", getContext());

                // These booleans are stored as the strings "true" or "false" (for example, false +
                // "" gives "false"). loadSettings reads them back with Boolean.parseBoolean, so
                // these keys must stay string-typed, while KEY_LOCK_SCREEN and
                // KEY_NOTIFICATION_ONGOING use the boolean methods.
                PreferenceHelper.saveStringSPR("KEY_FORMAT_TIME_12H", settings.isTimeFormat12 + "", getAppContext());
                PreferenceHelper.saveStringSPR("KEY_KM_DISTANCE", settings.isDistanceKm + "", getAppContext());
                PreferenceHelper.saveStringSPR("KEY_FAHRENHEIT_TEMPERATURE", settings.isTemperatureF + "", getAppContext());
                preferenceHelper.saveBooleanSPR("KEY_LOCK_SCREEN", settings.isLockScreen, getContext());
                PreferenceHelper.saveStringSPR("KEY_DAILY_NOTIFICATION", settings.isDailyNotification + "", getContext());
                preferenceHelper.saveBooleanSPR("KEY_NOTIFICATION_ONGOING", settings.isOngoingNotification, getContext());
                preferenceHelper.saveBooleanSPR("KEY_CURRENT_LOCATION", true, getContext());
                // The unit codes are saved as ints. loadSettings reads them back with default
                // values of 0, 0 and 1.
                PreferenceHelper.saveIntSPR("key_precipitation_unit", settings.precipitationUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_wind_speed_unit", settings.windSpeedUnit, SettingActivity.this);
                PreferenceHelper.saveIntSPR("key_pressure_unit", settings.pressureUnit, SettingActivity.this);

                // With notifications disabled, no alarm is scheduled or cancelled, so alarms from
                // an earlier save stay as they were.
                if (notificationChecker.isEnabled()) {
                    if (settings.isDailyNotification) {
                        scheduleNotifications();
                    } else {
                        cancelDailyAlarms();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                if (notificationChecker.isEnabled()) {
                    // The ongoing alarm is started or cancelled only on Done, matching the
                    // toggle's state at that moment.
                    if (settings.isOngoingNotification) {
                        startOngoingNotification();
                    } else {
                        cancelOngoingNotification();
                    }
                } else {
                    Toast.makeText(getContext(), R.string.txt_enable_notification, Toast.LENGTH_LONG).show();
                }

                // These clear calls are static, so they act on the caches at class level and not
                // on anything owned by this screen.
                DailyWeatherCache.clear();
                CurrentWeatherCache.clear();
                ForecastCache.clear();

                finish();
                overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
            }

        });

        // Must be bound before any dropdown opens, because every show method calls
        // showToolTipForView on it.
        tooltipLayout = (ToolTipRelativeLayout) findViewById(R.id.popup_parrent);

        tooltipLayout.setVisibility(View.VISIBLE);

        // A tap on the row opens its dropdown when it is closed, closing any other open one first,
        // and closes it when it is already open.
        tempLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (tempTooltip == null) {
                    dismissTooltips();
                    showTemperatureDropdown();
                } else {
                    tempTooltip.remove();
                    tempTooltip = null;
                }

            }
        });

        timeLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (timeTooltip == null) {
                    dismissTooltips();
                    showTimeFormatDropdown();
                } else {
                    timeTooltip.remove();
                    timeTooltip = null;
                }

            }
        });

        precipitationLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (precipitationTooltip == null) {
                    dismissTooltips();
                    showPrecipitationDropdown();
                } else {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }

            }
        });

        windSpeedLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (windSpeedTooltip == null) {
                    dismissTooltips();
                    showWindSpeedDropdown();
                } else {
                    windSpeedTooltip.remove();
                    windSpeedTooltip = null;
                }

            }
        });

        pressureLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pressureTooltip == null) {
                    dismissTooltips();
                    showPressureDropdown();
                } else {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }

            }
        });

        // Tapping the background or scrolling closes whatever dropdown is open.
        mainView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                dismissTooltips();
            }
        });

        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                dismissTooltips();
            }
        });

        // Runs last, after every view is bound and every listener is set.
        loadSettings();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Asks for an IP-based location each time the screen resumes, and this activity receives
        // the result in onLocationResult.
        new LocationIpRequester(this).requestLocation(this);
    }

    /**
     * AlarmManager matches PendingIntents by request code and by Intent equality, which ignores
     * extras. An Intent without the HOUR_OF_DAY extra therefore still matches the alarms set by
     * scheduleDailyAlarm.
     */
    private void cancelDailyAlarms() {
        Intent intentService = new Intent(this, AlarmService.class);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(this, 111, intentService, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 112, intentService, PendingIntent.FLAG_CANCEL_CURRENT));
        alarmManager.cancel(PendingIntent.getService(this, 113, intentService, PendingIntent.FLAG_CANCEL_CURRENT));
    }

    private void cancelOngoingNotification() {
        Intent intentService = new Intent(getContext(), NotificationService.class);

        AlarmManager alarmManager = (AlarmManager) getContext().getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(PendingIntent.getService(getContext(), 0, intentService, PendingIntent.FLAG_CANCEL_CURRENT));
        // The service, started with the preference off, removes the notification shown.
        startService(intentService);
    }

    /**
     * Removes whichever of the five dropdowns are open and sets their fields to null, so that
     * every row is closed afterwards.
     */
    private void dismissTooltips() {
        if (tempTooltip != null) {
            tempTooltip.remove();
            tempTooltip = null;
        }

        if (timeTooltip != null) {
            timeTooltip.remove();
            timeTooltip = null;
        }

        if (precipitationTooltip != null){
            precipitationTooltip.remove();
            precipitationTooltip = null;
        }

        if (windSpeedTooltip != null) {
            windSpeedTooltip.remove();
            windSpeedTooltip = null;
        }

        if (pressureTooltip != null) {
            pressureTooltip.remove();
            pressureTooltip = null;
        }
    }

    /**
     * Returns whether the remember flag is set. If it is, this method starts MainActivity and
     * finishes, and onCreate must then stop. If it is not, this method runs the first-launch
     * setup.
     */
    private boolean redirectIfRemembered() {
        // Boolean.parseBoolean gives false for a missing value, which is null, and for any string
        // other than "true" ignoring case, so a screen that was never saved is shown normally.
        boolean remember = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_REMEMBER", this));
        if (remember) {
            Intent mainIntent = new Intent(this, MainActivity.class);
            mainIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // A location passed in from a widget is forwarded, along with KEY_HAS_WIDGET set to
            // true, so MainActivity receives it even though this screen is skipped.
            if (getIntent().getExtras() != null && getIntent().getExtras().containsKey("KEY_LOCATION_WIDGET")) {
                mainIntent.putExtra("KEY_LOCATION_WIDGET", getIntent().getExtras().getString("KEY_LOCATION_WIDGET"));
                mainIntent.putExtra("KEY_HAS_WIDGET", true);
            }
            mainIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);

            startActivity(mainIntent);
            finish();
            overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
        } else {
            // This runs every time the screen opens while settings are not yet remembered and the
            // resetting extra is absent.
            WeatherUtils.onFirstLaunch(getContext());
        }

        return remember;
    }

    /**
     * For each setting, this reads the stored value, shows the matching label and copies the value
     * into settings. Done then saves untouched settings back as they were.
     */
    @SuppressWarnings("deprecation")
    private void loadSettings() {

        // A missing key parses as false, so the default is Celsius and, below, 24-hour time.
        Boolean isFahrenheit = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", this));

        if (isFahrenheit) {
            tempText.setText(getString(R.string.F));
        } else {
            tempText.setText(getString(R.string.C));
        }

        settings.isTemperatureF = isFahrenheit;

        Boolean is12TimeFormat = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", this));

        if (is12TimeFormat) {
            timeText.setText(getString(R.string.TwelveHour));
        } else {
            timeText.setText(getString(R.string.TwentyFourHour));
        }

        settings.isTimeFormat12 = is12TimeFormat;

        int precipitationUnit = PreferenceHelper.getIntSPR("key_precipitation_unit", this, 0);
        // Any value other than 0 shows the inch label. For example, a stored 3 shows inch, and
        // settings.precipitationUnit stays 3.
        String precipitationUnitString = (precipitationUnit == 0)?getString(R.string.mm_str):getString(R.string.inch_str);
        precipitationText.setText(precipitationUnitString);
        settings.precipitationUnit = precipitationUnit;

        int windSpeedUnit = PreferenceHelper.getIntSPR("key_wind_speed_unit", this, 0);
        // Only 1 and 2 have their own labels. Any other value, 0 included, shows km. For example,
        // 5 shows km, but 5 is kept and saved back.
        String windSpeedUnitString = (windSpeedUnit == 1)?getString(R.string.distance_mi):((windSpeedUnit == 2)?getString(R.string.distance_mpers):getString(R.string.distance_km));
        windSpeedText.setText(windSpeedUnitString);
        settings.windSpeedUnit = windSpeedUnit;

        // The default is 1, which is hPa. Codes 0 to 3 map to mmHg, hPa, atm and mbar, and
        // anything else shows hPa. For example, a stored 7 shows hPa, but settings.pressureUnit
        // stays 7 until the user picks a unit.
        int pressureUnit = PreferenceHelper.getIntSPR("key_pressure_unit", this, 1);
        String pressureUnitString = (pressureUnit == 0)?getString(R.string.mmhg_str):
                    ((pressureUnit == 1)?getString(R.string.hpa_str):((pressureUnit == 2)?getString(R.string.atm_str):
                    ((pressureUnit == 3)?getString(R.string.mbar_str):getString(R.string.hpa_str))));
        pressureText.setText(pressureUnitString);
        settings.pressureUnit = pressureUnit;

        Boolean isDailyNotificationEnable = Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_DAILY_NOTIFICATION", this));
        dailyNotificationToggle.setChecked(isDailyNotificationEnable);
        settings.isDailyNotification = isDailyNotificationEnable;

        Boolean isOngoingNotificationEnable = preferenceHelper.getBooleanSPR("KEY_NOTIFICATION_ONGOING", this);
        ongoingNotificationToggle.setChecked(isOngoingNotificationEnable);
        settings.isOngoingNotification = isOngoingNotificationEnable;

        Boolean isLockScreenEnable = preferenceHelper.getBooleanSPR("KEY_LOCK_SCREEN", this);
        lockScreenToggle.setChecked(isLockScreenEnable);
        settings.isLockScreen = isLockScreenEnable;

        // Resetting mode hides the lock screen, notification and status bar sections, sizes the
        // overlay to the status bar height and shows the toolbar. Its navigation button acts as
        // back and leaves without saving.
        if (resettingUnit) {

            findViewById(R.id.ll_lockscreen).setVisibility(View.GONE);
            findViewById(R.id.ll_nottif_setting).setVisibility(View.GONE);
            findViewById(R.id.ll_status_bar_setting).setVisibility(View.GONE);

            android.widget.LinearLayout.LayoutParams params = (android.widget.LinearLayout.LayoutParams) statusBarOverlay.getLayoutParams();
            params.height = ScreenUtils.getStatusBarHeight(this);
            statusBarOverlay.setLayoutParams(params);

            mainView.setPadding(0, 0, 0, ScreenUtils.getNavigationBarHeight(this));

            toolbar.setVisibility(View.VISIBLE);
            toolbar.setNavigationOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    onBackPressed();
                }
            });
        } else {
            // In normal mode the top padding takes the place of the status bar overlay that
            // resetting mode sizes.
            mainView.setPadding(0, ScreenUtils.getStatusBarHeight(this), 0, ScreenUtils.getNavigationBarHeight(this));
        }
    }

    /**
     * Builds the precipitation dropdown. Code 0 is mm and code 1 is inch, matching the mapping in
     * loadSettings.
     */
    private void showPrecipitationDropdown() {
        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView mmTextView = new TextView(this);
        mmTextView.setText(getString(R.string.mm_str));
        mmTextView.setTextColor(Color.parseColor("#ff7129"));
        mmTextView.setPadding(50, 10, 50, 10);
        popupLayout.addView(mmTextView);

        mmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                precipitationText.setText(mmTextView.getText());
                settings.precipitationUnit = 0;

                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });

        final TextView inchTextView = new TextView(this);
        inchTextView.setText(getString(R.string.inch_str));
        inchTextView.setTextColor(Color.parseColor("#ff7129"));
        popupLayout.addView(inchTextView);
        inchTextView.setPadding(50, 10, 50, 10);

        inchTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                precipitationText.setText(inchTextView.getText());
                settings.precipitationUnit = 1;

                if (precipitationTooltip != null) {
                    precipitationTooltip.remove();
                    precipitationTooltip = null;
                }
            }
        });
        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(popupLayout);

        precipitationTooltip = tooltipLayout.showToolTipForView(toolTip,findViewById(R.id.img_precipitation_dropdown));
        precipitationTooltip.setOnToolTipViewClickedListener(this);
    }

    /**
     * Builds the pressure dropdown with codes 0 to 3 for mmHg, hPa, atm and mbar, in the same
     * order that loadSettings maps them.
     */
    private void showPressureDropdown() {
        LinearLayout popupLayout = new LinearLayout(this);
        popupLayout.setOrientation(LinearLayout.VERTICAL);

        final TextView mmhgTextView = new TextView(this);
        mmhgTextView.setText(getString(R.string.mmhg_str));
        mmhgTextView.setTextColor(Color.parseColor("#ff7129"));
        mmhgTextView.setPadding(50, 10, 50, 10);
        popupLayout.addView(mmhgTextView);

        mmhgTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressureText.setText(mmhgTextView.getText());
                settings.pressureUnit = 0;

                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView hpaTextView = new TextView(this);
        hpaTextView.setText(getString(R.string.hpa_str));
        hpaTextView.setTextColor(Color.parseColor("#ff7129"));
        popupLayout.addView(hpaTextView);
        hpaTextView.setPadding(50, 10, 50, 10);

        hpaTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressureText.setText(hpaTextView.getText());
                settings.pressureUnit = 1;

                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView atmTextView = new TextView(this);
        atmTextView.setText(getString(R.string.atm_str));
        atmTextView.setTextColor(Color.parseColor("#ff7129"));
        popupLayout.addView(atmTextView);
        atmTextView.setPadding(50, 10, 50, 10);

        atmTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressureText.setText(atmTextView.getText());
                settings.pressureUnit = 2;

                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });

        final TextView mbarTextView = new TextView(this);
        mbarTextView.setText(getString(R.string.mbar_str));
        mbarTextView.setTextColor(Color.parseColor("#ff7129"));
        popupLayout.addView(mbarTextView);
        mbarTextView.setPadding(50, 10, 50, 10);

        mbarTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                pressureText.setText(mbarTextView.getText());
                settings.pressureUnit = 3;

                if (pressureTooltip != null) {
                    pressureTooltip.remove();
                    pressureTooltip = null;
                }
            }
        });
        ToolTip toolTip = new ToolTip();
        toolTip.withContentView(popupLayout);

        pressureTooltip = tooltipLayout.showToolTipForView(toolTip, findViewById(R.id.img_pressure_dropdown));
        pressureTooltip.setOnToolTipViewClickedListener(this);
    }


    /**
     * Runs the base class exit, then finishes with the same slide animation as back.
     */
    @Override
    protected synchronized void exitWithTransition() {
        super.exitWithTransition();
        finish();
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * Handles only CURRENT_LOCATION_IP results, parsing the response with Gson into
     * LocationNetwork. Any parse failure is caught and ignored, so a malformed response leaves the
     * screen unchanged.
     */
    @Override
    public void onLocationResult(RequestType type, String response, String extra) {
        super.onLocationResult(type, response, extra);

        if (type.equals(RequestType.CURRENT_LOCATION_IP)) {
            // A plain substring test screens the response before any JSON parsing is attempted.
            if (response.contains("country_code")) {
                try {
                    Gson gson = new Gson();
                    JsonObject json = gson.fromJson(response, JsonObject.class);
                    LocationNetwork location = gson.fromJson(json, new TypeToken<LocationNetwork>() {
                    }.getType());

                    String countryCode = location.country_code;
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * The alarm starts today at the given hour, minute and second, and repeats every INTERVAL_DAY.
     * For example, hour 18, minute 2 and second 30 give 18:02:30 today. The HOUR_OF_DAY extra
     * tells AlarmService which of the three slots fired.
     */
    private void scheduleDailyAlarm(int id, int hour, int minute, int second) {
        Intent intentService = new Intent(getContext(), AlarmService.class);
        intentService.putExtra("HOUR_OF_DAY", hour);

        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The id is used as the request code. FLAG_CANCEL_CURRENT replaces an existing
        // PendingIntent with the same id, so saving twice does not create duplicate daily alarms.
        PendingIntent pendingIntent = PendingIntent.getService(this, id, intentService, PendingIntent.FLAG_CANCEL_CURRENT);

        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        // MILLISECOND is not set, so it keeps the current clock's millisecond value. Trigger times
        // can therefore differ by up to a second between saves.
        calendar.set(Calendar.SECOND, second);

        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, calendar.getTimeInMillis(), AlarmManager.INTERVAL_DAY, pendingIntent);
    }

    /**
     * Finds the tapped tooltip by reference comparison against the five fields and sets the
     * matching one to null, so its row opens a new dropdown on the next tap. An unmatched tooltip
     * changes nothing.
     */
    @Override
    public void onToolTipViewClicked(ToolTipView toolTip) {
        if (tempTooltip == toolTip) {
            tempTooltip = null;
        } else if (timeTooltip == toolTip) {
            timeTooltip = null;
        } else if (precipitationTooltip == toolTip) {
            precipitationTooltip = null;
        } else if (windSpeedTooltip == toolTip) {
            windSpeedTooltip = null;
        } else if (pressureTooltip == toolTip){
            pressureTooltip = null;
        }
    }
}
