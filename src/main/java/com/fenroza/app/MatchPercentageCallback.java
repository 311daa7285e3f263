/*
 * Retrofit callback that copies a match result into the JsonObject a ChatRequestCard already
 * holds. It runs only when ApiClient.checkStatusPass accepts the response, then asks the card to
 * redraw; failures are ignored.
 */
package com.fenroza.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class MatchPercentageCallback implements Callback {
	final ChatRequestCard card;
	final JsonObject matchData;

	MatchPercentageCallback(ChatRequestCard card, JsonObject matchData) {
		this.card = card;
		this.matchData = matchData;
	}

	@Override
	public final void success(Object object, Response response) {
		JsonElement myApiResponse = (JsonElement) object;
		// The local matchData is the response body, and this.matchData is the card's object that
		// receives percentage_match as a float and topic.
		JsonObject matchData = myApiResponse.getAsJsonObject();
		if (ApiClient.checkStatusPass(myApiResponse, response)) {
			JsonObject topic = matchData.getAsJsonObject("topic");
			this.matchData.addProperty("percentage_match", Float.valueOf(matchData.get("percentage_match").getAsFloat()));
			this.matchData.add("topic", topic);

			card.updateMatchPercentage();
		}
	}

	@Override
	public final void failure(RetrofitError retrofitError) {
	}
}
