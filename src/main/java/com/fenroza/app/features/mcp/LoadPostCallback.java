/*
 * Retrofit callback that fills EditMCPActivity's preview once the single-post request returns. On
 * a passing status it takes the first entry of the "posts" array and stores it in the activity's
 * post field. It then copies the topic name, topic color, title, source, thumbnail and video flag
 * into the activity's views.
 */
package com.fenroza.app.features.mcp;

import android.graphics.Color;
import android.view.View;

import com.fenroza.app.ApiClient;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class LoadPostCallback implements Callback<JsonElement> {
    final EditMCPActivity activity;

    LoadPostCallback(EditMCPActivity editMCPActivity) {
        activity = editMCPActivity;
    }

    @Override
    public void success(JsonElement ogResponse, Response response) {
        // Converted before the status check, so the response body must be a JSON object.
        JsonObject data = ogResponse.getAsJsonObject();
        if (ApiClient.checkStatusPass(ogResponse, response)) {
            JsonArray postJsonArray = data.getAsJsonArray("posts");
            // Only the first post is used; an empty array fails here.
            activity.post = postJsonArray.get(0).getAsJsonObject();
            JsonObject topic = activity.post.getAsJsonObject("topic");
            String interest = topic.get("topic").getAsString();
            String colorString = topic.get("color_code").getAsString();
            String preview_link = activity.post.get("preview_link").getAsString();
            String preview_image = activity.post.get("preview_image").getAsString();
            String preview_title = activity.post.get("preview_title").getAsString();
            String preview_source = activity.post.get("preview_source").getAsString();
            Boolean isVideo = activity.post.get("is_video").getAsBoolean();
            activity.interestView.setText(interest);
            // color_code arrives without "#", so "FF8800" becomes "#FF8800" for Color.parseColor.
            activity.interestView.setTextColor(Color.parseColor("#" + colorString));
            activity.titleView.setText(preview_title);
            activity.sourceView.setText(preview_source);
            ImageLoader.loadImage(activity,
                    preview_image,
                    activity.thumbnailView);

            // GONE rather than INVISIBLE, so the icon takes no space for non-video posts.
            if (isVideo) {
                activity.videoIconView.setVisibility(View.VISIBLE);
            } else {
                activity.videoIconView.setVisibility(View.GONE);
            }
        }
    }

    @Override
    public void failure(RetrofitError error) {

    }
}
