package com.gardadex.weather.forecast.accu.service;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.gardadex.weather.forecast.accu.utils.CountryTracker;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.gardadex.weather.forecast.accu.models.GeoPlace;

import java.io.IOException;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Asynchronously handles an intent using a worker thread. Receives a ResultReceiver object and a
 * location through an intent. Tries to fetch the address for the location using a Geocoder, and
 * sends the result to the ResultReceiver.
 */
public class FetchAddressIntentService extends IntentService {
    protected ResultReceiver resultReceiver;

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    /**
     * Tries to read the last known address for the specified coordinates from cache.
     */
    private void lookupCachedAddress(Location location) {
        // Four decimal places (about 11 m) are used so a lookup from the cache matches what
        // savePlace stored for nearby fixes.
        DecimalFormat df = new DecimalFormat("#.####");
        GeoPlace gp = CountryTracker.getPlace(this, df.format(location.getLatitude()), df.format(location.getLongitude()));
        if (gp != null) {
            if (!WeatherUtils.isFullAddressEnabled(this)) {
                deliverResult(0, gp.short_address_name);
            } else {
                deliverResult(0, gp.full_address_name);
            }
        } else {
            // Result code 1 tells the receiver that neither the geocoder nor the cache produced an
            // address.
            deliverResult(1, "No address found");
        }
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        try {
            // Get the location passed to this service through an extra.
            Location location = intent.getParcelableExtra("com.gardadex.weather.forecast.accu.LOCATION_DATA_EXTRA");

            try {
                Geocoder geocoder = new Geocoder(this, Locale.getDefault());

                // The receiver must be read before any deliverResult call; if it is null,
                // deliverResult throws and the outer catch drops the result.
                resultReceiver = intent.getParcelableExtra("com.gardadex.weather.forecast.accu.RECEIVER");
                List<Address> addresses = null;

                try {
                    // A geocoder I/O failure or bad coordinates leaves addresses null, which sends
                    // the lookup to the cache.
                    addresses = geocoder.getFromLocation(
                            location.getLatitude(),
                            location.getLongitude(),
                            // Get just a single address.
                            1);
                } catch (IOException | IllegalArgumentException e) {
                }

                DecimalFormat df = new DecimalFormat("#.####");

                // Fall back to the cache when no address was found.
                if (addresses != null && addresses.size() != 0) {

                    Address address = addresses.get(0);
                    ArrayList<String> addressFragments = new ArrayList<>();
                    ArrayList<String> short_address = new ArrayList<>();
                    // Fetch the address lines using getAddressLine and join them.
                    try {
                        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                            addressFragments.add(address.getAddressLine(i));
                        }
                    } catch (Exception ex) {
                    }
                    // The short form is the last two lines of three or more; fewer lines are used
                    // as they are.
                    if (addressFragments.size() > 2) {
                        short_address.add(addressFragments.get(addressFragments.size() - 2));
                        short_address.add(addressFragments.get(addressFragments.size() - 1));
                    } else {
                        short_address.addAll(addressFragments);
                    }

                    String full_address = TextUtils.join(
                            ", ", addressFragments);
                    String short_address_str = TextUtils.join(", ", short_address);

                    // The form sent depends on the full-address setting, but both forms are cached
                    // so a later cache lookup can serve either setting.
                    if (!WeatherUtils.isFullAddressEnabled(this)) {
                        deliverResult(0, short_address_str);
                    } else {
                        deliverResult(0, full_address);
                    }

                    GeoPlace gp = new GeoPlace();
                    gp.latitude = df.format(location.getLatitude());
                    gp.longitude = df.format(location.getLongitude());
                    gp.full_address_name = full_address;
                    gp.short_address_name = short_address_str;
                    CountryTracker.savePlace(this, gp);
                } else {
                    lookupCachedAddress(location);
                }
            } catch (Exception ex) {
                // Any failure after the geocoder answers, such as a null location, also falls back
                // to the cache.
                lookupCachedAddress(location);
            }

        } catch (Exception ex) {
        }
    }

    /**
     * Sends a resultCode and message to the receiver.
     */
    private void deliverResult(int resultCode, String message) {
        Bundle bundle = new Bundle();
        bundle.putString("com.gardadex.weather.forecast.accu.RESULT_DATA_KEY", message);
        resultReceiver.send(resultCode, bundle);
    }
}
