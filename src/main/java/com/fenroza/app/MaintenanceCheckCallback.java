/*
 * Handles an API configuration response. When the status check passes and server_maintenance is
 * "true", it opens the maintenance screen and finishes the given activity. Request failures only
 * print the stack trace.
 */
package com.fenroza.app;

import android.content.Intent;

import com.fenroza.app.features.login.ServerMaintenanceActivity;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Opens the server maintenance screen when the configuration reports maintenance mode.
 */
public final class MaintenanceCheckCallback implements Callback<JsonElement> {

    final LocationHeaderActivity activity;

    public MaintenanceCheckCallback(LocationHeaderActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(JsonElement apiResponse, Response response) {
        // getAsString renders a JSON boolean true as "true" as well, so both a string and a
        // boolean value trigger the maintenance screen.
        if (ApiClient.checkStatusPass(apiResponse, response) && apiResponse.getAsJsonObject().getAsJsonObject("configurations").get("server_maintenance").getAsString().equals("true")) {
            activity.startActivity(new Intent(activity, ServerMaintenanceActivity.class));
            activity.finish();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        error.printStackTrace();
    }
}
