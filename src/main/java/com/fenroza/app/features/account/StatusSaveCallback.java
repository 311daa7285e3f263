package com.fenroza.app.features.account;

import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class StatusSaveCallback implements Callback {
    final StatusSaveClickListener listener;

    StatusSaveCallback(StatusSaveClickListener listener) {
        this.listener = listener;
    }

    public final void failure(RetrofitError error) {
    }

    public final void success(Object result, Response response) {
        // Only a passing response closes the screen; otherwise the progress bar stays and the
        // button remains hidden.
        if (ApiClient.checkStatusPass((JsonElement) result, response)) {
            Toast.makeText(this.listener.activity, "Successfully updated status", Toast.LENGTH_SHORT).show();
            this.listener.activity.finish();
        }

    }
}
