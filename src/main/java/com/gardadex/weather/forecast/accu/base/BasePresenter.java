package com.gardadex.weather.forecast.accu.base;

/**
 * Holds the one view a presenter talks to. The view is attached once the screen is built and
 * dropped again by release, after which getView returns null.
 *
 * @param <V> the screen type
 */
public class BasePresenter<V extends BaseView> {
    /**
     * The single screen. Callers check getView for null before delivering to it.
     */
    private V view;

    /**
     * Attaches the screen; a later call replaces the earlier one.
     *
     * @param view the screen
     */
    public void attachView(V view) {
        this.view = view;
    }

    /**
     * Gets the attached screen.
     *
     * @return the screen, or null when none is attached or the presenter was released
     */
    public V getView() {
        return view;
    }

    /**
     * Drops the screen, so nothing is delivered to it after it has gone.
     */
    public void release() {
        view = null;
    }
}
