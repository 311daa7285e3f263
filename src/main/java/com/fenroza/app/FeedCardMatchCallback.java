package com.fenroza.app;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Stores a fetched match score in userData, then redraws the card. Failures are ignored, so the
 * score stays as it was.
 */
public final class FeedCardMatchCallback implements Callback {
	final FeedCardView card;
	final JsonObject userData;

	public FeedCardMatchCallback(FeedCardView card, JsonObject userData) {
		this.card = card;
		this.userData = userData;
	}

	@Override
	public final void success(Object o, Response response) {
		ApiResponse apiResponse = (ApiResponse) o;
		JsonObject jsonObject = apiResponse.getData();
		if (ApiClient.checkStatusPass(apiResponse, response)) {
			JsonObject topicObj = jsonObject.f("topic");
			// userData must be the same object as card.userData, because updateMatchScore reads
			// only the card's copy.
			userData.a("calculated_percentage_match", jsonObject.c("percentage_match").e());
			userData.a("percentage_match_topic", topicObj);
			card.updateMatchScore();
		}
	}

	@Override
	public final void failure(RetrofitError error) {

	}
}
