package com.gardadex.weather.forecast.accu.fragments;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.weather.AdHolder;
import com.gardadex.weather.forecast.accu.weather.WeatherUpdateListener;

/**
 * The base of the home pages. It keeps the hosting MainActivity, reads the unit settings, and
 * receives the answers of the page's requests. While its page is the one shown, it is
 * AdHolder.timeListener, so the minute tick redraws the page's time; when the page is hidden or
 * its view goes, the listener goes back to a no-op (AdHolder.timeListener is never null).
 */
public abstract class BaseFragment extends Fragment
        implements RequestCallback, Response.ErrorListener, WeatherUpdateListener {

    private static final String TAG = "BaseFragment";

    /**
     * Put back as AdHolder.timeListener when the shown page goes.
     */
    private static final AdHolder.TimeListener NO_TIME_LISTENER = new AdHolder.TimeListener() {
        // One shared no-op, so AdHolder.timeListener can be called without a null check.
        @Override
        public void onTimeTick() {
        }
    };

    /**
     * The hosting activity, set in onAttach. It is kept after detach, so a request answering late
     * still finds it.
     */
    protected MainActivity mainActivity;

    /**
     * Redraws this page's time on a minute tick, once its view exists.
     */
    private final AdHolder.TimeListener timeListener = new AdHolder.TimeListener() {
        @Override
        public void onTimeTick() {
            // The tick can come before the view exists or while it is gone, so it is skipped then.
            if (getView() != null) {
                updateTimeText();
            }
        }
    };

    /**
     * Work waiting for the page's view, run by onViewCreated.
     */
    private Runnable viewCreatedTask;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Hosted by another activity, mainActivity stays null.
        if (getActivity() instanceof MainActivity) {
            mainActivity = (MainActivity) getActivity();
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (viewCreatedTask != null) {
            // The task is cleared before it runs, so it runs once, even when a new view is created
            // later.
            Runnable task = viewCreatedTask;
            viewCreatedTask = null;
            task.run();
        }
    }

    /**
     * Runs the task now when the page's view exists, else once it is created. A later task
     * replaces one still waiting. Used by the pager adapter to show a page's place as soon as the
     * page can draw it.
     *
     * @param task the work that needs the view
     */
    public void runWhenViewCreated(Runnable task) {
        if (getView() != null) {
            // A task still waiting is dropped, so it cannot run later over this newer one.
            viewCreatedTask = null;
            task.run();
        } else {
            viewCreatedTask = task;
        }
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);
        if (isVisibleToUser) {
            // AdHolder.timeListener is shared by all pages. The page told it is visible takes it.
            AdHolder.timeListener = timeListener;
        } else {
            releaseTimeListener();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Resuming takes the shared listener back for the visible page, as setUserVisibleHint is
        // not called again then.
        if (getUserVisibleHint()) {
            AdHolder.timeListener = timeListener;
        }
    }

    @Override
    public void onDestroyView() {
        // The listener goes before the view, so no tick redraws a page that is being torn down.
        releaseTimeListener();
        super.onDestroyView();
    }

    /**
     * Puts the no-op back, if this page is the current time listener.
     */
    private void releaseTimeListener() {
        // Only this page's own listener is replaced. A page hidden after another became visible
        // must not remove the other's listener.
        if (AdHolder.timeListener == timeListener) {
            AdHolder.timeListener = NO_TIME_LISTENER;
        }
    }

    /**
     * A context for reading settings: the fragment's own, else the activity kept from onAttach.
     */
    private Context settingsContext() {
        Context context = getContext();
        // getContext is null once detached; the activity kept from onAttach is used then.
        return context != null ? context : mainActivity;
    }

    /**
     * Whether temperatures are shown in Fahrenheit, as the settings screen stored it.
     */
    public boolean isFahrenheit() {
        // The setting is stored as the string "true"/"false". An unset key gives null, which
        // parseBoolean reads as false, so the default is Celsius.
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FAHRENHEIT_TEMPERATURE", settingsContext()));
    }

    /**
     * Whether times are shown in the 12-hour format, as the settings screen stored it.
     */
    public boolean is12HourFormat() {
        return Boolean.parseBoolean(PreferenceHelper.getStringKey("KEY_FORMAT_TIME_12H", settingsContext()));
    }

    /**
     * Shows a request's error message to the user.
     *
     * @param message the text to show
     */
    public void showErrorMessage(String message) {
        Context context = settingsContext();
        // With no context or an empty message, no toast is shown.
        if (context == null || message == null || message.isEmpty()) {
            return;
        }
        Toast.makeText(context, message, Toast.LENGTH_LONG).show();
    }

    /**
     * The update hooks do nothing here; pages override those they draw.
     */
    @Override
    public void updateTimeText() {
    }

    @Override
    public void updateSunTimes() {
    }

    @Override
    public void updateTemperatures() {
    }

    @Override
    public void updateUnits() {
    }

    @Override
    public void onSuccess(RequestType type, String response, String url) {
        Log.d(TAG, "onSuccess: " + type + " " + url);
    }

    @Override
    public void onError(RequestType type, int statusCode, String message) {
        Log.d(TAG, "onError: " + type + " " + statusCode + " " + message);
    }

    @Override
    public void onErrorResponse(VolleyError error) {
        Log.e(TAG, "onErrorResponse: " + error);
    }
}
