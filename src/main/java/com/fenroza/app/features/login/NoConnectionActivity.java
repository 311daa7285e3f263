/*
 * Shown when the network is missing; a tap on the error view checks the connection again. If the
 * network is back it returns RESULT_OK to the caller and closes, otherwise it shows a toast. Back
 * closes every activity in the task.
 */
package com.fenroza.app.features.login;

import android.os.Bundle;
import android.view.View;

import com.fenroza.app.ApiClient;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

public class NoConnectionActivity extends LocationHeaderActivity  {

    @Override
    public void onBackPressed() {
        // finishAffinity closes this activity and those below it in the task, so backing out
        // leaves the app rather than returning to a screen that needs the network.
        finishAffinity();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_no_connection);

        findViewById(R.id.network_error_view).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (ApiClient.isNetworkAvailable(getApplicationContext())) {
                    // RESULT_OK tells the starting activity that the connection check passed.
                    setResult(RESULT_OK);
                    finish();
                } else {
                    FenrozaApp.showToast(NoConnectionActivity.this.getApplicationContext(), "No Network connection.");
                }
            }
        });
        FenrozaApp.trackEvent("NO CONNECTION ACTIVITY","SHOWN");
    }
}
