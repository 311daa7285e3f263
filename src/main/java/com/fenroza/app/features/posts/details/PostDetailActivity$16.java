package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Success and failure are both no-ops, and the response is discarded.
 */
final class PostDetailActivity$16 implements Callback<JsonElement> {
    final PostDetailActivity activity;

    PostDetailActivity$16(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
