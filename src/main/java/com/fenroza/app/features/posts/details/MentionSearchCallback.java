/*
 * Feeds user search results into the mention popup of commentEditText. The response holds the
 * query q, a page number and a results array. Results are applied only while q still equals the
 * activity's current mentionQuery, ignoring case. Page 1 replaces the popup's users, later pages
 * append to them, and an empty later page sets typingEnabled to false. A failed request dismisses
 * the popup.
 */
package com.fenroza.app.features.posts.details;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.datamodel.User;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class MentionSearchCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    MentionSearchCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        JsonObject data = apiResponse.getAsJsonObject();
        JsonArray results = data.getAsJsonArray("results");
        // q and page must be present; a missing one makes get return null, and the chained call
        // then throws.
        String query = data.get("q").getAsString();
        int page = data.get("page").getAsInt();
        ArrayList<User> users = new ArrayList<>(results.size());
        Gson gson = new GsonBuilder().create();
        // Results of an outdated query are ignored
        if (query.equalsIgnoreCase(this.activity.mentionQuery.toString())) {
            // If results.size() is 0 on a page after the first, typing is switched off and the list
            // stays unchanged.
            if (results.size() == 0 && page > 1) {
                this.activity.typingEnabled = false;
                return;
            }
            for (int i = 0; i < results.size(); i++) {
                users.add(gson.fromJson((JsonObject) results.get(i), User.class));
            }
            // Example: for query "jo", page 1 with 5 users makes setUsers show 5, and page 2 with
            // 3 users makes addUsers bring the list to 8.
            if (page == 1) {
                this.activity.commentEditText.setUsers(users);
            } else {
                this.activity.commentEditText.addUsers(users);
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        // On a failed search, the popup is dismissed rather than left showing stale users.
        this.activity.commentEditText.popupWindow.dismiss();
    }
}
