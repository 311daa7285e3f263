package com.fenroza.app;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Copies the fetched match data into the card's map, then refreshes the card's views.
 */
final class MatchPercentageCallback implements Callback {
	final ChatRequestCard card;
	final JsonObject matchData;

	MatchPercentageCallback(ChatRequestCard card, JsonObject matchData) {
		this.card = card;
		this.matchData = matchData;
	}

	@Override
	public final void success(Object object, Response response) {
		ApiResponse myApiResponse = (ApiResponse) object;
		// This local shadows the field: values are read from the response and written into
		// this.matchData.
		JsonObject matchData = myApiResponse.getData();
		if (ApiClient.checkStatusPass(myApiResponse, response)) {
			JsonObject topic = matchData.getObject("topic");
			this.matchData.put("percentage_match", Float.valueOf(matchData.getElement("percentage_match").asFloat()));
			this.matchData.put("topic", topic);

			card.updateMatchPercentage();
		}
	}

	@Override
	public final void failure(RetrofitError retrofitError) {
	}
}
