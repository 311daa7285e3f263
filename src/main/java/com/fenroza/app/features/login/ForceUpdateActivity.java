/*
 * Shows a screen that blocks the app until the user updates it. On creation it wires the button
 * and asks the API for the screen text under the key "p_force_update_app_text". When the status
 * check passes it fills the title, message and button label from that reply. Back presses are
 * swallowed, so the only way forward is the button, which logs analytics events and opens the
 * store listing.
 */
package com.fenroza.app.features.login;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ForceUpdateActivity extends Activity implements View.OnClickListener {

    Button updateButton;
    TextView titleView, messageView;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_force_update);
        updateButton = (Button) findViewById(R.id.update_now_btn);
        titleView = (TextView) findViewById(R.id.update_title);
        messageView = (TextView) findViewById(R.id.update_msg);
        updateButton.setOnClickListener(this);

        // The text request is asynchronous, so the layout's own default strings stay visible until
        // it returns, and they stay for good if it fails.
        ApiClient.getMainService().getAppText("p_force_update_app_text", new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                // A failed status check leaves the views untouched; past this point the reply must
                // be an object with "title", "message" and "action" strings, or the get calls
                // fail.
                if (!ApiClient.checkStatusPass(apiResponse, response)) return;
                JsonObject object = apiResponse.getAsJsonObject();
                titleView.setText(object.get("title").getAsString());
                messageView.setText(object.get("message").getAsString());
                updateButton.setText(object.get("action").getAsString());
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

    }

    /**
     * The empty body replaces the default finish-on-back behaviour, so the screen cannot be
     * dismissed with the back key.
     */
    @Override
    public void onBackPressed() {

    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.update_now_btn) {
            // The event is tracked twice, once by name alone and once with an empty second
            // argument.
            FenrozaApp.trackEvent("FORCE_UPDATE_EVENT");
            FenrozaApp.trackEvent("FORCE_UPDATE_EVENT", "");
            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=com.rove.travel.app"));
            startActivity(i);
        }
    }
}
