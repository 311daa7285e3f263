/*
 * Keeps the post's local JSON in step after the server accepts a request to turn notifications
 * off.
 */
package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * A successful response sets is_notification_on to false in postJson. A failure leaves postJson
 * unchanged.
 */
final class NotificationsOffCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    NotificationsOffCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        // The next time the menu opens it reads this flag, titles the item "Turn on
        // notifications", and a follow_post tap then calls unmutePostNotifications.
        this.activity.postJson.addProperty("is_notification_on", Boolean.valueOf(false));
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
