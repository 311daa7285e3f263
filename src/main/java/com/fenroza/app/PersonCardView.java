/*
 * Shows one person as a compact card and keeps it in step with a caller-owned Gson JsonObject.
 * bind reads that map, fills the name, place and picture, and then runs three steps: the chat
 * button state, the match caption and ring, and the controls for the current mode. Match results
 * and chat status come back through Retrofit callbacks and are stored in the same map, so binding
 * that map again redraws from the stored keys without a new request. A callback only redraws the
 * card if the card is still bound to the map it started with. When presence display is on, a
 * one-shot Firebase listener reads the user's status and then detaches itself.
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
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Small card for one user, bound to the caller's JsonObject. Fetched match and chat data are written
 * back into that map, so a later bind of the same map skips those network calls. In "SELECT" mode,
 * taps toggle "is_selected" and do not open screens.
 */
public final class PersonCardView extends LinearLayout implements View.OnClickListener {
    /**
     * Presence node of the user currently bound; kept so the next bind can detach the listener
     * still waiting on the old node.
     */
    DatabaseReference databaseRef;
    /**
     * Listener attached to databaseRef; replaced on every bind while presence display is on.
     */
    ValueEventListener statusListener;
    /**
     * Map supplied by the caller and never copied, so "is_selected", "chat_status" and the match
     * keys written here are visible to the caller and survive rebinding.
     */
    JsonObject userData;
    /**
     * Optional; null means selection toggles update only the map and the checkbox.
     */
    PersonCardListener listener;
    private Context context;
    /**
     * Compared exactly with "SELECT"; any other value, including a different case, gives normal
     * mode, and a null value makes isInSelectState throw.
     */
    private String mode;
    private CircularImageView pictureView;
    private LinearLayout followingLayout;
    private TextView nameText;
    private ImageView verifiedTag;
    TextView placeText;
    private ImageView followImage;
    private ImageView checkboxImage;
    private TextView likemindedText;
    /**
     * Taken from the "id" key in bind and used by every request, intent and presence path, so bind
     * must run before any click is handled.
     */
    private String userId;
    TextView chatButton;
    ImageView onlineIndicator;

    /**
     * Inflates the layout with this view as its root and wires the click targets; nothing is bound
     * yet, so userData and userId stay null until bind.
     */
    public PersonCardView(Context context, String mode) {
        super(context);
        this.context = context;
        this.mode = mode;
        View view = LayoutInflater.from(this.context).inflate(R.layout.cardview_people_small_layout, this);
        followingLayout = (LinearLayout) view.findViewById(R.id.following_people_layout);
        likemindedText = (TextView) view.findViewById(R.id.likeminded_in_topic);
        nameText = (TextView) view.findViewById(R.id.c_people_user_name);
        placeText = (TextView) view.findViewById(R.id.c_people_user_place);
        verifiedTag = (ImageView) this.findViewById(R.id.imageview_profile_verified_tag);
        pictureView = (CircularImageView) view.findViewById(R.id.feed_post_user_picture);
        followImage = (ImageView) view.findViewById(R.id.c_follow_image);
        checkboxImage = (ImageView) view.findViewById(R.id.c_checkbox_image);
        chatButton = (TextView) view.findViewById(R.id.textview_chat_request_status);
        chatButton.setVisibility(View.VISIBLE);

        pictureView.setBorderWidth(1);
        pictureView.setShadowColor(-7829368);

        onlineIndicator = (ImageView) this.findViewById(R.id.user_online_status_indicator);

        // The following layout, picture, follow icon and checkbox share onClick, which routes on
        // the view id; the chat button gets its own listener in updateChatButton.
        followingLayout.setOnClickListener(this);
        pictureView.setOnClickListener(this);
        followImage.setOnClickListener(this);
        checkboxImage.setOnClickListener(this);

    }

    @Override
    public final void onClick(View view) {
        // Checkbox taps always toggle selection. Picture and layout taps open a screen in normal
        // mode but fall through to the toggle in select mode. Any other id, such as the follow
        // icon, does nothing.
        int id = view.getId();
        if (id != R.id.c_checkbox_image) {
            if (id != R.id.feed_post_user_picture && id != R.id.following_people_layout) {
                return;
            }
            if (!isInSelectState()) {
                // The signed-in user's own card opens the account screen; any other user opens
                // that person's profile, found by id.
                if (UserPreferences.isCurrentUserId(userId)) {
                    Intent intent = new Intent(this.context, UserAccountActivity.class);
                    this.context.startActivity(intent);
                } else {
                    Intent intent = new Intent(this.context, UserProfileActivity.class);
                    intent.putExtra("argUserID", userId);
                    this.context.startActivity(intent);
                }
                return;
            }
        }

        // JsonObject.get returns null for a missing key, so calling getAsBoolean on it throws
        // NullPointerException; the catch treats a card that was never toggled as unselected.
        boolean isTagged = false;
        try {
            isTagged = userData.get("is_selected").getAsBoolean();
        } catch (NullPointerException ex) {
            isTagged = false;
        }
        // Flips the stored flag and reports the new state. A card that was selected calls
        // onUnfollowed, and one that was not calls onFollowed.
        if (isTagged) {
            userData.addProperty("is_selected", false);
            if (listener != null) {
                listener.onUnfollowed(userId);
            }
        } else {
            userData.addProperty("is_selected", true);
            if (listener != null) {
                listener.onFollowed(userId);
            }
        }
        // Redraws the checkbox from the flag that was just written, so the image and the map stay
        // in agreement.
        updateSelectionState();
    }

    /**
     * Fills the match caption and the picture ring, either from values stored in userData or from
     * a network request whose results are written back into it.
     */
    private void getMatchDetails() {
        // On your own card the ring is drawn full (1.0), the caption shows the signed-in text and
        // the chat button is hidden; no request is sent.
        if (UserPreferences.isCurrentUserId(userId)) {
            likemindedText.setText(R.string.activity_follow_user_loggedin_user_text);
            pictureView.setCircumferenceParameters(1.0f);
            chatButton.setVisibility(GONE);
            return;
        }
        // "saved_percentage_match" marks a completed earlier fetch; the other three match keys are
        // written together with it, so updateMatchText can read all four.
        if (userData.has("saved_percentage_match")) {
            updateMatchText();
            return;
        }
        // Clears the caption and the ring before the request so a recycled card does not show the
        // previous person's match while it waits.
        chatButton.setVisibility(View.VISIBLE);
        likemindedText.setText("");
        pictureView.setCircumferenceParameters(0.0f);
        // Captures the map this request belongs to; if the card is rebound before the reply, the
        // results still go into this map but are not drawn.
        final JsonObject requestData = userData;
        ApiClient.getMainService().getOverallMatch(this.userId, new Callback() {
            // Errors are ignored, so the caption stays empty and the ring stays at 0 until the
            // next bind of an uncached map retries.
            @Override
            public final void failure(RetrofitError error) {
            }

            @Override
            public final void success(Object apiResponse, Response response) {
                JsonObject result = ((JsonElement) apiResponse).getAsJsonObject();
                // Any of the four fields missing from a passing response would make get return
                // null and the getAs call throw inside the callback.
                if (ApiClient.checkStatusPass((JsonElement) apiResponse, response)) {
                    float similarityPercentage = result.get("percentage_match").getAsFloat();
                    boolean isFriend = result.get("is_fenroza_friend").getAsBoolean();
                    int commonPrefsCount = result.get("num_common_pref").getAsInt();
                    boolean notifyMe = result.get("notify_me").getAsBoolean();
                    requestData.addProperty("saved_percentage_match", similarityPercentage);
                    requestData.addProperty("is_fenroza_friend", isFriend);
                    requestData.addProperty("num_common_pref", commonPrefsCount);
                    requestData.addProperty("notify_me", notifyMe);
                    // Reference comparison, not equality: the caption is drawn only while this
                    // card still shows the same map.
                    if (requestData == userData) {
                        updateMatchText();
                    }
                }
            }
        });
    }

    /**
     * Sets the ring from the fraction and picks one caption. The order is: friend, then "You
     * follow", then similarity of 0.5 or more, then a common-interest count, then empty.
     */
    private void updateMatchText() {
        float similarityPercentage = userData.get("saved_percentage_match").getAsFloat();
        boolean isFriend = userData.get("is_fenroza_friend").getAsBoolean();
        int commonPrefsCount = userData.get("num_common_pref").getAsInt();
        boolean notifyMe = userData.get("notify_me").getAsBoolean();

        // The fraction is scaled and truncated, not rounded. For 0.734 the ring gets 0.734, the
        // text is "73" and the caption reads "73% similar to you". For 0.3 with 4 shared
        // preferences, the caption reads "4 common interests".
        String text = "" + ((int) (100 * similarityPercentage));
        pictureView.setCircumferenceParameters(similarityPercentage);
        if (isFriend) {
            likemindedText.setText(getResources().getString(R.string.text_your_fenroza_friend));
        } else if (notifyMe) {
            likemindedText.setText("You follow");
        } else if (similarityPercentage >= 0.5f) {
            likemindedText.setText(text + "% similar to you");
        } else if (commonPrefsCount > 0) {
            likemindedText.setText(commonPrefsCount + " common interests");
        } else {
            likemindedText.setText("");
        }

    }

    /**
     * Fetches the chat status only once per map. The first bind stores BLANK and draws the button
     * at once, so a later bind of the same map, even before the reply, takes the stored branch.
     */
    private void getFriendsRequestStatus() {
        if (!userData.has("chat_status")) {
            userData.addProperty("chat_status", RequestStatus.BLANK.value);
            updateChatButton();

            final JsonObject requestData = userData;
            ApiClient.getMainService().getFriendRequestStatus(userId, new Callback() {
                @Override
                public final void failure(RetrofitError error) {
                }

                @Override
                public final void success(Object apiResponse, Response response) {
                    if (ApiClient.checkStatusPass((JsonElement) apiResponse, response)) {
                        JsonObject result = ((JsonElement) apiResponse).getAsJsonObject();
                        String chatStatus = result.get("chat_status").getAsString();
                        requestData.addProperty("chat_status", chatStatus);
                        // Users who let anyone message them are stored as APPROVED whatever
                        // chat_status the server returned, so the button shows CHAT.
                        if (result.get("allow_anyone_to_message").getAsBoolean()) {
                            requestData.addProperty("chat_status", RequestStatus.APPROVED.value);
                        }
                        // Same guard as in getMatchDetails: the status is always stored, but the
                        // button is redrawn only if this card still holds the map.
                        if (requestData == userData) {
                            updateChatButton();
                        }
                    }
                }
            });
        } else {
            // Cached path; no request is made and the button is drawn from the stored value.
            updateChatButton();
        }
    }

    /**
     * Draws the chat button from "chat_status" and installs the matching click action. APPROVED
     * opens chat, REQUESTED is inert, and null or any other value offers a friend request.
     */
    final void updateChatButton() {
        String status = userData.get("chat_status").getAsString();
        if (status == null) {
            // no status yet: offer to add friend
            chatButton.setText(TextFormatter.fromHtml("+ FRIEND"));
            chatButton.setAlpha(1.0f);
            chatButton.setTextColor(Color.parseColor("#00b7d8"));
            chatButton.setBackgroundResource(R.drawable.oval_bg_blue_1dp);

            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // Optimistic update: the button turns to PENDING before the request is sent,
                    // and the failure paths set it back to BLANK.
                    PersonCardView.this.userData.addProperty("chat_status", RequestStatus.REQUESTED.value);
                    PersonCardView.this.updateChatButton();
                    FenrozaApp.trackEvent("SMALL_PEOPLE_CARD", "ADD_FRIEND");

                    ApiClient.getMainService().requestChat(PersonCardView.this.userId, "", new Callback() {
                        @Override
                        public final void failure(RetrofitError error) {
                            // Network or HTTP failure resets the status and redraws the button, so
                            // the user can tap again.
                            FenrozaApp.showToast(PersonCardView.this.getContext(), "Something went wrong. Try again later!");
                            PersonCardView.this.userData.addProperty("chat_status", RequestStatus.BLANK.value);
                            PersonCardView.this.updateChatButton();
                        }

                        @Override
                        public final void success(Object apiResponse, Response response) {
                            JsonObject result = ((JsonElement) apiResponse).getAsJsonObject();
                            // A reply that does not pass the status check also resets to BLANK.
                            // The toast comes after the redraw and depends on the server's error
                            // code.
                            if (!ApiClient.checkStatusPass((JsonElement) apiResponse, response)) {
                                PersonCardView.this.userData.addProperty("chat_status", RequestStatus.BLANK.value);
                                String name = PersonCardView.this.userData.get("first_name").getAsString();
                                PersonCardView.this.updateChatButton();

                                // Three error codes get specific texts. An unknown code shows
                                // nothing, and only a reply with no "error" key gets the generic
                                // toast.
                                if (result.has("error")) {
                                    String error = result.get("error").getAsString();
                                    if ("DAILY_REQUEST_LIMIT_EXCEEDED".equals(error)) {
                                        FenrozaApp.showToast(PersonCardView.this.getContext(), "You've exceeded your friend request limit for today. Try again tomorrow.");
                                    } else if ("USER_PRIVACY_RESTRICTED".equals(error)) {
                                        FenrozaApp.showToast(PersonCardView.this.getContext(), name + " is not accepting any more friend requests");
                                    } else if ("VERIFY_ACCOUNT".equals(error)) {
                                        FenrozaApp.showMessage(PersonCardView.this.getContext(),
                                                name + " accepts request only from verified users. Connect with Facebook to verify your profile now.");
                                    }

                                } else {
                                    FenrozaApp.showToast(PersonCardView.this.getContext(), "Something went wrong. Try again later!");
                                }
                            }
                        }
                    });
                }
            });
        } else if (RequestStatus.APPROVED.value.equals(status)) {
            // in chat,  message
            likemindedText.setText(getResources().getString(R.string.text_your_fenroza_friend));

            // Friends get a filled CHAT button, and the caption above is replaced with the friend
            // text whatever the match text was.
            chatButton.setText("CHAT");
            chatButton.setAlpha(1.0f);
            chatButton.setTextColor(Color.parseColor("#ffffff"));
            chatButton.setBackgroundResource(R.drawable.circular_bg_blue_00b7d8);

            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    Intent intent = new Intent(PersonCardView.this.getContext(), ChatActivity.class);
                    intent.putExtra("argUserID", PersonCardView.this.userId);
                    // Passes the bound map to the chat screen as a User, next to the id, so the
                    // screen has the person's data without another fetch.
                    intent.putExtra("user_obj", new User(PersonCardView.this.userData));
                    PersonCardView.this.getContext().startActivity(intent);
                }
            });
        } else if (RequestStatus.REQUESTED.value.equals(status)) {
            // request sent,  pending
            chatButton.setText("PENDING");
            // A pending request is drawn dimmed at 0.3 alpha, and its empty listener replaces any
            // earlier action so taps do nothing.
            chatButton.setAlpha(0.3f);
            chatButton.setTextColor(Color.parseColor("#00b7d8"));
            chatButton.setBackgroundResource(R.drawable.oval_bg_blue_1dp);

            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                }
            });


        } else {
            // any other status: offer to add friend
            chatButton.setText(TextFormatter.fromHtml("+ FRIEND"));
            // Same friend-request flow as the null branch; this is the one reached for BLANK and
            // any status the code does not know.
            chatButton.setAlpha(1.0f);
            chatButton.setTextColor(Color.parseColor("#00b7d8"));
            chatButton.setBackgroundResource(R.drawable.oval_bg_blue_1dp);

            // Both friend-request listeners run the same steps: an optimistic PENDING, a tracking
            // event, then the request with rollback on error.
            chatButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    PersonCardView.this.userData.addProperty("chat_status", RequestStatus.REQUESTED.value);
                    PersonCardView.this.updateChatButton();
                    FenrozaApp.trackEvent("SMALL_PEOPLE_CARD", "ADD_FRIEND");

                    ApiClient.getMainService().requestChat(PersonCardView.this.userId, "", new Callback() {
                        @Override
                        public final void failure(RetrofitError error) {
                            FenrozaApp.showToast(PersonCardView.this.getContext(), "Something went wrong. Try again later!");
                            PersonCardView.this.userData.addProperty("chat_status", RequestStatus.BLANK.value);
                            PersonCardView.this.updateChatButton();
                        }

                        @Override
                        public final void success(Object apiResponse, Response response) {
                            JsonObject result = ((JsonElement) apiResponse).getAsJsonObject();
                            if (!ApiClient.checkStatusPass((JsonElement) apiResponse, response)) {
                                PersonCardView.this.userData.addProperty("chat_status", RequestStatus.BLANK.value);
                                String name = PersonCardView.this.userData.get("first_name").getAsString();
                                PersonCardView.this.updateChatButton();

                                if (result.has("error")) {
                                    String error = result.get("error").getAsString();
                                    if ("DAILY_REQUEST_LIMIT_EXCEEDED".equals(error)) {
                                        FenrozaApp.showToast(PersonCardView.this.getContext(), "You've exceeded your friend request limit for today. Try again tomorrow.");
                                    } else if ("USER_PRIVACY_RESTRICTED".equals(error)) {
                                        FenrozaApp.showToast(PersonCardView.this.getContext(), name + " is not accepting any more friend requests");
                                    } else if ("VERIFY_ACCOUNT".equals(error)) {
                                        FenrozaApp.showMessage(PersonCardView.this.getContext(),
                                                name + " accepts request only from verified users. Connect with Facebook to verify your profile now.");
                                    }

                                } else {
                                    FenrozaApp.showToast(PersonCardView.this.getContext(), "Something went wrong. Try again later!");
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * True only for the exact mode string "SELECT".
     */
    private boolean isInSelectState() {
        return this.mode.equals("SELECT");
    }

    /**
     * Replaces any earlier listener; passing null stops the follow and unfollow callbacks.
     */
    public final void setPeopleCardListener(PersonCardListener pAlistener) {
        this.listener = pAlistener;
    }

    /**
     * Uses INVISIBLE rather than GONE so the indicator keeps its space; GONE is set only when
     * presence display is off.
     */
    public final void setOnlieStatus(boolean status) {
        this.onlineIndicator.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Shows the controls for the mode: the checkbox in select mode, the chat button otherwise, and
     * neither on your own card.
     */
    private void updateSelectionState() {
        // Runs after getMatchDetails in bind and overrides its chat button visibility; your own
        // card hides all three controls.
        if (UserPreferences.isCurrentUserId(userId)) {
            followImage.setVisibility(View.GONE);
            chatButton.setVisibility(View.GONE);
            checkboxImage.setVisibility(View.GONE);
            return;
        }
        if (isInSelectState()) {
            chatButton.setVisibility(View.GONE);
            followImage.setVisibility(View.GONE);
            checkboxImage.setVisibility(View.VISIBLE);
            // Missing "is_selected" counts as unchecked, as in onClick.
            boolean isTagged = false;
            try {
                isTagged = userData.get("is_selected").getAsBoolean();
            } catch (NullPointerException ex) {
                isTagged = false;
            }
            if (isTagged) {
                checkboxImage.setImageResource(R.drawable.account_notification_checkbox_checked);
                // The view tag mirrors the checked state as a Boolean next to the drawable.
                checkboxImage.setTag(true);
            } else {
                checkboxImage.setImageResource(R.drawable.account_notification_checkbox);
                checkboxImage.setTag(false);
            }
        } else {
            // Normal mode shows the chat button again, which a previous select-mode or own-card
            // bind may have hidden.
            followImage.setVisibility(GONE);
            chatButton.setVisibility(View.VISIBLE);
            checkboxImage.setVisibility(GONE);
        }
    }

    /**
     * Entry point for each reuse of the card. It reads "id", "first_name", "last_name",
     * "profile_picture" and "location" as strings, so a missing key makes get return null and the
     * call throw.
     */
    public final void bind(JsonObject json) {
        this.userData = json;
        this.userId = this.userData.get("id").getAsString();
        String userName = this.userData.get("first_name").getAsString() + " " + this.userData.get("last_name").getAsString();
        String picture = this.userData.get("profile_picture").getAsString();
        this.nameText.setText(userName.trim());
        String place = this.userData.get("location").getAsString();
        // An empty or blank location clears the field; otherwise the text starts with ", " so it
        // can follow the name, for example ", Lisbon".
        if (place.trim().length() > 0) {
            this.placeText.setText(", " + place);
        } else {
            this.placeText.setText("");
        }
        // Resets to the blank picture before the async load so a recycled card does not show the
        // previous person's photo.
        this.pictureView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        ImageLoader.loadImage(this.getContext(), picture, this.pictureView);

        // This order matters: the chat status first, then the match, which may hide the chat
        // button on your own card, then the selection state, which sets the final visibility for
        // the mode.
        this.getFriendsRequestStatus();
        this.getMatchDetails();
        this.updateSelectionState();

        // Presence is shown only when the user preference allows it; otherwise the indicator is
        // removed from the layout.
        if (UserPreferences.isShowOnlineStatus()) {
            setOnlieStatus(false);
            // Detaches the listener from the previous bind so a late reply for the old user cannot
            // light this card.
            if (this.databaseRef != null) {
                this.databaseRef.removeEventListener(this.statusListener);
            }
            // Each bind points at the status node of the current userId.
            this.databaseRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/users/" + userId + "/status");
            // reads the user's presence once, then detaches itself
            this.statusListener = new ValueEventListener() {
                @Override
                public final void onDataChange(DataSnapshot snapshot) {
                    if (snapshot.getValue() != null) {
                        // Draws the status only if the snapshot comes from the node the card
                        // points at now; a value other than "Online" shows offline.
                        if (databaseRef.getRef().equals(snapshot.getRef())) {
                            final String status = snapshot.getValue().toString();
                            setOnlieStatus("Online".equals(status));
                        }
                    } else {
                        setOnlieStatus(false);
                    }
                    // A single read: the listener removes itself after the first value, so later
                    // presence changes are not shown until the next bind.
                    databaseRef.removeEventListener(statusListener);
                }

                @Override
                public final void onCancelled(DatabaseError databaseError) {
                    setOnlieStatus(false);
                    databaseRef.removeEventListener(statusListener);
                }
            };
            // addValueEventListener delivers the current value first, so together with the
            // self-removal above this works as a one-time read.
            this.databaseRef.addValueEventListener(this.statusListener);
        } else {
            // GONE, unlike setOnlieStatus, collapses the indicator's space when presence display
            // is off.
            this.onlineIndicator.setVisibility(View.GONE);
        }
    }

    /**
     * Callbacks for selection toggles; both receive the bound userId, and only onClick calls them.
     */
    public interface PersonCardListener {
        void onFollowed(String userId);

        void onUnfollowed(String userId);
    }
}
