/*
 * Keeps the post's local JSON in step after the server accepts a request to turn notifications on.
 */
package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * When the request succeeds, is_notification_on becomes true in postJson. Failures change nothing
 * here.
 */
final class NotificationsOnCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    NotificationsOnCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        // The next time the menu opens it reads this flag, titles the item "Turn off
        // notifications", and a follow_post tap then calls mutePostNotifications.
        this.activity.postJson.addProperty("is_notification_on", Boolean.valueOf(true));
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
