/*
 * Reverse-geocodes a Location passed in the intent into a postal address on the IntentService
 * worker thread, and reports back through the caller's ResultReceiver. Each outcome is one send of
 * code 0 with the joined address lines and the locality, or code 1 with an error message under
 * both keys.
 */
package com.fenroza.app.features.events.create;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.text.TextUtils;

import com.rove.travel.app.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class AddressService extends IntentService {

    /**
     * Set from each intent before any result is delivered; deliverResult sends through it.
     */
    ResultReceiver resultReceiver;
    public AddressService() {
        super("AddressService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        String errorMessage = "";

        resultReceiver = intent.getParcelableExtra("com.fenroza.app.RECEIVER");
        // Without a receiver there is nowhere to report, so the intent is dropped with no result.
        if (resultReceiver == null) {
            return;
        }

        Location location = intent.getParcelableExtra("com.fenroza.app.LOCATION_DATA_EXTRA");
        if (location == null) {
            errorMessage = getString(R.string.no_location_data_provided);
            // No location means failure: the same message is put under both the address and the
            // city key.
            deliverResult(1, errorMessage, errorMessage);
            return;
        }

        Geocoder geocoder = new Geocoder(this, Locale.getDefault());
        List<Address> addresses = null;

        try {
            // Asks for at most one address; IOException covers an unavailable geocoding service,
            // and IllegalArgumentException covers out-of-range latitude or longitude.
            addresses = geocoder.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
        } catch (IOException ioException) {
            errorMessage = getString(R.string.service_not_available);
        } catch (IllegalArgumentException illegalArgumentException) {
            errorMessage = getString(R.string.invalid_lat_long_used);
        }

        // Result code 0 means success, 1 means failure
        if (addresses == null || addresses.size() == 0) {
            // A message from a caught exception is kept; only a call that returned nothing falls
            // back to the no-address text.
            if (errorMessage.isEmpty()) {
                errorMessage = getString(R.string.no_address_found);
            }
            deliverResult(1, errorMessage, errorMessage);
        } else {
            Address address = addresses.get(0);
            ArrayList<String> addressFragments = new ArrayList<String>();

            // Indices run from 0 through the maximum index inclusive; an address with no lines
            // reports -1, so the loop adds nothing and the joined text is empty.
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                addressFragments.add(address.getAddressLine(i));
            }
            // The lines are joined with the platform line separator, and getLocality becomes the
            // city value, which can be null.
            deliverResult(0, TextUtils.join(System.getProperty("line.separator"), addressFragments), address.getLocality());
        }
    }

    /**
     * Packs message and area into one Bundle under fixed keys and sends it with resultCode to the
     * receiver stored by onHandleIntent.
     */
    private void deliverResult(int resultCode, String message, String area) {
        Bundle bundle = new Bundle();
        bundle.putString("com.fenroza.app.RESULT_DATA_KEY_ADDRESS", message);
        bundle.putString("com.fenroza.app.RESULT_DATA_KEY_CITY_NAME", area);
        resultReceiver.send(resultCode, bundle);
    }
}
