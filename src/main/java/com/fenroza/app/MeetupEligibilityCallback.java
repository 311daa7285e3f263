/*
 * A Retrofit callback for the meetup eligibility check started by FenrozaItCardView. When the
 * status passes, it caches permission in preferences and opens CreateMeetupActivity from the
 * card's context. When the status fails with reason NOT_ENOUGH_THANKS_LIKES, it shows
 * NotEnoughThanksDialog with the required counts. Any other reason, and any network failure,
 * produce no visible response.
 */
package com.fenroza.app;

import android.content.Intent;

import com.fenroza.app.features.meetups.CreateMeetupActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles the server's meetup eligibility answer for a FenrozaItCardView tap.
 */
final class MeetupEligibilityCallback implements Callback {
    final FenrozaItCardView fenrozaItCard;

    MeetupEligibilityCallback(FenrozaItCardView fenrozaItCardView) {
        fenrozaItCard = fenrozaItCardView;
    }

    @Override
    public final void success(Object object, Response response) {
        JsonElement apiResponse = (JsonElement) object;

        if (ApiClient.checkStatusPass(apiResponse, response)) {
            // Caching the permission lets the card open the meetup screen directly on later taps.
            UserPreferences.editor.putBoolean("KEY_CAN_CREATE_MEETUP", true).commit();
            fenrozaItCard.getContext().startActivity(new Intent(fenrozaItCard.getContext(), CreateMeetupActivity.class));
        } else {
            JsonObject data = apiResponse.getAsJsonObject();

            // Checking has() first keeps a response without a reason from throwing; any other
            // reason is ignored.
            if (data.has("reason") && "NOT_ENOUGH_THANKS_LIKES".equals(data.get("reason").getAsString())) {
                NotEnoughThanksDialog notEnoughThanksDialog = new NotEnoughThanksDialog(this, fenrozaItCard.getContext());
                // toString gives the element's JSON text: a number 10 becomes "10", but a JSON
                // string value would keep its quotes.
                String num_thanks_required = data.get("num_thanks_required").toString();
                String num_likes_required = data.get("num_likes_required").toString();

                String header = "<b>Almost there!</b>";
                notEnoughThanksDialog.headerView.setText(TextFormatter.fromHtml(header));

                // The required counts are embedded in HTML so that they render bold and coloured
                // in the dialog body.
                String body = "To Create a Meetup, you need at least <b><font color=#4a434e>" + num_thanks_required + " thanks</font></b> or <b><font color=#4a434e>" + num_likes_required + " likes</font></b>.<br/><br/>Share things you love, answer questions and earn thanks & likes!";
                notEnoughThanksDialog.bodyView.setText(TextFormatter.fromHtml(body));
                notEnoughThanksDialog.show();
            }
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {

    }
}
