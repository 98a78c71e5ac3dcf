package com.gardadex.weather.forecast.accu.adapters;

import android.util.SparseArray;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.gardadex.weather.forecast.accu.fragments.HomeWeatherFragment;
import com.gardadex.weather.forecast.accu.models.location.Address;

import java.util.ArrayList;

/**
 * The home pager's pages, one HomeWeatherFragment per place. The list is MainActivity's: the
 * places, then the advertisement entry last. Position 0 shows the advertisement entry (the last
 * of the list) and position p >= 1 the place p - 1, so with [current, Paris, ad] the pages are
 * ad, current, Paris.
 *
 * A page shows its place (the title, its weather from the cache or the server, the background)
 * when it becomes the shown page: when selected (showPage, from PageChangeListener), or when it
 * is the pager's first page. It is always given the place the list holds at its position then, so
 * a page kept across a change of the list shows the changed place. The pages beside it only get
 * their views, so their loading never changes the title or background of the page in view.
 */
public class WeatherPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * MainActivity's own list, read live rather than copied. getCount follows a change only once
     * refreshAll calls notifyDataSetChanged.
     */
    private final ArrayList<Address> addresses;

    /**
     * The live pages by position.
     */
    private final SparseArray<Fragment> pages = new SparseArray<>();

    /**
     * The page last told to show its place.
     */
    private Fragment shownPage;

    /**
     * The pager's current (primary) page and its position.
     */
    private Fragment primaryPage;
    private int primaryPosition;

    /**
     * @param fragmentManager the activity's fragment manager
     * @param addresses       the places, the advertisement entry last; the list is read live, so
     *                        after changing it call refreshAll
     */
    @SuppressWarnings("deprecation")
    public WeatherPagerAdapter(FragmentManager fragmentManager, ArrayList<Address> addresses) {
        // The user-visible-hint behaviour: the shown page is told setUserVisibleHint(true), which
        // HomeWeatherFragment and BaseFragment act on.
        super(fragmentManager);
        this.addresses = addresses;
    }

    @Override
    public int getCount() {
        // The count includes the advertisement entry, so [current, Paris, ad] gives three pages.
        return addresses.size();
    }

    @Override
    public Fragment getItem(int position) {
        Address address = getAddress(position);
        // The fragment gets the pager position, not the list index. Position 2 of [current, Paris,
        // ad] shows Paris, index 1.
        return HomeWeatherFragment.newInstance(address, address.isCurrentAddress, position);
    }

    /**
     * After refreshAll, a page whose position is still in the list is kept (it shows the list's
     * place when shown again); only the pages past the end of a shorter list go. Keeping them
     * lets a page's request that is still running answer to a live page.
     */
    @Override
    public int getItemPosition(Object object) {
        // SparseArray.indexOfValue compares by identity. A page no longer in pages reads as gone.
        int index = pages.indexOfValue((Fragment) object);
        if (index >= 0 && pages.keyAt(index) < getCount()) {
            return POSITION_UNCHANGED;
        }
        return POSITION_NONE;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment page = (Fragment) super.instantiateItem(container, position);
        // This records every page the pager holds, including one the super call restored from
        // saved state rather than created.
        pages.put(position, page);
        return page;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        // Remove the entry only while it still holds this object, so a newer page put at the same
        // position stays.
        if (pages.get(position) == object) {
            pages.remove(position);
        }
        // Clearing this lets the next page at this position be shown by setPrimaryItem instead of
        // matching a destroyed page.
        if (shownPage == object) {
            shownPage = null;
        }
        if (primaryPage == object) {
            primaryPage = null;
        }
        super.destroyItem(container, position, object);
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // The super call runs first, so the page has its user-visible hint before it is shown.
        super.setPrimaryItem(container, position, object);
        if (!(object instanceof Fragment)) {
            return;
        }
        // Kept for refreshAll, which re-shows this page after the list changes.
        primaryPage = (Fragment) object;
        primaryPosition = position;
        // A page that became the primary one without a selection (the pager's first page) shows
        // its place here.
        if (object != shownPage) {
            show((Fragment) object, position);
        }
    }

    /**
     * Index in the address list of the place a pager position shows: position 0 is the
     * advertisement entry (the last), position p >= 1 is p - 1.
     *
     * @param pagerPosition a pager position
     * @return the index in the address list
     */
    public int getAddressPosition(int pagerPosition) {
        // Position 0, and any position below it, maps to the last entry. On an empty list this
        // gives -1, which getAddress turns into null.
        if (pagerPosition <= 0) {
            return addresses.size() - 1;
        }
        // For example, pager position 2 gives list index 1.
        return pagerPosition - 1;
    }

    /**
     * The live page at a pager position.
     *
     * @param position a pager position
     * @return the page, or null when it is not created
     */
    public Fragment getFragment(int position) {
        return pages.get(position);
    }

    /**
     * Makes the page at a position show its place: the title, its weather and the background.
     * Called when the page is selected; a page not created yet shows its place once it becomes
     * the pager's primary page.
     *
     * @param position a pager position
     */
    public void showPage(int position) {
        Fragment page = pages.get(position);
        // An already shown page is skipped, so setPrimaryItem after a selection does not load it
        // twice.
        if (page != null && page != shownPage) {
            show(page, position);
        }
    }

    /**
     * The address list changed: the page count follows it, and the page in view shows the place
     * the list now holds at its position (the title, its weather, the background).
     */
    public void refreshAll() {
        // Notify first: pages past the end of a shorter list are destroyed here, which clears
        // primaryPage when it was one of them.
        notifyDataSetChanged();
        if (primaryPage != null) {
            show(primaryPage, primaryPosition);
        }
    }

    /**
     * Shows the place of the page at a position again: the title, the weather (from the cache,
     * else from the server) and the background.
     *
     * @param position a pager position
     */
    public void reloadPage(int position) {
        Fragment page = pages.get(position);
        if (page != null) {
            // Unlike showPage, this does not check shownPage, so the page in view is shown again.
            show(page, position);
        }
    }

    /**
     * Loads the ads of the page at a position (both slots on the advertisement page, the bottom
     * slot on a place's page).
     *
     * @param position a pager position
     */
    public void updateAdsAt(int position) {
        Fragment page = pages.get(position);
        // The slots live in the page's view, so a page without one is left alone.
        if (page instanceof HomeWeatherFragment && page.getView() != null) {
            ((HomeWeatherFragment) page).showAds();
        }
    }

    /**
     * Refreshes the weather of the page at a position, as a pull-down does: it is requested from
     * the server again. The advertisement page and a place without coordinates have no weather to
     * refresh.
     *
     * @param position a pager position
     */
    public void updateWeatherAt(int position) {
        Fragment page = pages.get(position);
        Address address = getAddress(position);
        if (page instanceof HomeWeatherFragment && page.getView() != null && address != null
                && !address.isAdView() && address.getGeometry() != null
                && address.getGeometry().getLocation() != null) {
            ((HomeWeatherFragment) page).onRefresh();
        }
    }

    /**
     * The place a pager position shows, or null when the list has no such entry.
     */
    private Address getAddress(int position) {
        int index = getAddressPosition(position);
        // An empty list, or a position past its end, gives null.
        if (index < 0 || index >= addresses.size()) {
            return null;
        }
        return addresses.get(index);
    }

    /**
     * Tells the page to show its place, now when its view exists, else once it is created.
     */
    private void show(Fragment page, int position) {
        // This is set even when nothing can be applied, so showPage does not retry the same page.
        shownPage = page;
        final Address address = getAddress(position);
        if (!(page instanceof HomeWeatherFragment) || address == null) {
            return;
        }
        final HomeWeatherFragment fragment = (HomeWeatherFragment) page;
        // The address is taken now. A page without a view applies it once created, and a later
        // show replaces the waiting one.
        fragment.runWhenViewCreated(new Runnable() {
            @Override
            public void run() {
                fragment.applyAddress(address, address.isCurrentAddress);
            }
        });
    }
}
