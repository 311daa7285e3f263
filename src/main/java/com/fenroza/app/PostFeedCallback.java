/*
 * Handles fetching a newly created post for DestinationCardView. On a passing status it shows a
 * toast and wraps the first entry of the "posts" array in an object typed FEED_POST. It then
 * passes that object to the card's listener at the card's position. Finally it clears the editor
 * and shows Post Now again. It works by reading the card's package-private fields directly.
 */
package com.fenroza.app;

import android.view.View;

import com.fenroza.app.application.FenrozaApp;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

final class PostFeedCallback implements Callback {
    final DestinationCardView destinationCard;

    PostFeedCallback(DestinationCardView destinationCardView) {
        destinationCard = destinationCardView;
    }

    @Override
    public final void success(Object object, Response response) {
        JsonElement apiResponse = (JsonElement) object;
        JsonObject data = apiResponse.getAsJsonObject();
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            JsonArray posts = data.getAsJsonArray("posts");
            FenrozaApp.showToast(destinationCard.activityContext, "Posted successfully!");

            // The posts array must contain at least one element; only the first is used.
            JsonObject post = posts.get(0).getAsJsonObject();
            JsonObject postData = new JsonObject();
            postData.addProperty("type", "FEED_POST");
            postData.add("post", post);

            // Unlike the card's focus handler, this call does not check for a listener, so one
            // must be set before posting.
            destinationCard.destinationCardListener.onItemAction(destinationCard.position, postData);
            // Clearing the text triggers the card's text watcher, which restores the empty-editor
            // controls and hint.
            destinationCard.descriptionEditText.setText("");
            destinationCard.postNowButton.setVisibility(View.VISIBLE);

        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        FenrozaApp.showToast(destinationCard.activityContext, "Something went wrong!");
    }
}
