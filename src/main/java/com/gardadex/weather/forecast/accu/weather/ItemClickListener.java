package com.gardadex.weather.forecast.accu.weather;

import android.view.View;

/**
 * Told of taps and touches on the items of the home page's hour and day lists. The view passed is
 * the item view whose id tells the list (ll_hour, ll_day) or the part (rl_day_of_week).
 */
public interface ItemClickListener {

    /**
     * An item asks for the full list of its kind (the hours or the days).
     *
     * @param v      the item view (id ll_hour or ll_day)
     * @param isMore always true for a tap
     */
    void onMoreClicked(View v, boolean isMore);

    /**
     * A day was tapped.
     *
     * @param v         the tapped part of the day item (id rl_day_of_week)
     * @param position  the day's index in the list
     * @param isClicked always true for a tap
     */
    void onDayClicked(View v, int position, boolean isClicked);

    /**
     * An item was touched, before any tap or scroll is recognised.
     *
     * @param v    the item view (id ll_hour or ll_day)
     * @param type the MotionEvent action
     */
    void onItemTouch(View v, int type);
}
