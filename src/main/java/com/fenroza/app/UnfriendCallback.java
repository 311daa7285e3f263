/*
 * Receives the unfriend reply from the main API and shows a retry toast when ApiClient's status
 * check fails or the request fails. A passing reply does nothing, since UnfriendDialog showed its
 * own toast before sending.
 */
package com.fenroza.app;

import android.content.Context;

import com.fenroza.app.application.FenrozaApp;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;

public final class UnfriendCallback implements Callback {
    final Context context;

    public UnfriendCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void success(Object result, Response response) {
        if (!ApiClient.checkStatusPass((JsonElement) result, response)) {
            FenrozaApp.showToast(this.context, "Something went wrong. Try again.");
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        FenrozaApp.showToast(this.context, "Something went wrong. Try again.");
    }
}
