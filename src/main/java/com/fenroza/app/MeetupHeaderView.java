/*
 * Inflates the meetup header layout into this vertical LinearLayout and caches its child views in
 * fields, so every later setter writes straight to a view. The screen must set meetup, creatorId,
 * isOnline and liveStatus before binding, since bindInfo, getMatchDetails, bindActions and
 * setJoinStatus read them. The meetup JsonObject is shared state: the join click handler rewrites
 * its "meetup_request_status" and redraws through setJoinStatus. The nested callback classes each
 * hold the header and reveal the picture, its gradient or the host's online dot when an image load
 * or the realtime database reports.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.meetups.MeetupRequestsListActivity;
import com.fenroza.app.features.meetups.UsersJoiningMeetupActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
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
 * The top of a meetup's screen, shown as the comment list's header: the meetup's picture, title,
 * host and match, who is online, the join or manage action and the comment count. The screen
 * fills the fields from the meetup it loads and calls bindInfo, getMatchDetails and bindActions.
 */
public class MeetupHeaderView extends LinearLayout {

    /** Makes the small picture of a user shown in the online row. */
    public static class UserViewFactory {
        /**
         * The side is 32 density-independent pixels turned into pixels and truncated by the int
         * cast, so density 2.0 gives a 64 by 64 square and density 1.5 gives 48.
         */
        public View createUserView(Context context, User user) {
            ImageView view = new ImageView(context);
            int size = (int) (32 * context.getResources().getDisplayMetrics().density);
            view.setLayoutParams(new LinearLayout.LayoutParams(size, size));
            ImageLoader.loadImage(context, user.profilePicture, view);
            return view;
        }
    }

    public JsonObject meetup;
    public boolean isOnline;
    public String liveStatus;
    public String creatorId;
    public final HashMap<String, User> onlineUsers = new HashMap<String, User>();
    public final UserViewFactory userViewFactory = new UserViewFactory();
    public DatabaseReference statusRef;
    public ValueEventListener statusListener;

    public final TextView titleText;
    public final TextView creatorNameText;
    public final ImageView creatorPic;
    public final ImageView meetupImage;
    public final View joinAction;
    public final TextView joinActionText;
    public final View joinActionIcon;
    public final View manageAction;
    public final View onlineStatusView;
    public final View onlineUsersContainer;
    public final LinearLayout onlineUsersList;
    final TextView matchText;
    final TextView commentsCountText;
    final TextView onlineCountText;
    final TextView endTimeText;
    final TextView goingText;

    public MeetupHeaderView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        LayoutInflater.from(context).inflate(R.layout.meetup_header_view, this);
        titleText = (TextView) findViewById(R.id.textview_meetup_title);
        creatorNameText = (TextView) findViewById(R.id.textview_meetup_creator_name);
        creatorPic = (ImageView) findViewById(R.id.user_profile_pic);
        meetupImage = (ImageView) findViewById(R.id.imageview_meetup_image);
        joinAction = findViewById(R.id.meetup_join_action);
        joinActionText = (TextView) findViewById(R.id.textview_meetup_join_action);
        joinActionIcon = findViewById(R.id.imageview_meetup_join_tick);
        manageAction = findViewById(R.id.meetup_manage);
        onlineStatusView = findViewById(R.id.user_online_status_indicator);
        onlineUsersContainer = findViewById(R.id.online_user_layout);
        onlineUsersList = (LinearLayout) findViewById(R.id.online_users_list);
        matchText = (TextView) findViewById(R.id.textview_meetup_match);
        commentsCountText = (TextView) findViewById(R.id.textview_meetup_comments_count);
        onlineCountText = (TextView) findViewById(R.id.textview_meetup_online_count);
        endTimeText = (TextView) findViewById(R.id.textview_meetup_end_time);
        goingText = (TextView) findViewById(R.id.textview_meetup_going);
        findViewById(R.id.textview_meetup_load_more).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The label changes before the hook runs so the tap shows at once; nothing here
                // resets it, so setLoadingMore(false) must be called when the page arrives.
                setLoadingMore(true);
                onLoadMoreComments();
            }
        });
    }

    /** Asks for the page of older comments; the screen overrides it. */
    public void onLoadMoreComments() {
    }

    /** While older comments load, the load action says so. */
    public void setLoadingMore(boolean loading) {
        ((TextView) findViewById(R.id.textview_meetup_load_more)).setText(loading ? "Loading..." : "Load older comments");
    }

    /** The load action shows only while older comments remain. */
    public void setHasMoreComments(boolean hasMore) {
        // GONE rather than INVISIBLE, so the header takes no space for the action once every
        // comment is loaded.
        findViewById(R.id.textview_meetup_load_more).setVisibility(hasMore ? VISIBLE : GONE);
    }

    public void setCommentsCount(int count) {
        commentsCountText.setText(count + " comments");
    }

    public void setOnlineUserCount(int count) {
        onlineCountText.setText(count + " online");
    }

    public void showLiveState() {
        endTimeText.setVisibility(VISIBLE);
        joinActionText.setText("ENTER");
    }

    public void showEndedState() {
        endTimeText.setText("ENDED");
        joinAction.setEnabled(false);
    }

    /** seconds left until a live meetup ends, as h:mm:ss. */
    public void setEndTimeText(int seconds) {
        // Whole hours, then minutes and seconds padded to two digits, so 3725 seconds reads "Ends
        // in 1:02:05".
        endTimeText.setText(String.format("Ends in %d:%02d:%02d", seconds / 3600, (seconds % 3600) / 60, seconds % 60));
    }

    /** The join action for the user's request status: JOIN, REQUESTED or GOING (APPROVED). */
    public void setJoinStatus(String status) {
        // APPROVED is checked before REQUESTED, and a null or empty status falls through to the
        // last branch, which is also the state the join handler restores after a failed request.
        if (!TextUtils.isEmpty(status) && JoinRequestStatus.APPROVED.value.equals(status)) {
            joinActionText.setText(R.string.meetup_going);
            joinActionText.setTextColor(Color.parseColor("#ffffff"));
            joinActionIcon.setVisibility(VISIBLE);
            joinAction.setBackgroundResource(R.drawable.circular_button_green_83c10b);
        } else if (!TextUtils.isEmpty(status) && JoinRequestStatus.REQUESTED.value.equals(status)) {
            joinActionText.setText(R.string.meetup_requested);
            joinActionText.setTextColor(Color.parseColor("#00b7d8"));
            joinActionIcon.setVisibility(GONE);
            joinAction.setBackgroundResource(R.drawable.oval_bg_white_1dp_eo);
        } else {
            // The default label reads isOnline and liveStatus, so a meetup with isOnline true and
            // liveStatus "LIVE" shows ENTER, and every other case shows JOIN.
            joinActionText.setText(isOnline && "LIVE".equals(liveStatus) ? "ENTER" : "JOIN");
            joinActionText.setTextColor(Color.parseColor("#ffffff"));
            joinActionIcon.setVisibility(GONE);
            joinAction.setBackgroundResource(R.drawable.circular_bg_blue_00b7d8);
        }
    }

    /** How many go and when the meetup was posted. */
    public void bindInfo() {
        // meetup must already be set and hold an integer "num_going"; 4 shows as "4 going".
        goingText.setText(meetup.get("num_going").getAsInt() + " going");
    }

    /** The match with the host, for another user's meetup. */
    public void getMatchDetails() {
        // For the user's own meetup a fixed label is shown and no request is sent.
        if (UserPreferences.isCurrentUserId(creatorId)) {
            matchText.setText(R.string.created_by_you);
            return;
        }
        // Cleared first, so the text from an earlier bind does not stay while the request runs; if
        // the call fails or neither rule below matches, it stays empty.
        matchText.setText("");
        String topicId = meetup.getAsJsonObject("topic").get("id").getAsString();
        ApiClient.getMainService().getTopicMatch(creatorId, topicId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement result, Response response) {
                if (!ApiClient.checkStatusPass(result, response)) {
                    return;
                }
                JsonObject data = result.getAsJsonObject();
                float match = data.get("percentage_match").getAsFloat();
                int common = data.get("num_common_pref").getAsInt();
                // A percentage of at least 0.5 wins: 0.72 shows "72%" followed by the
                // similar-to-you text; 0.3 with 3 common preferences shows "3 common interests";
                // 0.3 with none leaves the text empty.
                if (match >= .5) {
                    matchText.setText((int) (match * 100) + "% " + getContext().getString(R.string.similar_to_you));
                } else if (common > 0) {
                    matchText.setText(common + " common interests");
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });
    }

    /**
     * Join sends a request for a meetup the user has not asked to join; manage opens the host's
     * request list; the going count opens who joins.
     */
    public void bindActions() {
        // The id is read once at bind time and captured by all three click listeners.
        final String meetupId = meetup.get("id").getAsString();
        joinAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String status = meetup.get("meetup_request_status").getAsString();
                // A tap does nothing once any request status exists or the meetup is expired, so a
                // request is sent only from the empty state.
                if (!TextUtils.isEmpty(status) || meetup.get("is_expired").getAsBoolean()) {
                    return;
                }
                // The status is set to REQUESTED in the JSON and on screen before the call, so a
                // second tap during the request stops at the guard above.
                meetup.addProperty("meetup_request_status", JoinRequestStatus.REQUESTED.value);
                setJoinStatus(JoinRequestStatus.REQUESTED.value);
                ApiClient.getMainService().joinMeetup(meetupId, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement result, Response response) {
                        if (ApiClient.checkStatusPass(result, response)) {
                            // The server's status replaces the local guess, so an immediate
                            // approval shows GOING.
                            String status = result.getAsJsonObject().get("meetup_request_status").getAsString();
                            meetup.addProperty("meetup_request_status", status);
                            setJoinStatus(status);
                        } else {
                            // Any failure resets the status to empty, which shows the default
                            // button and lets the guard above pass again for a retry.
                            meetup.addProperty("meetup_request_status", "");
                            setJoinStatus("");
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        meetup.addProperty("meetup_request_status", "");
                        setJoinStatus("");
                        // Unlike the failed-status branch, a network failure also tells the user
                        // with a toast.
                        FenrozaApp.showToast(getContext(), "Could not send the request");
                    }
                });
            }
        });
        manageAction.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), MeetupRequestsListActivity.class);
                intent.putExtra("meetupId", meetupId);
                getContext().startActivity(intent);
            }
        });
        goingText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UsersJoiningMeetupActivity.class);
                intent.putExtra("meetupId", meetupId);
                // The host id goes along with the meetup id so the list of joining users can tell
                // the host apart.
                intent.putExtra("meetupHostId", creatorId);
                getContext().startActivity(intent);
            }
        });
    }

    /** The meetup's picture has loaded: it shows, under a gradient that keeps the title readable. */
    public static final class MeetupImageLoadCallback extends ImageLoadCallback {
        final MeetupHeaderView header;

        public MeetupImageLoadCallback(MeetupHeaderView header) {
            this.header = header;
        }

        @Override
        public void onSuccess() {
            // The gradient is shown together with the picture, so a meetup without a loaded image
            // has neither.
            header.meetupImage.setVisibility(View.VISIBLE);
            header.findViewById(R.id.linearlayout_feed_meetup_image_gradient).setVisibility(View.VISIBLE);
        }
    }

    /** The preview picture has loaded: it shows until the full picture replaces it. */
    public static final class PreviewImageLoadCallback extends ImageLoadCallback {
        final MeetupHeaderView header;

        public PreviewImageLoadCallback(MeetupHeaderView header) {
            this.header = header;
        }

        @Override
        public void onSuccess() {
            // Same effect as the full-picture callback, so whichever load succeeds first makes the
            // picture area visible.
            header.meetupImage.setVisibility(View.VISIBLE);
            header.findViewById(R.id.linearlayout_feed_meetup_image_gradient).setVisibility(View.VISIBLE);
        }
    }

    /** The host's status in the realtime database: the dot shows while it is "Online". */
    public static final class HostStatusListener implements ValueEventListener {
        final MeetupHeaderView header;

        public HostStatusListener(MeetupHeaderView header) {
            this.header = header;
        }

        @Override
        public void onDataChange(DataSnapshot dataSnapshot) {
            Object status = dataSnapshot.getValue();
            // A missing value at the path gives null and hides the dot; otherwise the value's text
            // must equal "Online" exactly, case included.
            header.onlineStatusView.setVisibility(status != null && "Online".equals(status.toString()) ? View.VISIBLE : View.GONE);
        }

        @Override
        public void onCancelled(DatabaseError databaseError) {
            // When the listener is cancelled the host is shown as not online rather than keeping
            // the last state.
            header.onlineStatusView.setVisibility(View.GONE);
        }
    }
}
