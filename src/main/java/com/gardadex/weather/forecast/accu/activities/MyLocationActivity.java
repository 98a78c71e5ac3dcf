/*
 * Keeps the saved places in memory, writes every add or delete straight through
 * Preference.saveAddressList, and redraws both lists with showLists after each change. A search
 * goes from search() through ApiRequest to onSuccess or onError, which refill searchResults from
 * the Gson-parsed answer by way of toAddress. Both RecyclerViews use PlaceAdapter, which holds the
 * activity's own list objects, so a change shows once the adapters are notified. Every way out,
 * whether the back key, the back button or a picked row, goes through finishWithResult, which
 * reports listChanged and the picked name.
 */
package com.gardadex.weather.forecast.accu.activities;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.accurate.weather.forecast.apps.R;
import com.gardadex.weather.forecast.accu.database.Preference;
import com.gardadex.weather.forecast.accu.models.address.AddressLocation;
import com.gardadex.weather.forecast.accu.models.address.CurrentLocation;
import com.gardadex.weather.forecast.accu.models.location.Address;
import com.gardadex.weather.forecast.accu.models.location.Geometry;
import com.gardadex.weather.forecast.accu.models.location.Location;
import com.gardadex.weather.forecast.accu.network.ApiRequest;
import com.gardadex.weather.forecast.accu.network.RequestCallback;
import com.gardadex.weather.forecast.accu.network.RequestType;
import com.gardadex.weather.forecast.accu.network.UrlBuilder;
import com.gardadex.weather.forecast.accu.utils.WeatherUtils;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * My locations: the saved places (Preference.getAddressList), a search for new ones by name
 * (forward geocoding on the server), and per place a tap to pick it or a button to delete it. A
 * search result is added to the saved places with a tap.
 *
 * Result for MainActivity (request code 110): RESULT_OK with KEY_ADDRESS_LIST_BE_CHANGED when the
 * saved places changed, and KEY_FORMATTED_ADDRESS with the name of a picked place.
 */
public class MyLocationActivity extends BaseActivity implements RequestCallback {

    /**
     * Request tag handed to ApiRequest with each search.
     */
    private static final String TAG_SEARCH = "SEARCH_ADDRESS";

    /**
     * Replaced in onCreate by the stored list before placesAdapter is built; the adapter keeps
     * this same object, so it must not be reassigned later or the adapter and the saved list would
     * drift apart.
     */
    private ArrayList<Address> places = new ArrayList<>();
    /**
     * Final so that resultsAdapter always shows this object; it is cleared and refilled in place,
     * never replaced.
     */
    private final ArrayList<Address> searchResults = new ArrayList<>();
    /**
     * Set by any saved add or delete and never reset, so adding a place and then deleting it still
     * reports a change.
     */
    private boolean listChanged = false;

    private EditText searchEdit;
    private View searchProgress;
    private View resultsLabel;
    private RecyclerView resultsList;
    private TextView emptyText;
    private PlaceAdapter placesAdapter;
    private PlaceAdapter resultsAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_location);

        // A null answer keeps the empty list from the field, so the adapters never get null.
        ArrayList<Address> saved = Preference.getAddressList(getContext());
        if (saved != null) {
            places = saved;
        }

        searchEdit = (EditText) findViewById(R.id.et_search_location);
        searchProgress = findViewById(R.id.progress_search_location);
        resultsLabel = findViewById(R.id.tv_search_results_label);
        resultsList = (RecyclerView) findViewById(R.id.rv_search_results);
        emptyText = (TextView) findViewById(R.id.tv_no_saved_locations);
        RecyclerView placesList = (RecyclerView) findViewById(R.id.rv_my_locations);

        placesAdapter = new PlaceAdapter(places, false);
        placesList.setLayoutManager(new LinearLayoutManager(this));
        placesList.setAdapter(placesAdapter);
        resultsAdapter = new PlaceAdapter(searchResults, true);
        resultsList.setLayoutManager(new LinearLayoutManager(this));
        resultsList.setAdapter(resultsAdapter);

        findViewById(R.id.btn_back_my_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult(null);
            }
        });
        findViewById(R.id.btn_search_location).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
        searchEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    search();
                    return true;
                }
                return false;
            }
        });
        // Sets the first visibilities: results hidden, and the empty text shown when nothing is
        // saved.
        showLists();
    }

    /**
     * Back closes the screen with the result so far (see finishWithResult).
     */
    @Override
    public synchronized void handleBackPress() {
        finishWithResult(null);
    }

    /**
     * Looks the typed name up on the server; an empty name is refused with a message.
     */
    private void search() {
        // Trimmed so that a name of only spaces, such as "   ", is refused like an empty one.
        String name = searchEdit.getText().toString().trim();
        if (name.isEmpty()) {
            Toast.makeText(getContext(), R.string.my_location_empty_search, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!WeatherUtils.isNetworkAvailable(getContext())) {
            Toast.makeText(getContext(), R.string.network_not_found, Toast.LENGTH_SHORT).show();
            return;
        }
        hideKeyboard();
        // Stays visible until onSuccess or onError for ADDRESS_DETAILS hides it.
        searchProgress.setVisibility(View.VISIBLE);
        new ApiRequest().sendRequest(UrlBuilder.getSearchUrl(name), TAG_SEARCH, false, this,
                RequestType.ADDRESS_DETAILS);
    }

    @Override
    public void onSuccess(RequestType type, String response, String url) {
        // Answers of other request types, or answers arriving while finishing, are ignored and
        // leave the progress view as it is.
        if (type != RequestType.ADDRESS_DETAILS || isFinishing()) {
            return;
        }
        searchProgress.setVisibility(View.GONE);
        // Old results are dropped before parsing, so a failed parse shows no stale rows.
        searchResults.clear();
        // Any exception in parsing or in the loop is caught here; results added before it stay in
        // the list.
        try {
            CurrentLocation answer = new Gson().fromJson(response, CurrentLocation.class);
            if (answer != null) {
                for (AddressLocation result : answer.getResults()) {
                    Address address = toAddress(result);
                    if (address != null) {
                        searchResults.add(address);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Covers a parse failure as well as an answer whose results all lack a name or a position.
        if (searchResults.isEmpty()) {
            Toast.makeText(getContext(), R.string.my_location_no_result, Toast.LENGTH_SHORT).show();
        }
        showLists();
    }

    @Override
    public void onError(RequestType type, int statusCode, String message) {
        // Same filter as onSuccess.
        if (type != RequestType.ADDRESS_DETAILS || isFinishing()) {
            return;
        }
        searchProgress.setVisibility(View.GONE);
        // A failed search also clears the previous results, which hides the results section.
        searchResults.clear();
        showLists();
        // The stand-in answers an unknown name with 200 and ZERO_RESULTS (see onSuccess); a
        // server that answers it with 404 gets the same message.
        if (statusCode == 404) {
            Toast.makeText(getContext(), R.string.my_location_no_result, Toast.LENGTH_SHORT).show();
        } else {
            Toast.makeText(getContext(), getString(R.string.my_location_search_failed) + " " + message,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A geocoding result as a place; null without a name or a position.
     */
    private static Address toAddress(AddressLocation result) {
        // Each check guards the dereference after it, so a partial result is skipped rather than
        // thrown on.
        if (result == null || result.getFormatted_address() == null || result.geometry == null
                || result.geometry.getLocation() == null) {
            return null;
        }
        Location location = result.geometry.getLocation();
        Address address = new Address();
        address.setFormatted_address(result.getFormatted_address());
        // Builds a new Geometry and Location holding only latitude and longitude, so a saved place
        // carries just a name and a position.
        address.setGeometry(new Geometry(new Location(location.getLat(), location.getLng())));
        return address;
    }

    /**
     * Adds a search result to the saved places, unless a place of that name or position is
     * already there.
     */
    private void addPlace(Address address) {
        // Linear scan over the saved places. A result named like a saved place counts as a
        // duplicate even when its coordinates differ.
        for (Address place : places) {
            if (isSamePlace(place, address)) {
                Toast.makeText(getContext(), R.string.my_location_already_saved, Toast.LENGTH_SHORT).show();
                return;
            }
        }
        // Saved at once, so the change persists even if the screen is closed without a result.
        places.add(address);
        Preference.saveAddressList(getContext(), places);
        listChanged = true;
        // Clearing the results and the search box after an add also hides the results section
        // through showLists.
        searchResults.clear();
        searchEdit.setText("");
        showLists();
    }

    private void deletePlace(int position) {
        // The position comes from getBindingAdapterPosition at click time, so it indexes places as
        // currently shown.
        places.remove(position);
        Preference.saveAddressList(getContext(), places);
        listChanged = true;
        showLists();
    }

    private static boolean isSamePlace(Address a, Address b) {
        // The name is compared first; a null name on a falls through to the coordinate check.
        if (a.getFormatted_address() != null && a.getFormatted_address().equals(b.getFormatted_address())) {
            return true;
        }
        // Coordinates are compared with exact double equality, so 48.8566 and 48.85660001 count as
        // different places.
        return a.getGeometry() != null && a.getGeometry().getLocation() != null
                && b.getGeometry() != null && b.getGeometry().getLocation() != null
                && a.getGeometry().getLocation().getLat() == b.getGeometry().getLocation().getLat()
                && a.getGeometry().getLocation().getLng() == b.getGeometry().getLocation().getLng();
    }

    private void showLists() {
        placesAdapter.notifyDataSetChanged();
        resultsAdapter.notifyDataSetChanged();
        // The label and the list share one visibility: both are shown only while there are
        // results.
        int resultsVisibility = searchResults.isEmpty() ? View.GONE : View.VISIBLE;
        resultsLabel.setVisibility(resultsVisibility);
        resultsList.setVisibility(resultsVisibility);
        emptyText.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
    }

    /**
     * Closes the screen, telling MainActivity whether the places changed and which one was
     * picked (pickedName may be null).
     */
    private void finishWithResult(String pickedName) {
        // The intent is sent even with RESULT_CANCELED; it then carries no extras.
        Intent data = new Intent();
        if (listChanged) {
            data.putExtra("KEY_ADDRESS_LIST_BE_CHANGED", true);
        }
        if (pickedName != null) {
            data.putExtra("KEY_FORMATTED_ADDRESS", pickedName);
        }
        // For example, back with nothing changed gives RESULT_CANCELED, while a delete followed by
        // back gives RESULT_OK with only KEY_ADDRESS_LIST_BE_CHANGED.
        setResult(listChanged || pickedName != null ? RESULT_OK : RESULT_CANCELED, data);
        exitWithTransition();
    }

    private void hideKeyboard() {
        InputMethodManager manager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        // The system may return no manager; the keyboard is then left as it is.
        if (manager != null) {
            manager.hideSoftInputFromWindow(searchEdit.getWindowToken(), 0);
        }
    }

    /**
     * The rows of both lists: a saved place (tap picks it, the button deletes it) or a search
     * result (tap or the button adds it).
     */
    private class PlaceAdapter extends RecyclerView.Adapter<PlaceAdapter.PlaceHolder> {
        /**
         * The activity's own places or searchResults object, not a copy; calls to
         * notifyDataSetChanged make its changes show.
         */
        private final List<Address> items;
        private final boolean isSearchResult;

        PlaceAdapter(List<Address> items, boolean isSearchResult) {
            this.items = items;
            this.isSearchResult = isSearchResult;
        }

        class PlaceHolder extends RecyclerView.ViewHolder {
            final TextView nameText;
            final TextView actionText;

            PlaceHolder(View itemView) {
                super(itemView);
                nameText = (TextView) itemView.findViewById(R.id.tv_item_location_name);
                actionText = (TextView) itemView.findViewById(R.id.tv_item_location_action);
            }
        }

        @Override
        public PlaceHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_my_location, parent, false);
            return new PlaceHolder(view);
        }

        @Override
        public void onBindViewHolder(final PlaceHolder holder, int position) {
            holder.nameText.setText(items.get(position).getFormatted_address());
            holder.actionText.setText(isSearchResult ? R.string.my_location_add : R.string.my_location_delete);
            // A search result is added by either tap; a saved place is picked by the row and
            // deleted by its action.
            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Read at click time, not taken from the bound position, because rows shift
                    // after a delete; NO_POSITION means the row is no longer bound to an item, so
                    // the tap is dropped.
                    int index = holder.getBindingAdapterPosition();
                    if (index == RecyclerView.NO_POSITION) {
                        return;
                    }
                    if (isSearchResult) {
                        addPlace(items.get(index));
                    } else if (v == holder.actionText) {
                        deletePlace(index);
                    } else {
                        // Picking a place also reports listChanged if places were added or deleted
                        // earlier on this screen.
                        finishWithResult(items.get(index).getFormatted_address());
                    }
                }
            };
            // One listener serves both views and tells them apart by comparing v with actionText.
            holder.itemView.setOnClickListener(listener);
            holder.actionText.setOnClickListener(listener);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }
}
