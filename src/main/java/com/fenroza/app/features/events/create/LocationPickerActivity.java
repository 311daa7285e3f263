/*
 * Offers two ways to choose a place, and both end by setting RESULT_OK with an Intent and
 * finishing. Typing in the autocomplete view resolves the address to coordinates. The nearby list
 * is requested at once in onCreate, using coordinates read from UserPreferences. Its rows are
 * filled only when results arrive. The "pickType" extra tells the caller which set of extras to
 * read.
 */
package com.fenroza.app.features.events.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.fenroza.app.NearbyPlacesFinder;
import com.fenroza.app.PlaceAutocompleter;
import com.fenroza.app.ServerAddress;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.custom.widgets.LocationAutoCompleteTextView;
import com.fenroza.app.datamodel.GooglePlaceData;
import com.rove.travel.app.R;

import java.util.List;

/**
 * Picks a place. The places near the user's stored location are listed through
 * NearbyPlacesFinder, and a tapped one goes back to the caller as pickType 0 with its
 * GooglePlaceData as "place_data". An address can be typed instead: it is completed through
 * PlaceAutocompleter, and the picked suggestion goes back as pickType 1 with "lat", "lng" and
 * "address".
 */
public class LocationPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        // Kept final so the listener below can read the typed text.
        final LocationAutoCompleteTextView searchView = (LocationAutoCompleteTextView) findViewById(R.id.location_picker_search);
        // The listener is given only coordinates, so the returned address is whatever text the
        // search view holds when the location is found.
        new PlaceAutocompleter().setAutoCompleteView(this, searchView, new PlaceAutocompleter.OnLocationFoundListener() {
            @Override
            public void onLocationFound(double lat, double lon) {
                Intent result = new Intent();
                result.putExtra("pickType", 1);
                result.putExtra("lat", lat);
                result.putExtra("lng", lon);
                result.putExtra("address", searchView.getText().toString());
                setResult(RESULT_OK, result);
                finish();
            }
        });

        final ListView nearbyList = (ListView) findViewById(R.id.location_picker_nearby);
        // onNoResults does nothing, so the nearby list simply stays empty.
        NearbyPlacesFinder finder = new NearbyPlacesFinder(new NearbyPlacesFinder.NearbyPlacesListener() {
            @Override
            public void onNoResults() {
            }

            @Override
            public void onPlacesFound(final List<GooglePlaceData> places) {
                // Rows are added in the same order as places, which lets the clicked position
                // index straight into places below.
                ArrayAdapter<String> adapter = new ArrayAdapter<>(LocationPickerActivity.this, android.R.layout.simple_list_item_1);
                for (GooglePlaceData place : places) {
                    // Each row reads as name, a comma, then vicinity.
                    adapter.add(place.name + ", " + place.vicinity);
                }
                nearbyList.setAdapter(adapter);
                nearbyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                        Intent result = new Intent();
                        result.putExtra("pickType", 0);
                        result.putExtra("place_data", places.get(position));
                        setResult(RESULT_OK, result);
                        finish();
                    }
                });
            }
        });
        // When no location is stored, both read as 0, and the search is still sent for those
        // coordinates.
        float lat = UserPreferences.getSharedPreferences().getFloat("latitude", 0f);
        float lng = UserPreferences.getSharedPreferences().getFloat("longitude", 0f);
        String search = ServerAddress.of("https://maps.googleapis.com/maps/api/place/nearbysearch/json", "/maps/api/place/nearbysearch/json");
        // The task is built from the finder's inner class and kept in finder.task before it runs.
        finder.task = finder.new NearbySearchTask();
        // The one URL asks for places within 500 metres of lat,lng; for example, 12.5 and 77.25
        // give location=12.5,77.25.
        finder.task.execute(new String[] { search + "?location=" + lat + "," + lng + "&radius=500&type=" + finder.type + "&key=YOUR_API_KEY" });
    }
}
