package com.gardadex.weather.forecast.accu.weather.customview;

import androidx.viewpager.widget.ViewPager;

import com.gardadex.weather.forecast.accu.adapters.WeatherPagerAdapter;
import com.gardadex.weather.forecast.accu.custom.CustomViewPager;
import com.gardadex.weather.forecast.accu.models.location.Address;

import java.util.ArrayList;

/**
 * Follows the home pager: when a page is selected, that page shows its place (the title, its
 * weather and the background) through the pager adapter. Registered through
 * CirclePageIndicator.setOnPageChangeListener, which passes the pager's events on.
 */
public class PageChangeListener implements ViewPager.OnPageChangeListener {

    private final WeatherPagerAdapter adapter;
    /**
     * Held, not copied, so the size checked at selection is the list's current size.
     */
    private final ArrayList<Address> addresses;

    /**
     * @param pager     the home pager whose pages are followed
     * @param adapter   the pager's adapter
     * @param addresses the pager's address list (the advertisement entry last)
     */
    public PageChangeListener(CustomViewPager pager, WeatherPagerAdapter adapter, ArrayList<Address> addresses) {
        this.adapter = adapter;
        this.addresses = addresses;
    }

    /**
     * Scrolling is ignored; only a settled selection changes the place shown.
     */
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageSelected(int position) {
        // The advertisement entry is within range too, so its page also goes to showPage.
        if (adapter == null || position < 0 || position >= addresses.size()) {
            return;
        }
        adapter.showPage(position);
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }
}
