/*
 * Checks the first screen of a fresh install. The launch intent that the package manager resolves
 * from the manifest must name SettingActivity. That activity, built and resumed with the same
 * intent, must show the default unit labels.
 */
package com.gardadex.weather.forecast.accu;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.activities.SettingActivity;

import org.junit.Test;
import org.robolectric.Robolectric;

import static org.junit.Assert.assertEquals;

/**
 * The app's start: the manifest's launcher activity shows the first-run settings with their units.
 */
public class StartTest extends AppTestBase {

    @Test
    public void launcherShowsTheSettingsScreenWithItsUnits() throws Exception {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Going through the launch intent ties the test to the manifest's launcher entry, not just
        // to the class.
        assertEquals(SettingActivity.class.getName(), launch.getComponent().getClassName());
        Activity activity = Robolectric.buildActivity(SettingActivity.class, launch).setup().get();
        // With no settings saved, these are the labels the screen starts with: Celsius, a 24-hour
        // clock, millimetres, km/h and hPa.
        assertEquals("C", ((TextView) activity.findViewById(R.id.txt_temp_setting)).getText().toString());
        assertEquals("24 hours", ((TextView) activity.findViewById(R.id.txt_time_setting)).getText().toString());
        assertEquals("mm", ((TextView) activity.findViewById(R.id.txt_precipitation_setting)).getText().toString());
        assertEquals("km/h", ((TextView) activity.findViewById(R.id.txt_wind_speed_setting)).getText().toString());
        assertEquals("hPa", ((TextView) activity.findViewById(R.id.txt_pressure_setting)).getText().toString());
    }
}
