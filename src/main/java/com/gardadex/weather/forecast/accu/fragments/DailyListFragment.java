package com.gardadex.weather.forecast.accu.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.AppConfig;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.utils.AdLoader;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.weather.AdHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The detail-list screen opened over the home pager: the place's name as title, the list's
 * heading, a list of rows and an ad slot. Subclasses fill the rows: DailyFragment the days,
 * HourlyFragment the hours. Every list screen reads the arguments KEY_ADDRESS_NAME,
 * KEY_TIMEZONE and KEY_OFFSET (the place's UTC offset in milliseconds).
 *
 * While the screen is shown, MainActivity's toolbar carries the back arrow and the pager is
 * hidden; MainActivity.onBack / handleNavigationClick restore the home when it is popped.
 */
public class DailyListFragment extends Fragment implements DetailListAdapter.OnRowClickListener {

    /**
     * The place's name.
     */
    protected String addressName;
    /**
     * The place's time zone id.
     */
    protected String timezoneId;
    /**
     * The place's UTC offset in milliseconds; times are shown at it.
     */
    protected int timeOffset;

    /**
     * Null while there is no view; loadPageAd then does nothing.
     */
    private LinearLayout adsLayout;

    public DailyListFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_daily_list, container, false);
        TextView titleText = (TextView) rootView.findViewById(R.id.tv_detail_list_title);
        TextView headingText = (TextView) rootView.findViewById(R.id.tv_detail_list_heading);
        RecyclerView listView = (RecyclerView) rootView.findViewById(R.id.rv_detail_list);
        adsLayout = (LinearLayout) rootView.findViewById(R.id.ll_ads_detail_list);

        // The arguments are read before getHeading and buildRows, so subclasses see addressName
        // and timeOffset. Without arguments the name stays null and the offset 0, so times show at
        // UTC.
        Bundle args = getArguments();
        if (args != null) {
            addressName = args.getString("KEY_ADDRESS_NAME");
            timezoneId = args.getString("KEY_TIMEZONE");
            timeOffset = args.getInt("KEY_OFFSET", 0);
        }
        titleText.setText(addressName);
        titleText.setSelected(true);
        headingText.setText(getHeading());

        listView.setLayoutManager(new LinearLayoutManager(getContext()));
        // buildRows gets the arguments as they are, null included, so every override must accept
        // null.
        listView.setAdapter(new DetailListAdapter(buildRows(args), this));

        // The activity is put in detail-screen state on every view creation, including the one
        // after this screen is popped back to.
        showAsDetailScreen(getActivity());
        refreshAds();
        return rootView;
    }

    /**
     * The list's heading under the title.
     *
     * @return the heading
     */
    protected String getHeading() {
        return "";
    }

    /**
     * Builds the list rows from the arguments; the base screen has none.
     *
     * @param args the arguments, may be null
     * @return the rows
     */
    protected List<DetailListAdapter.Row> buildRows(Bundle args) {
        return new ArrayList<>();
    }

    @Override
    public void onRowClicked(int position) {
    }

    @Override
    public void onDestroyView() {
        // Cleared before the view is torn down, so a later refreshAds finds no slot and loads
        // nothing into a dead view.
        adsLayout = null;
        super.onDestroyView();
    }

    /**
     * Loads the page ad into the screen's ad slot, when ads are on and the network is up. A
     * screen that is not shown (popped, or covered by another detail screen) keeps no slot, so
     * it cannot take the banner from the screen that is.
     */
    public void refreshAds() {
        loadPageAd(this, adsLayout);
    }

    /**
     * Loads the page ad into a detail screen's ad slot (null once its view is gone), when ads are
     * on and the network is up.
     *
     * @param fragment  the detail screen
     * @param adsLayout its ad slot
     */
    static void loadPageAd(Fragment fragment, LinearLayout adsLayout) {
        Context context = fragment.getContext();
        // A screen that is not attached or has no view returns here, so only the shown screen
        // fills a slot.
        if (adsLayout == null || context == null || !fragment.isAdded()) {
            return;
        }
        if (AppConfig.ADS_ENABLED && WeatherUtils.isNetworkAvailable(context)) {
            AdLoader.loadAd(adsLayout, AdHolder.secondAdType);
        }
    }

    /**
     * Whether temperatures are shown in Fahrenheit (the stored setting).
     */
    protected boolean isFahrenheit() {
        // The setting is stored as text: anything other than "true" (any case), null included,
        // means Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", getContext()));
    }

    /**
     * Whether times are shown in the 12-hour format (the stored setting).
     */
    protected boolean is12HourFormat() {
        // Same text rule: anything but "true" means 24-hour.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", getContext()));
    }

    /**
     * A temperature given in Fahrenheit, rounded, in the chosen unit with its symbol, e.g. "21°C".
     */
    protected String formatTemperature(double fahrenheit) {
        return formatTemperature(getContext(), fahrenheit, isFahrenheit());
    }

    /**
     * Static so DayDetailFragment can share it. Values are rounded half up, e.g. 69.6 in
     * Fahrenheit gives "70°F".
     */
    static String formatTemperature(Context context, double fahrenheit, boolean isFahrenheit) {
        if (isFahrenheit) {
            return Math.round(fahrenheit) + "°" + context.getString(R.string.F);
        }
        return Math.round(WeatherUtils.convertFahrenheitToCelsius(fahrenheit)) + "°" + context.getString(R.string.C);
    }

    /**
     * A time of day at the place's offset in the chosen format, e.g. "14:00" or "02:00 PM".
     */
    static String formatHour(long timeMs, int offsetMs, boolean is12Hour) {
        // "hh" pads the 12-hour hour, giving "02:00 PM"; a null result from the formatter is shown
        // as empty text.
        String text = DateFormatter.formatTimestamp(timeMs, offsetMs, is12Hour ? "hh:mm a" : "HH:mm");
        return text == null ? "" : text;
    }

    /**
     * Puts MainActivity in the detail-screen state: back arrow in the toolbar, the title bar not
     * opening My locations, and the pager, location button and home options hidden. The home
     * state comes back through MainActivity.onBack / handleNavigationClick.
     */
    static void showAsDetailScreen(Activity activity) {
        if (!(activity instanceof MainActivity)) {
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        // A failure in any step is only logged, so the screen still opens; the steps before it
        // stay done.
        try {
            WeatherUtils.setFragmentOpen(mainActivity, true);
            mainActivity.setNavigationIcon(ContextCompat.getDrawable(mainActivity, R.drawable.ic_back));
            mainActivity.setTopBarClickable(true);
            mainActivity.setBackgroundResource(mainActivity.getBackgroundRes());
            // The pager may not exist yet; it is hidden only when it does.
            if (mainActivity.getPager() != null) {
                mainActivity.getPager().setVisibility(View.GONE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
