/*
 * Shows one person in a joining list: a picture with a match ring, the name, a gender, age and
 * location line, an online dot and a match-topic label. bindProfile is the entry point. It stores
 * the profile, fills the fixed fields, and can start a one-shot read of the user's status in
 * Firebase Realtime Database. It then calls getMatchDetails, which makes an asynchronous Retrofit
 * request. The status value and the match result are applied only if the card still shows the user
 * they were requested for, because a card can be rebound while either request is pending. Tapping
 * the card or the picture opens the account screen for the current user, and the profile screen
 * for anyone else.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public class PeopleJoiningCard extends LinearLayout implements View.OnClickListener {

    /**
     * Kept with statusRef so the next bindProfile can detach the previous user's listener.
     */
    ValueEventListener statusListener;
    DatabaseReference statusRef;
    CircularImageView pictureView;
    TextView nameText;
    TextView detailText;
    TextView percentageText;
    TextView topicText;
    ImageView onlineIndicator;
    /**
     * Null until bindProfile runs. It is read by onClick, both asynchronous callbacks and
     * updateHostBadge.
     */
    protected String userId;
    protected JsonObject profile;


    public PeopleJoiningCard(Context context) {
        super(context);
        // Called during construction, so a subclass override of initViews or inflateLayout runs
        // before that subclass's own field initializers.
        initViews(context);
    }

    @Override
    public void onClick(View v) {
        if (UserPreferences.isCurrentUserId(userId)) {
            Intent intent = new Intent(getContext(), UserAccountActivity.class);
            getContext().startActivity(intent);
        } else {
            Intent intent = new Intent(getContext(), UserProfileActivity.class);
            intent.putExtra("argUserID", userId);
            getContext().startActivity(intent);
        }
    }

    protected void initViews(Context context) {
        // inflate layout
        View rootView = inflateLayout(context);

        // find views
        pictureView = (CircularImageView) rootView.findViewById(R.id.profile_picture);
        pictureView.setBorderWidth(4);
        pictureView.setShadowColor(-1);

        // touch event handling
        rootView.setOnClickListener(this);
        // The root view and the picture both lead to the same onClick.
        pictureView.setOnClickListener(this);

        nameText = (TextView) rootView.findViewById(R.id.user_name);
        detailText = (TextView) rootView.findViewById(R.id.user_detail);
        percentageText = (TextView) rootView.findViewById(R.id.percantage_match);
        topicText = (TextView) rootView.findViewById(R.id.match_topic);

        // indicators
        onlineIndicator = (ImageView) rootView.findViewById(R.id.user_online_status_indicator);
    }

    protected View inflateLayout(Context context) {
        // Inflating with this card as the root attaches the layout to the card and returns the
        // card itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.cardview_people_joining, this);
        return rootView;
    }

    private void getMatchDetails() {
        // Captures the id being requested so the callbacks can tell whether the card has since
        // been rebound.
        final String requestedId = userId;
        ApiClient.getMainService().getOverallMatch(userId, new Callback() {
            @Override
            public void success(Object result, Response response) {
                // Drops a response meant for a user this card no longer shows.
                if (!TextUtils.equals(requestedId, userId)) return;
                JsonElement apiResponse = (JsonElement) result;
                JsonObject responseJsonObject = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject matchTopicObj = responseJsonObject.getAsJsonObject("topic");
                    // Treated as a fraction. For example, 0.734 is shown as "73" after (int)(0.734
                    // * 100).
                    float matchPt = responseJsonObject.get("percentage_match").getAsFloat();
                    String matchPlace = matchTopicObj.get("topic").getAsString();
                    // Replaces the ring value drawn by bindProfile with the freshly fetched one.
                    pictureView.setCircumferenceParameters(matchPt);

                    if (UserPreferences.isCurrentUserId(userId)) {
                        topicText.setText("This is you");
                        topicText.setVisibility(View.VISIBLE);
                        percentageText.setVisibility(View.GONE);
                    } else if (matchPt > 0.0f) {
                        percentageText.setText(String.valueOf((int) (matchPt * 100f)));
                        topicText.setText("% similar to you in " + matchPlace);
                        percentageText.setVisibility(View.VISIBLE);
                        topicText.setVisibility(View.VISIBLE);
                    } else {
                        topicText.setVisibility(View.GONE);
                        percentageText.setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // On failure the labels are hidden, and the ring keeps the value from bindProfile.
                if (!TextUtils.equals(requestedId, userId)) return;
                topicText.setVisibility(View.GONE);
                percentageText.setVisibility(View.GONE);
            }
        });
    }

    public void setOnlieStatus(boolean isOnline) {
        // INVISIBLE keeps the dot's space so the layout does not shift.
        onlineIndicator.setVisibility(isOnline ? VISIBLE : INVISIBLE);
    }

    public void bindProfile(JsonObject profile) {
        this.profile = profile;
        User user = new User(profile);

        // Placeholder first so a recycled card does not briefly show the previous person's
        // picture.
        pictureView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);

        userId = user.id;
        nameText.setText(user.firstName + " " + user.lastName);
        ImageLoader.loadImage(getContext(), user.profilePicture, pictureView);
        // The profile must contain "percentage_match", or get returns null and this throws.
        float matchPt = profile.get("percentage_match").getAsFloat();
        pictureView.setCircumferenceParameters(matchPt);

        String gender = "";
        // Any other gender leaves an empty prefix. For example, "female", 25 and "Lisbon" give "F
        // 25, Lisbon", while an unknown gender gives " 25, Lisbon".
        if ("male".equals(user.gender)) gender = "M";
        else if ("female".equals(user.gender)) gender = "F";
        String detailText = gender + " " + user.age + ", " + user.location;
        this.detailText.setText(detailText);

        if (UserPreferences.isShowOnlineStatus()) {
            // Detaches the listener from the previous bind so the old user's status cannot reach
            // this card.
            if (statusRef != null) {
                statusRef.removeEventListener(statusListener);
            }
            statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://realtime-db.example/users/" + userId + "/status");
            statusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot.getValue() != null) {
                        // Ignores a snapshot that is not for the reference this card currently
                        // holds.
                        if (statusRef.getRef().equals(dataSnapshot.getRef())) {
                            String value = dataSnapshot.getValue().toString();
                            setOnlieStatus("Online".equals(value));
                        }
                    }
                    // The listener removes itself after its first callback, making this a one-time
                    // read rather than a live subscription.
                    statusRef.removeEventListener(this);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    setOnlieStatus(false);
                    statusRef.removeEventListener(this);
                }
            };
            statusRef.addValueEventListener(statusListener);
        } else
            onlineIndicator.setVisibility(View.GONE);

        // Runs whether or not online status is shown.
        getMatchDetails();
    }

    public final void updateHostBadge(String loggedInHostId) {
        // loggedInHostId must be non-null. A card that was never bound has a null userId, so the
        // badge is hidden.
        findViewById(R.id.host_capsule).setVisibility(loggedInHostId.equals(userId) ? VISIBLE : GONE);
    }
}
