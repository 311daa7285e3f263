package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.userprofile.ReportUserActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Card for an incoming chat request with accept, decline and report actions. position is handed
 * back through ChatRequestCallback so the owning list can identify this card.
 */
public final class ChatRequestCard extends FrameLayout implements View.OnClickListener {
	int position;
	String userId, postId;
	User user;
		private ChatRequestCallback chatRequestCallback;
	public interface ChatRequestCallback {
		void onDeclined(int position);
		void onAccepted(int position);
	}
	TextView userName, userDetails, timeStamp;
	TextView customMessage;
	TextView postTitle, postDescription, postSource;
	ImageView postPreview;
	DatabaseReference presenceRef;
	JsonObject matchData;
	CircularImageView profilePicture;
	ImageView verifiedTag;
	ImageView onlineStatus;
	TextView matchPercentageView, matchTopicView;

	ValueEventListener presenceListener;

	/**
	 * Inflates the card and wires clicks. The profile picture, content and custom message have no
	 * case of their own in onClick, so they reach the default branch and open the sender's
	 * profile.
	 */
	public ChatRequestCard(Context context) {
		super(context);
		LayoutInflater inflater = LayoutInflater.from(context);
		inflater.inflate(R.layout.chat_request_card, this);

		profilePicture = (CircularImageView) findViewById(R.id.profile_picture);
		profilePicture.setBorderWidth(4);
		profilePicture.setShadowColor(-1);
		profilePicture.setOnClickListener(this);

		userName = (TextView) findViewById(R.id.user_name);
		verifiedTag = (ImageView) findViewById(R.id.imageview_profile_verified_tag);
		userDetails = (TextView) findViewById(R.id.user_details);
		timeStamp = (TextView) findViewById(R.id.time_stamp);

		findViewById(R.id.accept_chat_request_action).setOnClickListener(this);
		findViewById(R.id.decline_chat_request_action).setOnClickListener(this);
		findViewById(R.id.content).setOnClickListener(this);
		customMessage = (TextView) findViewById(R.id.custom_message);
		customMessage.setOnClickListener(this);

		postTitle = (TextView) findViewById(R.id.post_title);
		postDescription = (TextView) findViewById(R.id.post_description);
		postSource = (TextView) findViewById(R.id.post_source);
		postPreview = (ImageView) findViewById(R.id.post_preview);

		matchPercentageView = (TextView) findViewById(R.id.percantage_match);
		matchTopicView = (TextView) findViewById(R.id.match_topic);

		onlineStatus = (ImageView) findViewById(R.id.imageview_online_status);

		findViewById(R.id.report_user_action).setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View view) {
				Intent i = new Intent(getContext(), ReportUserActivity.class);
				// user may still be null here if the card was never bound to a user.
				i.putExtra("user_obj",user);
				getContext().startActivity(i);
			}
		});
	}

	/**
	 * Does nothing unless both "percentage_match" and "topic" are present, leaving the views as
	 * they were. The value is a fraction: 0.734 shows "73" (truncated) and feeds the ring as
	 * 0.734. Zero or below hides both labels.
	 */
	final void updateMatchPercentage() {
		if (matchData.has("percentage_match") && matchData.has("topic")) {
			float percentage = matchData.get("percentage_match").getAsFloat();
			Topic topic = new Topic(matchData.getAsJsonObject("topic"));

			profilePicture.setCircumferenceParameters(percentage);
			if (percentage > 0) {
				matchPercentageView.setText(String.valueOf((int) (percentage * 100)));
				matchTopicView.setText("% similar to you in " + topic.title);
				matchPercentageView.setVisibility(VISIBLE);
				matchTopicView.setVisibility(VISIBLE);
			} else {
				matchPercentageView.setVisibility(GONE);
				matchTopicView.setVisibility(GONE);
			}
		}
	}

	/**
	 * from_gender is omitted when the card's user or gender is missing. to_gender is the current
	 * user's stored gender, or "" when none is stored.
	 */
	private void trackChatRequestEvent(String eventName) {
		HashMap<String, String> properties = new HashMap<>();
		if (user != null && user.gender != null) {
			properties.put("from_gender", user.gender.toLowerCase());
		}
		properties.put("to_gender", UserPreferences.getSharedPreferences().getString("gender", "").toLowerCase());

		FenrozaApp.trackEvent(eventName, properties);
	}

	@Override
	public final void onClick(View view) {
		switch (view.getId()) {
			case R.id.decline_chat_request_action:
				String message = "Friend request declined..";
				FenrozaApp.showToast(getContext().getApplicationContext(), message);
				// The list callback runs before the server call and does not wait for its result.
				if (chatRequestCallback != null) {
					chatRequestCallback.onDeclined(position);
				}
				trackChatRequestEvent("Decline_Request");
				ApiClient.getMainService().declineChatRequest(userId, new Callback() {
					@Override
					public void success(Object o, Response response) {

					}

					@Override
					public void failure(RetrofitError retrofitError) {
						new StringBuilder().append("declineChatRequst error = ").append(retrofitError.toString());
					}
				});
				break;
			case R.id.accept_chat_request_action:
				FenrozaApp.showMessage(getContext().getApplicationContext(), "Accept Friend Request");
				trackChatRequestEvent("Accept_Request");

				// The spinner replaces the approve icon while the request runs. Both the
				// non-passing and the failure paths restore the icon so the user can tap again.
				final ProgressBar progressBarSend = (ProgressBar) findViewById(R.id.progress_bar_approve_loader);
				progressBarSend.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.SRC_IN);
				final ImageView sendImage = (ImageView) findViewById(R.id.imageview_approve_icon);
				sendImage.setVisibility(GONE);
				progressBarSend.setVisibility(VISIBLE);

				ApiClient.getMainService().acceptChatRequest(userId, new Callback() {
					public void success(Object o, Response response) {
						JsonElement myApiResponse = (JsonElement) o;
						if (ApiClient.checkStatusPass(myApiResponse, response)) {
							String message = "Friend request approved..";
							FenrozaApp.showToast(getContext().getApplicationContext(), message);
							Intent myIntent = new Intent(getContext(), ChatActivity.class);
							myIntent.putExtra("argUserID", userId);
							myIntent.putExtra("user_obj", user);
							myIntent.putExtra("SHOW_ACCEPT_MESSAGE", true);
							getContext().startActivity(myIntent);
							// FlagCounter is posted and onAccepted fires only after a passing
							// response, once ChatActivity has been started.
							FenrozaApp.eventBus.post(new FlagCounter());
							if (chatRequestCallback != null) {
								chatRequestCallback.onAccepted(position);
							}
						} else {
							FenrozaApp.showToast(getContext().getApplicationContext(), "Something went wrong. Try again!");
							sendImage.setVisibility(VISIBLE);
							progressBarSend.setVisibility(GONE);
						}
					}

					public void failure(RetrofitError error) {
						FenrozaApp.showToast(getContext().getApplicationContext(), "Something went wrong. Try again!");
						sendImage.setVisibility(VISIBLE);
						progressBarSend.setVisibility(GONE);
					}
				});
				break;
			case R.id.post_container:
				getContext().startActivity(new Intent(getContext(), PostDetailActivity.class).putExtra("argPostId", postId));
				break;
			default:
				getContext().startActivity(new Intent(getContext(), UserProfileActivity.class).putExtra("argUserID", userId));
		}
	}

	public final void setChatRequestCallBack(ChatRequestCallback chatRequestCallback) {
		this.chatRequestCallback = chatRequestCallback;
	}
}
