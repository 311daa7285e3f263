/*
 * Compact card for one User: a picture with a match ring, the name, the place, a like-minded
 * label, an online dot and a chat-status button. The button shows add-friend, pending or chat. The
 * user field must be set before getMatchDetails or getFriendsRequestStatus is called; only onClick
 * checks it for null. Both fetchers ask the API only while the matching field on User is null, and
 * store the result on that object. Binding the same User again therefore draws from the stored
 * values without another request. updateMatchLabel and updateFriendButton draw purely from User
 * fields. A friend request is shown as pending straight away and rolled back to the blank status
 * on any failure.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PeopleSmallCard extends LinearLayout implements View.OnClickListener {
    CircularImageView pictureView;
    TextView userNameText;
    ImageView onlineIndicator;
    TextView userPlaceText;
    /**
     * Holds both the profile data and the values fetched for it; the callbacks write into this
     * object.
     */
    User user;
    private TextView likeMindedText;
    private TextView chatStatusText;
    private LinearLayout followingLayout;
    private Context context;
    private ImageView followImage, checkboxImage;

    public PeopleSmallCard(Context context) {
        super(context);
        this.context = context;

        View rootView = LayoutInflater.from(context).inflate(R.layout.cardview_people_small_layout, this);

        followingLayout = (LinearLayout) rootView.findViewById(R.id.following_people_layout);
        likeMindedText = (TextView) rootView.findViewById(R.id.likeminded_in_topic);
        userNameText = (TextView) rootView.findViewById(R.id.c_people_user_name);
        userPlaceText = (TextView) rootView.findViewById(R.id.c_people_user_place);
        pictureView = (CircularImageView) rootView.findViewById(R.id.feed_post_user_picture);
        followImage = (ImageView) rootView.findViewById(R.id.c_follow_image);
        checkboxImage = (ImageView) rootView.findViewById(R.id.c_checkbox_image);
        chatStatusText = (TextView) rootView.findViewById(R.id.textview_chat_request_status);
        // Visible by default; it is hidden only when the card shows the current user.
        chatStatusText.setVisibility(VISIBLE);
        pictureView.setBorderWidth(1);
        pictureView.setShadowColor(Color.GRAY);
        // Looked up on the card itself, which works because the layout was inflated into this
        // card.
        onlineIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);
        onlineIndicator.setVisibility(VISIBLE);

        followingLayout.setOnClickListener(this);
        pictureView.setOnClickListener(this);
        followImage.setOnClickListener(this);
        checkboxImage.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Taps before a user is set are ignored.
        if (user == null)
            return;

        String userId = user.id;
        int id = v.getId();
        // Only the row layout and the picture are handled here.
        switch (id) {
            case R.id.following_people_layout:
            case R.id.feed_post_user_picture:
                if (UserPreferences.isCurrentUserId(userId)) {
                    Intent intent = new Intent(context, UserAccountActivity.class);
                    context.startActivity(intent);
                } else {
                    Intent intent = new Intent(context, UserProfileActivity.class);
                    intent.putExtra("argUserID", userId);
                    context.startActivity(intent);
                }
                break;
        }
    }

    private void getMatchDetails() {
        //Current user
        if (UserPreferences.isCurrentUserId(user.id)) {
            likeMindedText.setText(R.string.activity_follow_user_loggedin_user_text);
            pictureView.setCircumferenceParameters(1f);
            chatStatusText.setVisibility(GONE);
        } else {
            // A stored match value means no request is needed.
            if (user.matchPercentage != null) {
                updateMatchLabel();
            } else {
                // Clears the label and the ring before the request so a recycled card does not
                // show another person's values while it waits.
                chatStatusText.setVisibility(VISIBLE);
                likeMindedText.setText("");
                pictureView.setCircumferenceParameters(0f);

                // On success, four fields are stored on the User and the label is redrawn. On
                // failure, the cleared label and the empty ring remain.
                ApiClient.getMainService().getOverallMatch(user.id, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement apiResponse = (JsonElement) o;
                        JsonObject responseJsonObject = apiResponse.getAsJsonObject();
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            user.matchPercentage = responseJsonObject.get("percentage_match").getAsFloat();
                            user.isFenrozaFriend = responseJsonObject.get("is_fenroza_friend").getAsBoolean();
                            user.numCommonPrefs = responseJsonObject.get("num_common_pref").getAsInt();
                            user.notifyMe = responseJsonObject.get("notify_me").getAsBoolean();

                            updateMatchLabel();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
        }
    }

    private void updateMatchLabel() {
        // The fraction is multiplied by 100 and truncated. For example, 0.628 becomes "62".
        String percentageText = "" + (int) (user.matchPercentage * 100);
        // The ring takes the raw fraction, not the percentage.
        pictureView.setCircumferenceParameters(user.matchPercentage);
        if (!UserPreferences.isCurrentUserId(user.id)) {
            // Priority is friend, then followed, then a match of 0.5 or more, then common
            // interests, then empty. For example, a non-friend who is not followed, with a match
            // of 0.42 and 3 common interests, shows "3 common interests".
            if (user.isFenrozaFriend) {
                likeMindedText.setText(getResources().getString(R.string.text_your_fenroza_friend));
            } else if (user.notifyMe) {
                likeMindedText.setText("You follow");
            } else if (user.matchPercentage >= 0.5) {
                likeMindedText.setText(percentageText + "% similar to you");
            } else if (user.numCommonPrefs > 0) {
                likeMindedText.setText(user.numCommonPrefs + " common interests");
            } else {
                likeMindedText.setText("");
            }
        } else {
            likeMindedText.setText("");
        }
    }

    final void getFriendsRequestStatus() {
        if (user.chatStatus == null) {
            // Captures the object that asked, so the result is stored there even if the card is
            // rebound meanwhile.
            final User requestUser = user;

            // Draws the add-friend state right away while the status loads.
            updateFriendButton();

            ApiClient.getMainService().fetchChatStatus(user.id, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    JsonElement apiResponse = (JsonElement) o;
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonObject jsonObject = apiResponse.getAsJsonObject();
                        requestUser.chatStatus = jsonObject.get("chat_status").getAsString();
                        // When the server allows anyone to message this user, the status is forced
                        // to approved so the chat button appears directly.
                        if (jsonObject.get("allow_anyone_to_message").getAsBoolean()) {
                            requestUser.chatStatus = RequestStatus.APPROVED.value;
                        }
                        // Redraws only if this card still shows the same User instance.
                        if (requestUser == user) {
                            updateFriendButton();
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });

        } else {
            updateFriendButton();
        }
    }

    final void updateFriendButton() {
        // A null status and any status not matched below, such as the blank value set after a
        // failed request, both draw the add-friend button.
        if (user.chatStatus == null) {
            chatStatusText.setText(TextFormatter.fromHtml("+ FRIEND"));
            chatStatusText.setAlpha(1f);
            chatStatusText.setTextColor(Color.parseColor("#00b7d8"));
            chatStatusText.setBackgroundResource(R.drawable.oval_bg_blue_1dp);
            chatStatusText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Shows pending before the network call so the tap gets immediate feedback.
                    user.chatStatus = RequestStatus.REQUESTED.value;
                    updateFriendButton();

                    FenrozaApp.trackEvent("ONLINE_PEOPLE_CARD", "ADD_FRIEND");
                    ApiClient.getMainService().requestChat(user.id, "", new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            JsonElement apiResponse = (JsonElement) o;
                            JsonObject responseJsonObject = apiResponse.getAsJsonObject();
                            // On success the optimistic pending state is left as is.
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                // show nothing
                            } else {
                                // Rolls back to blank, which the final branch draws as add-friend
                                // again.
                                user.chatStatus = RequestStatus.BLANK.value;
                                updateFriendButton();
                                // Each known error code maps to its own message; an unrecognised
                                // code shows nothing.
                                if (responseJsonObject.has("error")) {
                                    String error = responseJsonObject.get("error").getAsString();
                                    if ("DAILY_REQUEST_LIMIT_EXCEEDED".equals(error)) {
                                        FenrozaApp.showToast(getContext(), "You've exceeded your friend request limit for today. Try again tomorrow.");
                                    } else if ("USER_PRIVACY_RESTRICTED".equals(error)) {
                                        FenrozaApp.showToast(getContext(), user.firstName + " is not accepting any more friend requests");
                                    } else if ("VERIFY_ACCOUNT".equals(error)) {
                                        FenrozaApp.showDialog(getContext(), user.firstName + " accepts request only from verified users. Connect with Facebook to verify your profile now.");
                                    }
                                } else {
                                    FenrozaApp.showToast(getContext(), "Something went wrong. Try again later!");
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            FenrozaApp.showToast(getContext(), "Something went wrong. Try again later!");
                            user.chatStatus = RequestStatus.BLANK.value;
                            updateFriendButton();
                        }
                    });
                }
            });

        } else if (RequestStatus.APPROVED.value.equals(user.chatStatus)) {

            // An approved chat status overrides whatever updateMatchLabel wrote with the friend
            // text.
            likeMindedText.setText(getResources().getString(R.string.text_your_fenroza_friend));

            chatStatusText.setText("CHAT");
            chatStatusText.setAlpha(1f);
            chatStatusText.setTextColor(Color.parseColor("#ffffff"));
            chatStatusText.setBackgroundResource(R.drawable.circular_bg_blue_00b7d8);
            chatStatusText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(getContext(), ChatActivity.class);
                    intent.putExtra("argUserID", user.id);
                    // Passing the User as an extra requires it to be Serializable or Parcelable.
                    intent.putExtra("user_obj", user);
                    getContext().startActivity(intent);
                }
            });

        } else if (RequestStatus.REQUESTED.value.equals(user.chatStatus)) {

            chatStatusText.setText("PENDING");
            // Faded, with a do-nothing listener that replaces the previous one so tapping pending
            // does nothing.
            chatStatusText.setAlpha(0.3f);
            chatStatusText.setTextColor(Color.parseColor("#00b7d8"));
            chatStatusText.setBackgroundResource(R.drawable.oval_bg_blue_1dp);
            chatStatusText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // do nothing
                }
            });

        } else {

            // Same appearance and request flow as the null-status branch.
            chatStatusText.setText(TextFormatter.fromHtml("+ FRIEND"));
            chatStatusText.setAlpha(1f);
            chatStatusText.setTextColor(Color.parseColor("#00b7d8"));
            chatStatusText.setBackgroundResource(R.drawable.oval_bg_blue_1dp);
            chatStatusText.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    user.chatStatus = RequestStatus.REQUESTED.value;
                    updateFriendButton();

                    FenrozaApp.trackEvent("ONLINE_PEOPLE_CARD", "ADD_FRIEND");
                    ApiClient.getMainService().requestChat(user.id, "", new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            JsonElement apiResponse = (JsonElement) o;
                            JsonObject responseJsonObject = apiResponse.getAsJsonObject();
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                // show nothing
                            } else {
                                user.chatStatus = RequestStatus.BLANK.value;
                                updateFriendButton();
                                if (responseJsonObject.has("error")) {
                                    String error = responseJsonObject.get("error").getAsString();
                                    if ("DAILY_REQUEST_LIMIT_EXCEEDED".equals(error)) {
                                        FenrozaApp.showToast(getContext(), "You've exceeded your friend request limit for today. Try again tomorrow.");
                                    } else if ("USER_PRIVACY_RESTRICTED".equals(error)) {
                                        FenrozaApp.showToast(getContext(), user.firstName + " is not accepting any more friend requests");
                                    } else if ("VERIFY_ACCOUNT".equals(error)) {
                                        FenrozaApp.showDialog(getContext(), user.firstName + " accepts request only from verified users. Connect with Facebook to verify your profile now.");
                                    }
                                } else {
                                    FenrozaApp.showToast(getContext(), "Something went wrong. Try again later!");
                                }
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            FenrozaApp.showToast(getContext(), "Something went wrong. Try again later!");
                            user.chatStatus = RequestStatus.BLANK.value;
                            updateFriendButton();
                        }
                    });
                }
            });
        }
    }

    public void setOnlineStatus(boolean isOnline) {
        // INVISIBLE rather than GONE keeps the dot's space.
        onlineIndicator.setVisibility(isOnline ? VISIBLE : INVISIBLE);
    }
}
