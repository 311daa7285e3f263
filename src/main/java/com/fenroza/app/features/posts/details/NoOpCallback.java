/*
 * Gives the post detail screen a Retrofit callback for requests whose JSON reply needs no
 * handling; it only keeps the activity it was built with.
 */
package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Success and failure are both no-ops, and the response is discarded.
 */
final class NoOpCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    NoOpCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
