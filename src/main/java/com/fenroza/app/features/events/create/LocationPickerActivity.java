package com.fenroza.app.features.events.create;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.rove.travel.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Lets the user search for a place by name and pick one. The pick is handed back to the caller
 * as pickType 1 with "lat", "lng" and "address" extras, which the create post, meetup, event and
 * ask-recommendation screens read.
 */
public class LocationPickerActivity extends AppCompatActivity {

    final List<Address> places = new ArrayList<>();
    ArrayAdapter<String> adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);
        final EditText queryView = (EditText) findViewById(R.id.location_picker_query);
        final TextView emptyView = (TextView) findViewById(R.id.location_picker_empty);
        ListView resultsView = (ListView) findViewById(R.id.location_picker_results);
        adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        resultsView.setAdapter(adapter);
        findViewById(R.id.location_picker_search).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search(queryView.getText().toString().trim());
                emptyView.setVisibility(places.isEmpty() ? View.VISIBLE : View.GONE);
            }
        });
        resultsView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Address place = places.get(position);
                Intent data = new Intent();
                data.putExtra("pickType", 1);
                data.putExtra("lat", place.getLatitude());
                data.putExtra("lng", place.getLongitude());
                data.putExtra("address", adapter.getItem(position));
                setResult(RESULT_OK, data);
                finish();
            }
        });
    }

    void search(String query) {
        places.clear();
        adapter.clear();
        if (query.isEmpty()) {
            return;
        }
        try {
            for (Address address : new Geocoder(this).getFromLocationName(query, 10)) {
                if (address.hasLatitude() && address.hasLongitude()) {
                    places.add(address);
                    adapter.add(describe(address));
                }
            }
        } catch (IOException e) {
            // No geocoder service: nothing to pick.
        }
    }

    static String describe(Address address) {
        StringBuilder line = new StringBuilder();
        for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
            line.append(i > 0 ? ", " : "").append(address.getAddressLine(i));
        }
        return line.length() > 0 ? line.toString() : address.getFeatureName();
    }
}
