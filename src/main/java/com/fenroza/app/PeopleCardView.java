package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * One person checked in at a place, bound to the server's user JSON. A tap opens their profile,
 * the message action a chat with them; getMatchDetails shows how well they match the current
 * user.
 */
public class PeopleCardView extends LinearLayout implements View.OnClickListener {
    public JsonObject user;
    public final TextView nameText;
    public final TextView detailsText;
    public final CircularImageView profileImage;

    public PeopleCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cardview_checked_in_person, this);
        nameText = (TextView) findViewById(R.id.people_card_name);
        detailsText = (TextView) findViewById(R.id.people_card_details);
        profileImage = (CircularImageView) findViewById(R.id.people_card_picture);
        setOnClickListener(this);
        findViewById(R.id.user_message_action).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        String userId = user.get("id").getAsString();
        Intent intent = new Intent(getContext(), view.getId() == R.id.user_message_action ? ChatActivity.class : UserProfileActivity.class);
        intent.putExtra("argUserID", userId);
        if (view.getId() == R.id.user_message_action) {
            intent.putExtra("user_obj", new User(user));
        }
        getContext().startActivity(intent);
    }

    /** Asks the server for the current match with the bound user and shows it on the card. */
    public void getMatchDetails() {
        final JsonObject boundUser = user;
        ApiClient.getMainService().getOverallMatch(user.get("id").getAsString(), new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                // A card recycled for another user meanwhile keeps that user's match.
                if (boundUser == user && ApiClient.checkStatusPass(apiResponse, response)) {
                    float match = apiResponse.getAsJsonObject().get("percentage_match").getAsFloat();
                    ((TextView) findViewById(R.id.user_percentage_match)).setText(Integer.toString((int) (match * 100)));
                    profileImage.setCircumferenceParameters(match);
                    profileImage.invalidate();
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }
}
