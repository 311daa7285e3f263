/*
 * A card view for system-generated meetup messages. MeetupChatAdapter stores a MessageStatus in
 * message and fills the views, then calls getMatchDetails. That method fetches the overall match
 * with the message's user and shows it two ways: as a percentage after the name, and through the
 * avatar's circumference parameter. A click on the card or the avatar opens that user's profile,
 * or the account screen if the message is the current user's. statusRef and statusListener are set
 * by the adapter and read by OnlineStatusListener.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class MatchedUserCard extends FrameLayout implements View.OnClickListener {
	ImageView onlineIndicator;
	TextView nameView;
	CircularImageView avatarView;
	TextView messageView;
	TextView timestampView;
	DatabaseReference statusRef;
	ValueEventListener statusListener;
	/**
	 * Set by the adapter on every bind. onClick reads it to pick the target screen, and
	 * getMatchDetails reads it to tell a current reply from a stale one.
	 */
	MessageStatus message;
	private TextView matchView;

	public MatchedUserCard(Context context) {
		super(context);
		View root = LayoutInflater.from(context).inflate(R.layout.meetup_automated_card, this);
		avatarView = (CircularImageView) findViewById(R.id.imageview_place_conv_user_profile_picture);
		avatarView.setBorderWidth(4);
		avatarView.setOnClickListener(this);
		nameView = (TextView) findViewById(R.id.textview_place_conv_user_name);
		nameView.setTypeface(this.nameView.getTypeface(), Typeface.BOLD);
		this.matchView = (TextView) findViewById(R.id.percentage_match);
		messageView = (TextView) findViewById(R.id.textview_place_conv_message);
		timestampView = (TextView) findViewById(R.id.textview_place_conv_timestamp);
		onlineIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);
		avatarView.setOnClickListener(this);
		root.setOnClickListener(this);
	}

	@Override
	public final void onClick(View view) {
		// Other users' messages open UserProfileActivity with their id under "argUserID" and
		// return early. The current user's own message falls through to the account screen.
		if (!UserPreferences.isCurrentUserId(this.message.getUserId())) {
			Intent intent = new Intent(getContext(), UserProfileActivity.class);
			intent.putExtra("argUserID", this.message.getUserId());
			getContext().startActivity(intent);
			return;
		}
		getContext().startActivity(new Intent(getContext(), UserAccountActivity.class));
	}

	final void getMatchDetails() {
		// The match label is hidden first, so a recycled card does not keep the previous user's
		// percentage. For the current user it stays hidden, since no request is made.
		matchView.setVisibility(GONE);
		// Cards are recycled, so the request captures the bound message. If the card is rebound
		// before the reply arrives, message no longer equals requested and the reply is dropped.
		final MessageStatus requested = this.message;
		if (!UserPreferences.isCurrentUserId(this.message.getUserId())) {
			// Resets the avatar ring to 0 while the request is in flight.
			avatarView.setCircumferenceParameters(0.0f);
			ApiClient.getMainService().getOverallMatch(this.message.getUserId(), new Callback() {
				@Override
				public final void failure(RetrofitError retrofitError) {
				}

				@Override
				public final void success(Object result, Response response) {
					if (message != requested) {
						return;
					}
					JsonObject data = ((JsonElement) result).getAsJsonObject();
					if (ApiClient.checkStatusPass((JsonElement) result, response)) {
						// A worked example: percentage_match 0.734 gives (int)(73.4) = 73, shown
						// as " (73% similar)". The cast truncates, so 0.004 still passes the > 0
						// test and shows "0%".
						float match = data.get("percentage_match").getAsFloat();
						if (match > 0.0f) {
							matchView.setVisibility(VISIBLE);
							matchView.setText(" (" + ((int) (100.0f * match)) + "% similar)");
						} else {
							matchView.setVisibility(GONE);
						}
						// The avatar gets the raw fraction, not the percentage, and it is set even
						// when the match is 0 or below.
						avatarView.setCircumferenceParameters(match);
					}
				}
			});
		}
	}
}
