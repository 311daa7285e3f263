/*
 * Builds a people card from the cardview_expandable_people layout and keeps its child views in
 * package-visible fields, which a binder such as PeopleDiscoveryAdapter fills directly along with
 * userData, userId and expanded. Taps on the card container or the proportional image area open
 * UserProfileActivity for userId. The image area also reveals a back control that animates the
 * image's height ratio. userData must be set before updateMatchScore runs. While attached to a
 * window, the card listens on userRef with statusListener when userRef is set, and drops that
 * listener on detach.
 */
package com.fenroza.app;

import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.fenroza.app.custom.widgets.HorizontalFlowLayout;
import com.fenroza.app.custom.widgets.ProportionalLayout;
import com.fenroza.app.custom.widgets.TopCropImageView;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

public final class ExpandableCardView extends FrameLayout implements View.OnClickListener {
	HorizontalFlowLayout peopleToMeetFlow;

	ImageView verifiedTag;

	TextView distance;

	/**
	 * Item JSON for the bound user; updateMatchScore reads the match keys from it, and the adapter
	 * writes fetched scores back into this same object.
	 */
	JsonObject userData;
	ProportionalLayout proportionLayout;
	/**
	 * Chooses the end ratio of the next back-control animation: true targets 0.5, false targets
	 * 0.99. The adapter resets it to false on every bind.
	 */
	boolean expanded;
	TopCropImageView profilePicture;

	TextView userName;
	TextView userDetail;
	TextView collegeName;
	View onlineIndicator;
	TextView matchTopic;
	TextView matchPercent;
	EmojiconTextView userStatus;
	TextView commonOptionText;
	View collapseBackView;

	/**
	 * Used as a pair: attach registers statusListener on userRef and detach removes it, and both
	 * steps are skipped while userRef is null.
	 */
	ValueEventListener statusListener;
	DatabaseReference userRef;
	String userId;

	public ExpandableCardView(Context context) {
		super(context);
		LayoutInflater.from(context).inflate(R.layout.cardview_expandable_people, this);

		proportionLayout = (ProportionalLayout) findViewById(R.id.proportion_layout);
		proportionLayout.setOnClickListener(this);

		collapseBackView = findViewById(R.id.collapse_back_action);
		collapseBackView.setOnClickListener(this);

		profilePicture = (TopCropImageView) findViewById(R.id.profile_picture);
		profilePicture.setCropOffset(0.2f);

		userName = (TextView) findViewById(R.id.user_name);
		userName.setTypeface(userName.getTypeface(), Typeface.BOLD);

		verifiedTag = (ImageView) findViewById(R.id.imageview_profile_verified_tag);
		userDetail = (TextView) findViewById(R.id.user_detail);
		collegeName = (TextView) findViewById(R.id.user_college);
		distance = (TextView) findViewById(R.id.distance);
		matchPercent = (TextView) findViewById(R.id.percantage_match);
		matchPercent.setTypeface(matchPercent.getTypeface(), Typeface.BOLD);
		matchTopic = (TextView) findViewById(R.id.match_topic);
		userStatus = (EmojiconTextView) findViewById(R.id.user_status);
		onlineIndicator = findViewById(R.id.user_online_status_indicator);
		peopleToMeetFlow = (HorizontalFlowLayout) findViewById(R.id.flowlayout_people_to_meet);
		TextView youBothLike = (TextView) findViewById(R.id.textview_you_both_like);
		youBothLike.setTypeface(youBothLike.getTypeface(), Typeface.BOLD);

		// The card container is a click target too; onClick switches on the view id to tell it
		// apart from the image area and the back control.
		findViewById(R.id.card_container).setOnClickListener(this);

		commonOptionText = (TextView) findViewById(R.id.common_option_text);

		View thanksView = findViewById(R.id.view_thanks);
		View likesView = findViewById(R.id.view_likes);
		View favouritesView = findViewById(R.id.view_views);

		// One listener is shared by the three stat views, and each tap opens a new
		// ThanksLikesViewsDialog.
		View.OnClickListener thanksLikesViewsListener = new View.OnClickListener() {
			@Override
			public final void onClick(View v) {
				new ThanksLikesViewsDialog(getContext()).show();
			}
		};
		thanksView.setOnClickListener(thanksLikesViewsListener);
		likesView.setOnClickListener(thanksLikesViewsListener);
		favouritesView.setOnClickListener(thanksLikesViewsListener);
	}

	@Override
	protected final void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (userRef != null) {
			// goOnline reconnects the Firebase database client before the listener is registered
			// again; registration repeats on every attach, paired with the removal in
			// onDetachedFromWindow.
			DatabaseReference.goOnline();
			userRef.addValueEventListener(statusListener);
		}
	}

	@Override
	protected final void onDetachedFromWindow() {
		super.onDetachedFromWindow();
		if (userRef != null) {
			userRef.removeEventListener(statusListener);
		}
	}

	/**
	 * Does nothing unless calculated_percentage_match and percentage_match_topic both exist and
	 * are not JSON null, so the views keep their previous state until a score arrives. The
	 * fraction becomes a whole percent by truncation: 0.734 gives (int) 73.4 = 73. A score of 0 or
	 * below hides the label, the percent and the topic.
	 */
	final void updateMatchScore() {
		if (userData.has("calculated_percentage_match") && !(userData.get("calculated_percentage_match") instanceof JsonNull)
		    && userData.has("percentage_match_topic") && !(userData.get("percentage_match_topic") instanceof JsonNull)) {
			View similarTextView = findViewById(R.id.similar);
			float percentageMatch = userData.get("calculated_percentage_match").getAsFloat();
			Topic matchTopicModel = new Topic(userData.getAsJsonObject("percentage_match_topic"));
			if (percentageMatch > 0) {
				similarTextView.setVisibility(View.VISIBLE);
				matchPercent.setText(String.valueOf((int) (percentageMatch * 100f)));
				matchTopic.setText("similar in " + matchTopicModel.title);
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
		onlineIndicator.setVisibility(isOnline ? View.VISIBLE : View.GONE);
	}

	@Override
	public final void onClick(View v) {
		switch (v.getId()) {
			case R.id.card_container:
				getContext().startActivity(new Intent(getContext(), UserProfileActivity.class).putExtra("argUserID", userId));
				break;
			// Unlike the container tap, this also reveals the back control, which the
			// collapse_back_action case hides again.
			case R.id.proportion_layout:
				collapseBackView.setVisibility(View.VISIBLE);
				getContext().startActivity(new Intent(getContext(), UserProfileActivity.class).putExtra("argUserID", userId));
				break;
			case R.id.collapse_back_action:
				// Animate the card's height ratio between its collapsed and expanded sizes.
				ValueAnimator valAnim = ValueAnimator.ofFloat(proportionLayout.ratio, expanded ? 0.5f : 0.99f).setDuration(150);
				valAnim.setInterpolator(new DecelerateInterpolator());
				valAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
					@Override
					public final void onAnimationUpdate(ValueAnimator animation) {
						proportionLayout.setRatio((float) animation.getAnimatedValue());
					}
				});
				valAnim.start();
				// The flag flips as soon as the animation starts, not when it ends.
				expanded = !expanded;
				collapseBackView.setVisibility(View.GONE);
				break;
			default:
				break;
		}
	}
}
