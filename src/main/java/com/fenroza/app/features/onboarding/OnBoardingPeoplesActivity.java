/*
 * Shows how many people match, as counted by the server, and on Next moves on to the questions
 * screen. The count request and the Next button are independent, so the user can go on before the
 * count arrives.
 */
package com.fenroza.app.features.onboarding;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.LocationHeaderActivity;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Onboarding step after the topics: shows how many people match the topics followed, then goes on
 * to the questions.
 */
public class OnBoardingPeoplesActivity extends LocationHeaderActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_onboarding_peoples);
        final TextView peopleCountTextView = (TextView) findViewById(R.id.people_count_textview);
        // The count is set only when the status check passes; on failure, or a failed check, the
        // text view keeps whatever the layout gave it.
        ApiClient.getMainService().fetchMatchingCount(new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    peopleCountTextView.setText(apiResponse.getAsJsonObject().get("total_matching").getAsString());
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
        findViewById(R.id.next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(OnBoardingPeoplesActivity.this, OnBoardingQuestionsActivity.class));
                // finish takes this screen off the back stack, so Back from the questions screen
                // does not return here.
                finish();
            }
        });
    }
}
