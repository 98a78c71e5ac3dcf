package com.gardadex.weather.forecast.accu.fragments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.MainActivity;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;
import com.gardadex.weather.forecast.accu.database.PreferenceHelper;
import com.gardadex.weather.forecast.accu.service.ServiceLockScreen;
import com.gardadex.weather.forecast.accu.utils.ConnectionChecker;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.weather.AdHolder;
import com.gardadex.weather.forecast.accu.weather.LockScreenListener;

/**
 * The home screen's navigation drawer. Items: My locations (position 0) and Home (position 1),
 * handed to the activity's NavigationDrawerCallbacks; Settings, which opens SettingActivity in
 * unit-reset mode; and two switches, the lock screen and the auto-change background, which show
 * and change the same preferences as the home screen's lock and background buttons.
 *
 * The switches follow changes made elsewhere: onLockStateChanged (the drawer is MainActivity's
 * lock listener), updateAutoChangeBg, and onResume, which re-reads both preferences.
 */
public class NavigationDrawerFragment extends Fragment implements LockScreenListener {

    /**
     * Told which drawer item was picked.
     */
    public interface NavigationDrawerCallbacks {
        void onNavigationDrawerItemSelected(int position);
    }

    /**
     * These keys are the same preferences the home lock and background buttons use.
     */
    private static final String KEY_LOCK_SCREEN = "KEY_LOCK_SCREEN";
    private static final String KEY_AUTO_CHANGE_BG = "key_auto_change_bg";
    /**
     * The key handed to the lock listener with every change made from here.
     */
    private static final String LOCK_KEY = "LOCK_HOME";

    /**
     * The activity's drawer layout, kept by setUp.
     */
    public static DrawerLayout mDrawerLayout;
    /**
     * The drawer's own view inside the drawer layout, kept by setUp.
     */
    public static View mFragmentContainerView;

    private NavigationDrawerCallbacks callbacks;
    private LockScreenListener lockScreenListener;
    private final PreferenceHelper preferences = new PreferenceHelper();

    private CompoundButton lockSwitch;
    private CompoundButton autoChangeBgSwitch;
    /**
     * Set while the switches are set from the preferences, so that their listeners ignore it.
     */
    private boolean refreshingSwitches = false;

    public NavigationDrawerFragment() {
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // An activity without the callbacks gets no picks; My locations and Home then only close
        // the drawer.
        if (context instanceof NavigationDrawerCallbacks) {
            callbacks = (NavigationDrawerCallbacks) context;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so a tap after detach reaches no activity.
        callbacks = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);
        rootView.findViewById(R.id.nav_my_locations).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(0);
            }
        });
        rootView.findViewById(R.id.nav_home).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selectItem(1);
            }
        });
        rootView.findViewById(R.id.nav_settings).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSettings();
            }
        });

        lockSwitch = (CompoundButton) rootView.findViewById(R.id.switch_nav_lock_screen);
        autoChangeBgSwitch = (CompoundButton) rootView.findViewById(R.id.switch_nav_auto_change_bg);
        // The switches are set before their listeners are attached, so the first setting cannot
        // start the lock or background flow.
        refreshSwitches();
        lockSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Changes made by setChecked inside refreshingSwitches are not user choices and
                // are ignored.
                if (!refreshingSwitches) {
                    onLockSwitchChanged(isChecked);
                }
            }
        });
        autoChangeBgSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (!refreshingSwitches) {
                    onAutoChangeBgChanged(isChecked);
                }
            }
        });
        // A tap on a switch's row flips the switch.
        rootView.findViewById(R.id.nav_lock_screen).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle runs the switch's listener just as a tap on the switch does.
                lockSwitch.toggle();
            }
        });
        rootView.findViewById(R.id.nav_auto_change_bg).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                autoChangeBgSwitch.toggle();
            }
        });
        return rootView;
    }

    /**
     * Keeps the drawer layout and the drawer's view, and makes the toolbar's navigation button
     * open and close the drawer. The activity may put its own navigation handler in place
     * afterwards (MainActivity does, to go back from the detail screens first).
     *
     * @param fragmentId   the id of this fragment's view in the activity
     * @param drawerLayout the activity's drawer layout
     * @param toolbar      the activity's toolbar, may be null
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout, Toolbar toolbar) {
        FragmentActivity activity = getActivity();
        // Before the fragment is attached, its own view is used as the drawer view.
        mFragmentContainerView = activity != null ? activity.findViewById(fragmentId) : getView();
        // Static fields: the last setUp wins for every instance.
        mDrawerLayout = drawerLayout;
        if (toolbar != null) {
            toolbar.setNavigationOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleDrawer();
                }
            });
        }
        // The preferences may have changed while the drawer was closed, so the switches are
        // re-read each time it opens.
        drawerLayout.addDrawerListener(new DrawerLayout.SimpleDrawerListener() {
            @Override
            public void onDrawerOpened(View drawerView) {
                refreshSwitches();
            }
        });
    }

    /**
     * Sets who is told when the lock switch turns the lock screen on or off (MainActivity, which
     * updates its lock button).
     *
     * @param lockScreenListener the listener
     */
    public void setLockScreenListener(LockScreenListener lockScreenListener) {
        this.lockScreenListener = lockScreenListener;
    }

    /**
     * Re-reads both switches from the preferences. MainActivity also calls it when the lock
     * screen was unlocked elsewhere.
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshSwitches();
    }

    /**
     * Sets the auto-change background switch from its preference (default on).
     */
    public void updateAutoChangeBg() {
        if (autoChangeBgSwitch == null || getContext() == null) {
            return;
        }
        // setChecked calls the listener at once when the state changes; the flag has to be set
        // around it.
        refreshingSwitches = true;
        autoChangeBgSwitch.setChecked(preferences.getBooleanSPR(KEY_AUTO_CHANGE_BG, getContext(), true));
        refreshingSwitches = false;
    }

    /**
     * The home lock button changed the lock screen: the switch follows.
     */
    @Override
    public void onLockStateChanged(boolean locked, String key) {
        setLockSwitch(locked);
    }

    private void refreshSwitches() {
        // Before the view exists there are no switches to set.
        if (lockSwitch == null || getContext() == null) {
            return;
        }
        setLockSwitch(preferences.getBooleanSPR(KEY_LOCK_SCREEN, getContext()));
        updateAutoChangeBg();
    }

    private void setLockSwitch(boolean checked) {
        if (lockSwitch == null) {
            return;
        }
        refreshingSwitches = true;
        lockSwitch.setChecked(checked);
        refreshingSwitches = false;
    }

    private void toggleDrawer() {
        if (mDrawerLayout == null || mFragmentContainerView == null) {
            return;
        }
        // Opening and closing go through the drawer's own view.
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START)) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        } else {
            mDrawerLayout.openDrawer(mFragmentContainerView);
        }
    }

    private void closeDrawer() {
        if (mDrawerLayout != null && mFragmentContainerView != null) {
            mDrawerLayout.closeDrawer(mFragmentContainerView);
        }
    }

    private void selectItem(int position) {
        // The drawer is closed before the activity acts on the pick.
        closeDrawer();
        if (callbacks != null) {
            callbacks.onNavigationDrawerItemSelected(position);
        }
    }

    /**
     * Opens the settings in unit-reset mode (only the units, with a back arrow).
     */
    private void openSettings() {
        closeDrawer();
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        Intent intent = new Intent(activity, SettingActivity.class);
        // Opens the settings in unit-reset mode.
        intent.putExtra("key_resetting_unit", true);
        startActivity(intent);
        // Must follow startActivity at once to apply to that transition.
        activity.overridePendingTransition(R.anim.enter_anim, R.anim.exit_anim);
    }

    /**
     * Does what the home lock button does. On: with the draw-over-apps permission the lock
     * screen starts at once; without it the switch goes back off and the permission screen opens
     * (MainActivity finishes turning it on when the permission comes back, request code 1102).
     * Off: asks first, as the home button does; "keep" puts the switch back on.
     */
    private void onLockSwitchChanged(boolean isChecked) {
        final FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        AdHolder.lockScreenFlag = false;
        if (isChecked) {
            if (WeatherUtils.canDrawOverlays(activity)) {
                turnLockScreenOn(activity);
            } else {
                // The guarded setter keeps this from running the off branch, which would open the
                // turn-off question.
                setLockSwitch(false);
                WeatherUtils.requestDrawOverlays(activity);
            }
        } else {
            // The switch already shows off here, but the preference stays on until "turn off" is
            // chosen. The dialog cannot be cancelled, so one of the buttons always puts the two
            // back in line.
            new AlertDialog.Builder(activity)
                    .setMessage(R.string.txt_off_lock_screen)
                    .setPositiveButton(getString(R.string.txt_turn_off), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            turnLockScreenOff(activity);
                        }
                    })
                    .setNegativeButton(getString(R.string.txt_keep), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The guarded setter keeps this from starting the turn-on flow again.
                            setLockSwitch(true);
                        }
                    })
                    .setCancelable(false)
                    .show();
        }
    }

    private void turnLockScreenOn(Context context) {
        preferences.saveBooleanSPR(KEY_LOCK_SCREEN, true, context);
        if (lockScreenListener != null) {
            lockScreenListener.onLockStateChanged(true, LOCK_KEY);
        }
        Toast.makeText(context, R.string.msg_lock_screen_on, Toast.LENGTH_LONG).show();
        context.startService(new Intent(context, ServiceLockScreen.class));
        // Enabled only when it is off, so turning on twice does not enable it again.
        if (!ConnectionChecker.getInstance().isEnabled(context)) {
            ConnectionChecker.getInstance().enable(context);
        }
    }

    private void turnLockScreenOff(Context context) {
        preferences.saveBooleanSPR(KEY_LOCK_SCREEN, false, context);
        if (lockScreenListener != null) {
            lockScreenListener.onLockStateChanged(false, LOCK_KEY);
        }
        context.stopService(new Intent(context, ServiceLockScreen.class));
    }

    /**
     * Stores the auto-change background choice; MainActivity then redraws its background and
     * its background button.
     */
    private void onAutoChangeBgChanged(boolean isChecked) {
        FragmentActivity activity = getActivity();
        if (activity == null) {
            return;
        }
        // updateBackground takes no value, so the choice is saved before it is called.
        preferences.saveBooleanSPR(KEY_AUTO_CHANGE_BG, isChecked, activity);
        if (activity instanceof MainActivity) {
            ((MainActivity) activity).updateBackground();
        }
    }
}
