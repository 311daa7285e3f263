/*
 * Inflates the people feed card layout into this frame and caches its child views in fields.
 * Callers assign userData and userId, then call updateMatchScore and setOnlieStatus to fill the
 * card; userRef and statusListener are only held here. A tap anywhere on the card opens
 * UserProfileActivity for the stored userId.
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

import com.fenroza.app.custom.widgets.ProportionalLayout;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

public final class FeedCardView extends FrameLayout implements View.OnClickListener {
	public ProportionalLayout proportionLayout;
	public TextView userName;
	TextView matchTopic;
	TextView matchPercent;
	public ImageView profilePicture;
	public ImageView onlineIndicator;
	public TextView commonOptionText;
	/**
	 * JSON record for the shown user; updateMatchScore reads its match keys, so it must be
	 * assigned before that call.
	 */
	public JsonObject userData;
	public TextView userDetail;
	public TextView distance;
	public DatabaseReference userRef;
	public ValueEventListener statusListener;
	/**
	 * Read only when the card is tapped, where it is sent as the argUserID extra, so it can be
	 * assigned after construction.
	 */
	public String userId;

	public FeedCardView(Context context) {
		super(context);
		// With this frame as root, inflate attaches the layout and returns the frame itself, so
		// the listener set below covers the whole card.
		View view = LayoutInflater.from(context).inflate(R.layout.feed_people_card, this);

		proportionLayout = (ProportionalLayout) findViewById(R.id.proportion_layout);
		view.setOnClickListener(this);

		profilePicture = (ImageView) findViewById(R.id.profile_picture);
		userName = (TextView) findViewById(R.id.user_name);

		userDetail = (TextView) findViewById(R.id.user_detail);
		distance = (TextView) findViewById(R.id.distance);
		matchPercent = (TextView) findViewById(R.id.percantage_match);
		matchPercent.setTypeface(matchPercent.getTypeface(), Typeface.BOLD);
		matchTopic = (TextView) findViewById(R.id.match_topic);
		commonOptionText = (TextView) findViewById(R.id.common_option_text);
		onlineIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);
	}

	@Override
	public final void onClick(View v) {
		getContext().startActivity(new Intent(getContext(), UserProfileActivity.class).putExtra("argUserID", userId));
	}

	public final void updateMatchScore() {
		// If either key is missing, the match views keep their previous text and visibility.
		if (userData.has("calculated_percentage_match") && userData.has("percentage_match_topic")) {
			View similarTextView = findViewById(R.id.similar);
			float percentageMatch = userData.get("calculated_percentage_match").getAsFloat();
			Topic matchTopicModel = new Topic(userData.getAsJsonObject("percentage_match_topic"));
			if (percentageMatch > 0) {
				similarTextView.setVisibility(View.VISIBLE);
				// The fraction is scaled and truncated, not rounded: 0.734 becomes 73.4, shown as
				// "73".
				matchPercent.setText(String.valueOf((int) (percentageMatch * 100f)));
				matchTopic.setText("in " + matchTopicModel.title);
				matchTopic.setVisibility(View.VISIBLE);
				matchPercent.setVisibility(View.VISIBLE);
			} else {
				similarTextView.setVisibility(View.GONE);
				matchTopic.setVisibility(View.GONE);
				matchPercent.setVisibility(View.GONE);
			}
		}
	}

	public final void setOnlieStatus(final boolean isOnline) {
		// INVISIBLE rather than GONE keeps the indicator's space, so the layout does not shift
		// when the status changes.
		onlineIndicator.setVisibility(isOnline ? View.VISIBLE : View.INVISIBLE);
	}
}
