/*
 * Retrofit callback that stores a fetched match score in a card's user JSON and then asks the card
 * to redraw it; a failure is ignored and leaves the card unchanged.
 */
package com.fenroza.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class FeedCardMatchCallback implements Callback {
	final FeedCardView card;
	final JsonObject userData;

	public FeedCardMatchCallback(FeedCardView card, JsonObject userData) {
		this.card = card;
		this.userData = userData;
	}

	@Override
	public final void success(Object o, Response response) {
		JsonElement apiResponse = (JsonElement) o;
		JsonObject jsonObject = apiResponse.getAsJsonObject();
		// Only when ApiClient.checkStatusPass accepts the response are the percentage and topic
		// written into userData, under the same keys ExpandableCardView.updateMatchScore requires.
		if (ApiClient.checkStatusPass(apiResponse, response)) {
			JsonObject topicObj = jsonObject.getAsJsonObject("topic");
			userData.addProperty("calculated_percentage_match", jsonObject.get("percentage_match").getAsFloat());
			userData.add("percentage_match_topic", topicObj);
			card.updateMatchScore();
		}
	}

	@Override
	public final void failure(RetrofitError error) {

	}
}
