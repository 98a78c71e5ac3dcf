package com.gardadex.weather.forecast.accu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.widget.Toast;

import androidx.fragment.app.FragmentActivity;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.ApplicationModules;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.weather.DataDay;
import com.gardadex.weather.forecast.accu.utils.DateFormatter;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * The days of a place's forecast (argument KEY_DAY, an ArrayList of DataDay): each row shows the
 * day name and date at the place's offset, the icon, the summary and the min/max in the chosen
 * unit. A tap on a day opens its DayDetailFragment.
 */
public class DailyFragment extends DailyListFragment {

    /**
     * Starts empty, so without a KEY_DAY argument the list has no rows and the bounds check in
     * onRowClicked turns every tap away.
     */
    private ArrayList<DataDay> days = new ArrayList<>();

    public DailyFragment() {
    }

    @Override
    protected String getHeading() {
        return getString(R.string.detail_daily_heading);
    }

    @Override
    @SuppressWarnings("unchecked")
    protected List<DetailListAdapter.Row> buildRows(Bundle args) {
        List<DetailListAdapter.Row> rows = new ArrayList<>();
        // The list is replaced only when the argument holds one; otherwise the current list is
        // kept.
        if (args != null && args.getSerializable("KEY_DAY") != null) {
            days = (ArrayList<DataDay>) args.getSerializable("KEY_DAY");
        }
        Context context = getContext();
        boolean isFahrenheit = isFahrenheit();
        for (DataDay day : days) {
            // getTime is epoch seconds; the L keeps the product in long, e.g. 1,700,000,000 s
            // becomes 1,700,000,000,000 ms.
            long timeMs = day.getTime() * 1000L;
            String dayName = DateFormatter.formatLocalTime(timeMs, timeOffset, "EEEE", context);
            String date = DateFormatter.formatLocalDate(timeMs, timeOffset, context);
            String minMax = formatTemperature(context, day.getTemperatureMin(), isFahrenheit)
                    + " / " + formatTemperature(context, day.getTemperatureMax(), isFahrenheit);
            rows.add(new DetailListAdapter.Row(dayName, date,
                    WeatherUtils.getWeatherIconResource(day.getIcon()),
                    WeatherUtils.getLocalizedSummary(day.getSummary(), context), minMax));
        }
        return rows;
    }

    /**
     * Opens the tapped day's detail. The detail screen reads the place's cached forecast, found
     * by the place's coordinates: the place is looked up by its name among the app's places.
     */
    @Override
    public void onRowClicked(int position) {
        FragmentActivity activity = getActivity();
        // Rows and days come from the same list in the same order, so a row's position is its
        // index in days.
        if (!(activity instanceof MainActivity) || position < 0 || position >= days.size()) {
            return;
        }
        Address address = findAddress(activity);
        if (address == null) {
            Toast.makeText(activity, R.string.detail_no_data, Toast.LENGTH_SHORT).show();
            return;
        }
        MainActivity mainActivity = (MainActivity) activity;
        // The screen is kept in detailFragment before it is shown.
        mainActivity.detailFragment = DayDetailFragment.newInstance(addressName, timezoneId,
                address.getGeometry().getLocation().getLat(),
                address.getGeometry().getLocation().getLng(),
                days.get(position).getTime());
        mainActivity.replaceFragment(mainActivity.detailFragment, true);
    }

    /**
     * The place with this screen's name and a position; the current-location entry also answers
     * to the "current location" name. Null when there is none.
     */
    private Address findAddress(Context context) {
        if (addressName == null) {
            return null;
        }
        // When stored places share a name, the first one with a position wins.
        for (Address address : ApplicationModules.getAddressList(context)) {
            if (address != null && hasPosition(address)
                    && addressName.equals(address.getFormatted_address())) {
                return address;
            }
        }
        // The current location is tried only after the stored places, so a stored place with the
        // same name as the current-location text wins.
        Address current = ApplicationModules.getCurrentAddress(context);
        if (current != null && hasPosition(current)
                && addressName.equals(context.getString(R.string.txt_current_location))) {
            return current;
        }
        return null;
    }

    /**
     * Both links are checked so that getLat and getLng in onRowClicked cannot hit a null.
     */
    private static boolean hasPosition(Address address) {
        return address.getGeometry() != null && address.getGeometry().getLocation() != null;
    }
}
