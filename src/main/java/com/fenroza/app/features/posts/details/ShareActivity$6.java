package com.fenroza.app.features.posts.details;

import android.widget.Toast;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The answer to a share: the screen has already said "Shared successfully!" and closed, so only
 * a failed answer is shown to the user.
 */
final class ShareActivity$6 implements Callback<JsonElement> {
    final ShareActivity activity;

    ShareActivity$6(ShareActivity activity) {
        this.activity = activity;
    }

    @Override
    public void success(JsonElement response, Response raw) {
    }

    @Override
    public void failure(RetrofitError error) {
        Toast.makeText(activity.getApplicationContext(), "Share failed", Toast.LENGTH_SHORT).show();
    }
}
