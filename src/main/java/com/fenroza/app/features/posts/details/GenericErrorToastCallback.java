/*
 * Lets a request whose response needs no processing still tell the user when it fails.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Nothing happens on success. A failure shows the generic error toast from string resources.
 */
final class GenericErrorToastCallback implements Callback<JsonElement> {
    /**
     * This is used only to reach the application context for the toast.
     */
    final PostDetailActivity activity;

    GenericErrorToastCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
    }

    /**
     * Retrofit reports network and HTTP errors here alike, and each gets the same message with the
     * error's details unused.
     */
    @Override
    public final void failure(RetrofitError retrofitError) {
        FenrozaApp.showToastResource(this.activity.getApplicationContext(), R.string.error_occured);
    }
}
