package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Both callbacks do nothing, so the outcome of this request is never used.
 */
final class PostDetailActivity$15 implements Callback<JsonElement> {
    final PostDetailActivity activity;

    PostDetailActivity$15(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
