/*
 * Handles the response to turning comments off for the post. When ApiClient.checkStatusPass
 * accepts the response, it marks postJson with comments_enabled false and restricts the comment
 * UI. A failure leaves both unchanged.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class CommentsOffCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    CommentsOffCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            // postJson is updated along with the UI, so later reads of the post's JSON agree with
            // what is shown.
            this.activity.postJson.addProperty("comments_enabled", Boolean.valueOf(false));
            this.activity.setCommentsRestricted(true);
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
