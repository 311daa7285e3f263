package com.fenroza.app;

import com.fenroza.app.application.FenrozaApp;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;

/**
 * Reports only problems. A failed status check or a network error shows a retry toast, and success
 * is silent.
 */
final class UnfriendCallback implements Callback {
    final UnfriendDialog dialog;

    UnfriendCallback(UnfriendDialog unfriendDialog) {
        this.dialog = unfriendDialog;
    }

    @Override
    public final void success(Object obj, Response response) {
        if (!ApiClient.checkStatusPass((JsonElement) obj, response)) {
            FenrozaApp.showToast(this.dialog.getContext(), "Something went wrong. Try again.");
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        FenrozaApp.showToast(this.dialog.getContext(), "Something went wrong. Try again.");
    }
}
