/*
 * Receives the delete-chat reply from the chat service and shows a retry toast when ChatClient's
 * pass check fails or the request itself fails. A passing reply does nothing, since
 * DeleteChatDialog already showed its confirmation toast before sending.
 */
package com.fenroza.app;

import android.content.Context;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class DeleteChatCallback implements Callback {
    final Context context;

    public DeleteChatCallback(Context context) {
        this.context = context;
    }

    @Override
    public final void success(Object result, Response response) {
        if (!ChatClient.isPassResponse((JsonElement) result)) {
            FenrozaApp.showToast(this.context, "Something went wrong. Try again.");
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        FenrozaApp.showToast(this.context, "Something went wrong. Try again.");
    }
}
