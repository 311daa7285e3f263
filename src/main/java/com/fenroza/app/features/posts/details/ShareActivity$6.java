package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The answer to a share: the screen has already said "Shared successfully!" and closed, so the
 * answer needs nothing more.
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
    }
}
