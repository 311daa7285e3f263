package com.fenroza.app;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Reports only problems. A non-pass response or a network failure shows a retry toast, and success
 * is silent.
 */
final class DeleteChatCallback implements Callback {
    final DeleteChatDialog dialog;

    DeleteChatCallback(DeleteChatDialog deleteChatDialog) {
        this.dialog = deleteChatDialog;
    }

    @Override
    public final void success(Object obj, Response response) {
        if (!ChatClient.isPassResponse((JsonElement) obj)) {
            FenrozaApp.showToast(this.dialog.getContext(), "Something went wrong. Try again.");
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        FenrozaApp.showToast(this.dialog.getContext(), "Something went wrong. Try again.");
    }
}
