/*
 * Retrofit callback for the post update. On a passing status it shows a success toast, opens
 * TabScreenActivity with "app_start_flag" set and finishes the edit screen, so back does not
 * return to it. A request failure only shows a toast and leaves the user on the edit screen.
 */
package com.fenroza.app.features.mcp;

import android.content.Intent;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.features.tabscreen.TabScreenActivity;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class UpdatePostCallback implements Callback<JsonElement> {
    final EditMCPActivity activity;

    UpdatePostCallback(EditMCPActivity editMCPActivity) {
        activity = editMCPActivity;
    }

    @Override
    public void success(JsonElement ogResponse, Response response) {
        // A response that fails the status check produces no message and no navigation.
        if (ApiClient.checkStatusPass(ogResponse, response)) {
            Toast.makeText(activity, "Successfully updated post", Toast.LENGTH_SHORT).show();
            Intent intent = new Intent(activity, TabScreenActivity.class);
            intent.putExtra("app_start_flag", true);
            activity.startActivity(intent);
            activity.finish();
        }
    }

    @Override
    public void failure(RetrofitError error) {
        Toast.makeText(activity, "Failed to update post", Toast.LENGTH_SHORT).show();

    }
}
