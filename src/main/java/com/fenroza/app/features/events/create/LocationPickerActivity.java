package com.fenroza.app.features.events.create;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.fenroza.app.PlaceAutocompleter;
import com.fenroza.app.custom.widgets.LocationAutoCompleteTextView;
import com.rove.travel.app.R;

/**
 * Picks a place by its address: the typed text is completed through PlaceAutocompleter, and the
 * picked suggestion goes back to the caller as pickType 1 with "lat", "lng" and "address".
 */
public class LocationPickerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        final LocationAutoCompleteTextView searchView = (LocationAutoCompleteTextView) findViewById(R.id.location_picker_search);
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
    }
}
