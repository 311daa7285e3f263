/*
 * Applies one page of mention-search results to the comment input. An answer whose q differs,
 * ignoring case, from the activity's current mentionQuery is stale and is dropped. Page 1 replaces
 * the suggestion list and later pages add to it. A failed request dismisses the suggestion popup.
 */
package com.fenroza.app.features.meetups;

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

final class MentionSearchCallback implements Callback {
    final MeetupDetailsActivity activity;

    MentionSearchCallback(MeetupDetailsActivity meetupDetailsActivity) {
        this.activity = meetupDetailsActivity;
    }

    @Override
    public final void success(Object obj, Response response) {
        JsonObject json = ((JsonElement) obj).getAsJsonObject();
        JsonArray results = json.getAsJsonArray("results");
        String query = json.get("q").getAsString();
        int page = json.get("page").getAsInt();
        ArrayList<User> users = new ArrayList<>(results.size());
        Gson gson = new GsonBuilder().create();
        if (query.equalsIgnoreCase(this.activity.mentionQuery.toString())) {
            // An empty page after the first ends paging: mentionsEnabled goes false, which stops
            // scroll-driven requests until a new mention or query change sets it true.
            if (results.size() == 0 && page > 1) {
                this.activity.mentionsEnabled = false;
                return;
            }
            for (int i = 0; i < results.size(); i++) {
                users.add(gson.fromJson((JsonObject) results.get(i), User.class));
            }
            if (page == 1) {
                this.activity.commentInput.setUsers(users);
            } else {
                this.activity.commentInput.addUsers(users);
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        this.activity.commentInput.popupWindow.dismiss();
    }
}
