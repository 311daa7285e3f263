/*
 * Retrofit callback that drops both outcomes: the success body and any RetrofitError are
 * discarded. Requests sent with it get no follow-up on screen.
 */
package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class SilentCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    SilentCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
