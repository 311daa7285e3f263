/*
 * Handles the response to turning comments back on. When ApiClient.checkStatusPass accepts the
 * response, it sets comments_enabled true in postJson and lifts the restriction on the comment UI.
 * A failure leaves both unchanged.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class CommentsOnCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    CommentsOnCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            // The JSON flag and the UI state change together, so later code that reads postJson
            // sees comments enabled.
            this.activity.postJson.addProperty("comments_enabled", Boolean.valueOf(true));
            this.activity.setCommentsRestricted(false);
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
