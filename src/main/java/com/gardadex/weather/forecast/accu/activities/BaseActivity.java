package com.gardadex.weather.forecast.accu.activities;

import android.content.Context;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;

import com.accurate.weather.forecast.apps.R;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.gardadex.weather.forecast.accu.network.RequestType;

/**
 * The base of the app's activities. It gives the screens their context getters, routes the back
 * key through {@link #handleBackPress()}, and receives the answers of the requests the screens
 * start: Volley errors, and the IP-location lookup of network.LocationIpRequester.
 */
public abstract class BaseActivity extends AppCompatActivity implements Response.ErrorListener {

    private static final String TAG = "BaseActivity";

    /**
     * The activity itself, as a context for dialogs, permissions and preferences.
     *
     * @return this activity
     */
    public Context getContext() {
        // This is an activity context, tied to this screen, so it should not be kept longer than
        // the screen lives. Use getAppContext for longer work.
        return this;
    }

    /**
     * The application context, for work that outlives the screen.
     *
     * @return the application context
     */
    public Context getAppContext() {
        return getApplicationContext();
    }

    /**
     * The back key (and the toolbar's up arrow where a screen routes it here) goes to
     * {@link #handleBackPress()}, so a screen can take over its back handling in one place.
     */
    @Override
    public void onBackPressed() {
        // A screen that overrides handleBackPress replaces this whole path. It calls
        // super.handleBackPress if it also wants the system behaviour.
        handleBackPress();
    }

    /**
     * The default back handling: the system's (pops the fragment back stack, else finishes).
     * MainActivity overrides it with its own navigation.
     */
    public synchronized void handleBackPress() {
        // This calls the framework's onBackPressed. Calling this.onBackPressed here would come
        // back to handleBackPress and loop.
        super.onBackPressed();
    }

    /**
     * Finishes the screen, sliding it out from left to right.
     */
    protected synchronized void exitWithTransition() {
        finish();
        // This must follow finish, so the animation applies to this close and not to a later
        // transition.
        overridePendingTransition(R.anim.left_to_right_anim, R.anim.right_to_left_anim);
    }

    /**
     * A Volley request failed. Screens that show progress override this (calling super) to close
     * it.
     */
    @Override
    public void onErrorResponse(VolleyError error) {
        // The error is only logged; the user sees nothing unless a screen overrides this.
        Log.e(TAG, "onErrorResponse: " + error);
    }

    /**
     * The IP-location lookup answered; response is the body, url the address requested.
     * Overridden (with super) by MainActivity.
     */
    public void onIpLocationSuccess(RequestType requestType, String response, String url) {
        Log.d(TAG, "onIpLocationSuccess: " + requestType);
    }

    /**
     * The IP-location lookup failed with the HTTP status (or -1) and its message. Overridden (with
     * super) by MainActivity.
     */
    public void onIpLocationFailed(RequestType requestType, int code, String error) {
        Log.d(TAG, "onIpLocationFailed: " + requestType + " " + code + " " + error);
    }

    /**
     * The IP-location lookup answered (told together with onIpLocationSuccess). Overridden (with
     * super) by SettingActivity.
     */
    public void onLocationResult(RequestType requestType, String response, String extra) {
        Log.d(TAG, "onLocationResult: " + requestType);
    }
}
