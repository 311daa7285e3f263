package com.fenroza.app;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Match details for one chat request card: the answer's percentage_match and topic are kept on the
 * request, and the card shows them if it is still bound to that request.
 */
final class ChatRequestMatchCallback implements Callback<JsonElement> {
    final ChatRequestCard card;
    final JsonObject request;

    ChatRequestMatchCallback(ChatRequestCard card, JsonObject request) {
        this.card = card;
        this.request = request;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        if (ApiClient.checkStatusPass(apiResponse, response)) {
            JsonObject match = apiResponse.getAsJsonObject();
            if (match.has("percentage_match") && match.has("topic")) {
                request.add("percentage_match", match.get("percentage_match"));
                request.add("topic", match.get("topic"));
                if (card.matchData == request) {
                    card.updateMatchPercentage();
                }
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
    }
}
