/*
 * Shows one meetup from a JSON object as a feed card: host, title, image, location, attendees, the
 * join or manage button and, for online meetups, a header that is live, ended or counting down to
 * the start. The constructor inflates one of two layouts and wires click handlers that read the
 * bound meetup, so bindMeetup has to run before the card can be tapped. bindMeetup fills every
 * view and can run again when the card shows another meetup, so it resets text, colors and
 * listeners that an earlier bind changed. Tapping join updates the button and the meetup's request
 * status at once, and puts both back if the server call fails. An online card runs a pulse
 * animation or a one-second countdown, and when online status is shown a database listener follows
 * the host's presence; these start on bind or attach and stop on detach or the next bind.
 */
package com.fenroza.app;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.OverlappingQueueLayout;
import com.fenroza.app.datamodel.Activity;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.meetups.MeetupDetailsActivity;
import com.fenroza.app.features.meetups.MeetupRequestsListActivity;
import com.fenroza.app.features.meetups.UsersJoiningMeetupActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.joooonho.SelectableRoundedImageView;
import com.rove.travel.app.R;

import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class MeetupFeedCardView extends LinearLayout {
    private ImageView activityIcon;
    SelectableRoundedImageView meetupImage;
    TextView titleText;
    private TextView activityText;
    TextView locationText;
    private TextView usernameText;
    private TextView matchText;
    ImageView onlineIndicator;
    private CircularImageView userPic;
    OverlappingQueueLayout attendingRow;
    private TextView attendeeCountText;
    private ImageView joinTick;
    private TextView joinActionText;
    private View joinButton;
    /**
     * Request status read from the meetup on the last bind of a meetup that is neither the user's
     * own nor expired.
     */
    private String joinStatus;
    /**
     * Id of the meetup's creator, set by bindMeetup and read by the profile, attendee-list and
     * match handlers.
     */
    private String hostId;
    private View cardView;
    LinearLayout followingPrefLayout;
    TextView followersText;
    TextView prefText;
    /**
     * Meetup shown by the card; the click handlers and the join callback read and write it, so it
     * must be set by bindMeetup before any tap.
     */
    JsonObject meetup;
    /**
     * Set from num_going by populateAttendees, not from the size of users_going.
     */
    int goingCount = 0;
    private View manageButton;
    View startsInContainer;
    View ongoingContainer;
    View liveIcon;
    TextView liveStatusText;
    TextView liveTitleText;
    /**
     * Whether the bound meetup is online; false until the first bind, so onAttachedToWindow does
     * not start the time state on an unbound card.
     */
    private boolean isOnline;
    /**
     * LIVE, ENDED or another value from DateTimeUtils.liveStatus; refreshed only for online
     * meetups, the only case where setJoinStatus reads it.
     */
    private String liveStatus;
    TextView startTimeText;
    TextView countdownText;
    /**
     * Seconds left before an upcoming online meetup starts, counted down by the timer once per
     * second.
     */
    int countdownSeconds;
    /**
     * Timer of the running countdown, or null when none runs; the posted ticks compare it with
     * their own timer to drop ticks of one that was stopped.
     */
    Timer countdownTimer;
    LinearLayout headerLayout;
    /**
     * Presence reference of the current host and the listener registered on it; both are replaced
     * on each bind and the listener is removed and re-added with attach and detach.
     */
    DatabaseReference statusRef;
    ValueEventListener statusListener;
    /**
     * Pulse animation of the live icon, kept so stopTimeState can cancel it.
     */
    ValueAnimator liveAnimator;
    /**
     * Manage label text and colors as inflated, captured on the first bind of the user's own
     * meetup so a later bind can undo the red EXPIRED label.
     */
    private CharSequence manageDefaultText;
    private ColorStateList manageDefaultColors;

    public MeetupFeedCardView(Context ctx, boolean isOnlineMeetup) {
        super(ctx);

        // Online and offline meetups use different layouts that share the view ids looked up
        // below; inflating into this card returns the card itself, so root and this find the same
        // views.
        View root = isOnlineMeetup ?
                LayoutInflater.from(ctx).inflate(R.layout.card_feed_online_meetup, this) :
                LayoutInflater.from(ctx).inflate(R.layout.cardview_feed_meetup, this);

        this.activityIcon = (ImageView) findViewById(R.id.imageview_feed_meetup_activity_icon);

        this.meetupImage = (SelectableRoundedImageView) findViewById(R.id.selectablerounded_imageview_feed_meetup_image);

        this.titleText = (TextView) findViewById(R.id.textview_feed_meetup_title);
        this.titleText.setTypeface(null, Typeface.BOLD);

        this.activityText = (TextView) findViewById(R.id.textview_feed_meetup_activity_text);
        this.locationText = (TextView) findViewById(R.id.textview_feed_meetup_location);

        this.usernameText = (TextView) findViewById(R.id.textview_feed_meetup_username);
        this.usernameText.setTypeface(null, Typeface.BOLD);

        this.matchText = (TextView) findViewById(R.id.textview_feed_meetup_usermatch);
        this.onlineIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);

        this.userPic = (CircularImageView) findViewById(R.id.circular_imageview_feed_meetup_userpic);
        // Border width of the host picture, whose ring getMatchDetails later fills by the match
        // fraction.
        this.userPic.setBorderWidth(4);

        this.attendeeCountText = (TextView) findViewById(R.id.textview_feed_meetup_attendee_count);

        this.joinTick = (ImageView) findViewById(R.id.imageview_feed_meetup_join_tick);
        this.joinActionText = (TextView) findViewById(R.id.textview_feed_meetup_join_action);
        this.joinButton = findViewById(R.id.linearlayout_feed_meetup_join);

        this.attendingRow = (OverlappingQueueLayout) findViewById(R.id.meetup_attending_row);
        this.followingPrefLayout = (LinearLayout) findViewById(R.id.ll_num_following_pref);
        this.followersText = (TextView) findViewById(R.id.textview_num_followers);
        this.prefText = (TextView) findViewById(R.id.textview_meetup_pref);

        this.cardView = findViewById(R.id.linearlayout_feed_meetup_card);
        this.cardView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String meetupID = meetup.get("id").getAsString();
            }
        });

        // The host picture, name and match line all lead to the same place: the account screen
        // when the host is the current user, otherwise the host's profile with argUserID set to
        // hostId.
        this.userPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = getContext();
                if (UserPreferences.isCurrentUserId(hostId)) {
                    ctx.startActivity(new Intent(ctx, UserAccountActivity.class));
                } else {
                    Intent intent = new Intent(ctx, UserProfileActivity.class);
                    intent.putExtra("argUserID", hostId);
                    ctx.startActivity(intent);
                }
            }
        });

        this.usernameText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = getContext();
                if (UserPreferences.isCurrentUserId(hostId)) {
                    ctx.startActivity(new Intent(ctx, UserAccountActivity.class));
                } else {
                    Intent intent = new Intent(ctx, UserProfileActivity.class);
                    intent.putExtra("argUserID", hostId);
                    ctx.startActivity(intent);
                }
            }
        });

        this.matchText.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Context ctx = getContext();
                if (UserPreferences.isCurrentUserId(hostId)) {
                    ctx.startActivity(new Intent(ctx, UserAccountActivity.class));
                } else {
                    Intent intent = new Intent(ctx, UserProfileActivity.class);
                    intent.putExtra("argUserID", hostId);
                    ctx.startActivity(intent);
                }
            }
        });

        // Join flow: an expired meetup or one already requested or approved only opens the
        // details; otherwise the card turns to requested at once, before the server answers, and
        // the failure callback reverts it.
        this.joinButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String id = meetup.get("id").getAsString();
                String currentStatus = meetup.get("meetup_request_status").getAsString();


                String nextStatus;
                // Keeping the current status in these cases means the write at the end of the
                // handler leaves the meetup unchanged.
                if (meetup.get("is_expired").getAsBoolean()
                        || JoinRequestStatus.REQUESTED.value.equals(currentStatus)
                        || JoinRequestStatus.APPROVED.value.equals(currentStatus)) {
                    nextStatus = currentStatus;
                    openMeetupDetails();
                } else {
                    nextStatus = JoinRequestStatus.REQUESTED.value;
                    // The toast depends on the mode: an online meetup that is live also opens the
                    // details, one not yet live promises a notice at the start, an offline one
                    // shows the string resource.
                    if(isOnline) {
                        if("LIVE".equals(liveStatus)) {
                            openMeetupDetails();
                            FenrozaApp.showToast(getContext(), "You are joining.");
                        } else {
                            FenrozaApp.showToast(getContext(), "You are joining. We will notify you once the event starts.");
                        }
                    } else {
                        FenrozaApp.showToastResource(getContext(), R.string.toast_on_join_meetup);
                    }
                    FenrozaApp.trackUserAction(getContext().getApplicationContext(), "Join Meetup");
                    ApiClient.getMainService().joinMeetup(id, new Callback() {
                        @Override
                        public void success(Object o, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // On failure the button and the stored status both go back to empty,
                            // so the next tap tries to join again.
                            FenrozaApp.showToastResource(getContext(), R.string.error_occured);
                            setJoinStatus("");
                            meetup.addProperty("meetup_request_status", "");
                        }
                    });
                    // Runs right after the call is queued, so the button shows the requested state
                    // while the request is pending.
                    setJoinStatus(nextStatus);
                }

                // Keeps the meetup object in step with the button so the next tap and the next
                // bind see the new status.
                meetup.addProperty("meetup_request_status", nextStatus);
            }
        });

        this.manageButton = findViewById(R.id.meetup_manage);
        // The manage button, shown only to the host, opens the details of an expired meetup and
        // otherwise the list of join requests for it.
        this.manageButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String meetupID = meetup.get("id").getAsString();
                if(meetup.get("is_expired").getAsBoolean()) {
                    openMeetupDetails();
                } else {
                    getContext().startActivity(new Intent(getContext(),
                            MeetupRequestsListActivity.class).
                            putExtra("meetupId", meetupID));
                }
            }
        });

        // The attendee area opens the list of people joining, passing the host id along with the
        // meetup id.
        findViewById(R.id.meetup_attendee_container).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String meetupId = meetup.get("id").getAsString();
                Intent i = new Intent(getContext(), UsersJoiningMeetupActivity.class);
                i.putExtra("meetupId", meetupId);
                i.putExtra("meetupHostId", hostId);
                getContext().startActivity(i);
            }
        });

        // A view keeps only one click listener, so this replaces the one set on the same card view
        // above; tapping the card opens the meetup details.
        root.findViewById(R.id.linearlayout_feed_meetup_card)
                .setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openMeetupDetails();
                    }
                });
    }

    /**
     * Builds the location line from the meetup's locations array, which must be present. For each
     * of AREA, CITY and BUSINESS the last place of that type wins; the line joins business and
     * area, e.g. business Cafe and area Soho give "Cafe, Soho", area alone gives "Soho". The row
     * is hidden first and stays hidden for online meetups or when both names are empty, so a
     * rebind never leaves an old location showing.
     */
    private void updateLocation() {

        View llLocation = findViewById(R.id.linearlayout_feed_meetup_location);
        llLocation.setVisibility(View.GONE);
        locationText.setText("");
        JsonArray jsonArray = meetup.getAsJsonArray("locations");
        String areaName = "";
        String cityName = "";
        String businessName = "";
        for (int i = 0; i < jsonArray.size(); i++) {
            Place place = new Place((JsonObject) jsonArray.get(i));
            if ("AREA".equals(place.getType())) {
                areaName = place.getName();
            }
            if ("CITY".equals(place.getType())) {
                cityName = place.getName();
            }
            if ("BUSINESS".equals(place.getType())) {
                businessName = place.getName();
            }
        }

        StringBuilder locationStr = new StringBuilder("");
        if (businessName.length() > 0) locationStr.append(businessName);
        if (areaName.length() > 0) {
            if (businessName.length() > 0) {
                locationStr.append(", ");
            }
            locationStr.append(areaName);
        }

        if (!isOnline && locationStr.toString().length() > 0) {
            llLocation.setVisibility(View.VISIBLE);
            locationText.setText(locationStr);
        }
    }

    /**
     * Paints the join button for a request status. A non-empty status goes through
     * JoinRequestStatus.valueOf, which looks it up by constant name and throws
     * IllegalArgumentException for any other string; an empty or null status gives the plain join
     * look.
     */
    final void setJoinStatus(String statusString) {
        if (!TextUtils.isEmpty(statusString)) {
            // Only APPROVED and REQUESTED have cases; any other constant matches neither and
            // leaves the button as it was.
            switch (JoinRequestStatus.valueOf(statusString)) {
                case APPROVED:
                    // For online meetups approved and requested look the same: ENTER without a
                    // tick while live, JOINING with a tick before, both on the green button.
                    if(isOnline) {
                        if("LIVE".equals(liveStatus)) {
                            joinTick.setVisibility(View.GONE);
                            joinActionText.setText("ENTER");
                        } else {
                            joinTick.setVisibility(View.VISIBLE);
                            joinActionText.setText("JOINING");
                        }
                        joinActionText.setTextColor(Color.parseColor("#ffffff"));
                        joinButton.setBackgroundResource(R.drawable.circular_button_green_83c10b);
                    } else {
                        joinActionText.setText(R.string.meetup_going);
                        joinActionText.setTextColor(Color.parseColor("#ffffff"));
                        joinTick.setVisibility(View.VISIBLE);
                        joinButton.setBackgroundResource(R.drawable.circular_button_green_83c10b);
                    }
                    break;
                // Offline, a pending request shows the requested text in blue on a white oval,
                // unlike the green going state.
                case REQUESTED:
                    if(isOnline) {
                        if("LIVE".equals(liveStatus)) {
                            joinTick.setVisibility(View.GONE);
                            joinActionText.setText("ENTER");
                        } else {
                            joinTick.setVisibility(View.VISIBLE);
                            joinActionText.setText("JOINING");
                        }
                        joinActionText.setTextColor(Color.parseColor("#ffffff"));
                        joinButton.setBackgroundResource(R.drawable.circular_button_green_83c10b);
                    } else {
                        joinActionText.setText(R.string.meetup_requested);
                        joinActionText.setTextColor(Color.parseColor("#00b7d8"));
                        joinTick.setVisibility(View.GONE);
                        joinButton.setBackgroundResource(R.drawable.oval_bg_white_1dp_eo);
                    }
                    break;
            }
        } else {
            // No request yet: ENTER while an online meetup is live, otherwise JOIN, on the blue
            // button.
            if(isOnline) {
                if("LIVE".equals(liveStatus)) {
                    joinActionText.setText("ENTER");
                } else {
                    joinActionText.setText("JOIN");
                }
            } else {
                joinActionText.setText("JOIN");
            }
            joinActionText.setTextColor(Color.parseColor("#ffffff"));
            joinTick.setVisibility(View.GONE);
            joinButton.setBackgroundResource(R.drawable.circular_bg_blue_00b7d8);
        }
    }

    /**
     * Fills the match line under the host name and the ring around the host picture. For another
     * user's meetup it clears both, then asks the server how the host matches the current user on
     * the meetup's topic; for the user's own meetup it shows the created-by-you text with a full
     * ring.
     */
    private void getMatchDetails() {
        if (!UserPreferences.getUserId().equals(hostId)) {
            matchText.setText("");
            userPic.setCircumferenceParameters(0);
            String topicId = this.meetup.getAsJsonObject("topic").get("id").getAsString();
            // Remembers which meetup the request was for; if the card is bound to another meetup
            // before the answer comes, the identity check below drops the answer.
            final JsonObject requestMeetup = this.meetup;
            ApiClient.getMainService().getTopicMatch(hostId, topicId, new Callback() {
                @Override
                public void success(Object result, Response response) {
                    if (requestMeetup != meetup) return;
                    JsonElement apiResponse = (JsonElement) result;
                    JsonObject data = apiResponse.getAsJsonObject();
                    boolean statusPassed = ApiClient.checkStatusPass(apiResponse, response);
                    if (!statusPassed) return;
                    boolean areFenrozaFriends = data.get("is_fenroza_friend").getAsBoolean();
                    float percentageMatch = data.get("percentage_match").getAsFloat();
                    int commonPrefrences = data.get("num_common_pref").getAsInt();
                    boolean followedByMe = data.get("notify_me").getAsBoolean();
                    // Whole percent, truncated: a match of 0.734 gives 73.
                    String percentage = (int) (percentageMatch * 100) + "";
                    // The ring takes the raw fraction whatever text is chosen below.
                    userPic.setCircumferenceParameters(percentageMatch);
                    // One line is chosen in order of priority: friends, followed by the user, a
                    // match of at least half, common interests, else empty. Example: not friends,
                    // not followed, 0.734 gives "73% " plus the similar-to-you string; 0.3 with 2
                    // common preferences gives "2 common interests".
                    if (areFenrozaFriends) {
                        matchText.setText(getResources().getString(R.string.text_your_fenroza_friend));
                        return;
                    }
                    if (followedByMe) {
                        matchText.setText("You follow");
                        return;
                    }
                    if (percentageMatch >= .5) {
                        matchText.setText(percentage + "% " + getContext().getString(R.string.similar_to_you));
                        return;
                    }
                    if (commonPrefrences > 0) {
                        matchText.setText(commonPrefrences + " common interests");
                        return;
                    }
                    matchText.setText("");
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } else {
            matchText.setText(R.string.created_by_you);
            userPic.setCircumferenceParameters(1);
        }
    }

    /**
     * Rebuilds the attendee row: up to three avatars from users_going followed by the total from
     * num_going. With 5 going and 5 users listed the row shows three pictures and "5". The row is
     * emptied first so a rebind does not append to the old avatars.
     */
    private void populateAttendees() {
        this.goingCount = this.meetup.get("num_going").getAsInt();
        // Taps on the row or on any avatar are forwarded to the attendee container, whose handler
        // opens the list of people joining.
        final View.OnClickListener attendeeListClick = new OnClickListener() {
            @Override
            public void onClick(View v) {
                findViewById(R.id.meetup_attendee_container).performClick();
            }
        };
        JsonArray usersGoing = this.meetup.getAsJsonArray("users_going");
        // Avatars overlap by the 8dp padding dimension, converted to whole pixels.
        attendingRow.setOverlap((int) getResources().getDimension(R.dimen.card_view_content_vertical_padding_8dp));
        attendingRow.setOnClickListener(attendeeListClick);
        attendingRow.removeAllViews();
        attendingRow.setVisibility(VISIBLE);
        followingPrefLayout.setVisibility(GONE);

        for (int i = 0; i < Math.min(usersGoing.size(), 3); i++) {
            View joineeView = LayoutInflater.from(getContext())
                    .inflate(R.layout.meetup_joinee_user_circle, null);
            CircularImageView userpic = (CircularImageView) joineeView.findViewById(R.id.user_pic);
            userpic.setBorderWidth(1);
            userpic.setOnClickListener(attendeeListClick);
            String picUrl = ((JsonObject) usersGoing.get(i)).get("profile_picture").getAsString();
            ImageLoader.loadImage(getContext(), picUrl, userpic);
            attendingRow.addView(joineeView);
        }

        View view = LayoutInflater.from(getContext())
                .inflate(R.layout.meetup_joinee_count_text, null);
        TextView attedingCountTextView = (TextView) view
                .findViewById(R.id.textview_feed_meetup_attendee_count);
        attedingCountTextView.setText(String.valueOf(goingCount));
        // The count view sits centred vertically after the avatars.
        RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
                LayoutParams.WRAP_CONTENT,
                LayoutParams.WRAP_CONTENT);
        lp.addRule(RelativeLayout.CENTER_VERTICAL);
        attendingRow.addView(view, lp);
    }

    /**
     * Sets the header of an online meetup from its start and end times. Anything the last call
     * started is stopped first, then the header is drawn as live with a pulsing icon, as ended in
     * grey and red, or as upcoming with a date and time; under an hour before the start, a
     * countdown replaces them.
     */
    final void updateTimeState() {
        stopTimeState();
        String startTime = meetup.get("start_time").getAsString();
        String endTime = meetup.get("end_time").getAsString();
        liveStatus = DateTimeUtils.liveStatus(startTime, endTime);
        headerLayout = (LinearLayout) findViewById(R.id.meetup_header_ll);

        startsInContainer = findViewById(R.id.ll_starts_in);
        startsInContainer.setVisibility(GONE);

        ongoingContainer = findViewById(R.id.ll_ongoing);
        ongoingContainer.setVisibility(GONE);

        liveIcon = findViewById(R.id.imageview_live_meetup);
        liveIcon.setVisibility(VISIBLE);

        liveStatusText = (TextView) findViewById(R.id.textview_meetup_live_status);

        startTimeText = (TextView) findViewById(R.id.timestamp_text1);
        countdownText = (TextView) findViewById(R.id.timestamp_text2);
        countdownText.setTypeface(countdownText.getTypeface(), Typeface.BOLD);

        liveTitleText = (TextView) findViewById(R.id.textview_live_meetup_title);

        // White text is the default for the live and upcoming headers; the ended branch overrides
        // it, and resetting here undoes those colors when the state changes.
        liveStatusText.setTextColor(Color.parseColor("#ffffff"));
        liveTitleText.setTextColor(Color.parseColor("#ffffff"));
        activityText.setTextColor(Color.parseColor("#ffffff"));

        if ("LIVE".equals(liveStatus)) {
            headerLayout.setBackgroundResource(R.drawable.feedcard_meetup_header_bgr_green);
            liveIcon.setVisibility(VISIBLE);
            ongoingContainer.setVisibility(VISIBLE);
            liveStatusText.setText("LIVE");

            // Animation code
            final View pointer = findViewById(R.id.imageview_live_meetup);
            // Growth added to the icon's scale at the ends of each cycle.
            final Float a = 0.5f; // the amount-of-grow variant
            // Linear 0 to 1 over two seconds, restarting forever.
            ValueAnimator pulseAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(2000);
            pulseAnimator.setInterpolator(new LinearInterpolator());
            pulseAnimator.setRepeatMode(ValueAnimator.RESTART);
            pulseAnimator.setRepeatCount(ValueAnimator.INFINITE);
            pulseAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float percent = (float) animation.getAnimatedValue();
                    // First half: scale 1.5 minus the value, shrinking from 1.5 to 1.0; second
                    // half: 0.5 plus the value, growing from 1.0 back to 1.5. At 0.25 the scale is
                    // 1.25, at 0.75 it is also 1.25.
                    if (percent >= 0.5f) {
                        pointer.setScaleX(a + percent);
                        pointer.setScaleY(a + percent);
                    } else {
                        pointer.setScaleX(1f + a - percent);
                        pointer.setScaleY(1f + a - percent);
                    }
                }
            });
            // Stored so the next updateTimeState or a detach can cancel it.
            liveAnimator = pulseAnimator;
            pulseAnimator.start();
            // While live, the button is painted as requested, which for an online meetup shows
            // ENTER.
            setJoinStatus(JoinRequestStatus.REQUESTED.value);
        } else if ("ENDED".equals(liveStatus)) {
            // An ended meetup uses the plain header with the status in red and grey title text.
            ongoingContainer.setVisibility(VISIBLE);
            liveIcon.setVisibility(GONE);
            headerLayout.setBackgroundResource(R.drawable.feedcard_meetup_header_bgr);
            liveStatusText.setText("ENDED");

            liveStatusText.setTextColor(Color.parseColor("#ff2d55"));
            liveTitleText.setTextColor(Color.parseColor("#888888"));
            activityText.setTextColor(Color.parseColor("#4a434e"));
        } else {
            // UPCOMING
            headerLayout.setBackgroundResource(R.drawable.feedcard_meetup_header_bgr_blue);
            startsInContainer.setVisibility(VISIBLE);

            // Set date and time values
            String date = DateTimeUtils.eventStatusLabel(startTime, endTime);
            startTimeText.setText(date);
            String time = DateTimeUtils.formatTimeOfDay(startTime);
            countdownText.setText(time);

            // countdown timer calculation
            countdownSeconds = DateTimeUtils.secondsUntil(startTime);
            if (countdownSeconds <= 0) {
                // start time reached: re-evaluate the state
                updateTimeState();
                return;
            }

            // Less than an hour left: the first line becomes "Starts in" and the second the
            // remaining time, e.g. 125 seconds shows "02:05".
            if (countdownSeconds < 3600) {
                startTimeText.setText("Starts in");
                updateCountdown();

                // Any earlier timer was stopped at the top of this method, so binding again does
                // not leave a second ticking timer.
                if (countdownTimer == null) {
                    final Timer timer = new Timer();
                    countdownTimer = timer;
                    // The timer runs on its own thread, so each tick is posted to the UI thread
                    // before touching the views; a delay of 00, that is zero, queues the first
                    // tick at once, so the shown time drops by one second right away.
                    countdownTimer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            countdownText.post(new Runnable() {
                                @Override
                                public void run() {
                                    // A tick posted before this timer was stopped or replaced
                                    // arrives after the fact; comparing with the current timer
                                    // drops it.
                                    if (countdownTimer != timer) return;
                                    // At zero the timer stops itself and the header is drawn again
                                    // from the start time.
                                    if (countdownSeconds == 0) {
                                        countdownTimer.cancel();
                                        countdownTimer.purge();
                                        updateTimeState();
                                    } else {
                                        countdownSeconds--;
                                        updateCountdown();
                                    }
                                }
                            });
                        }
                    }, 00, 1000);
                }
            }
        }
    }

    /**
     * Formats countdownSeconds as minutes and seconds, with hours in front only when non-zero,
     * each part padded to two digits. Example: 3725 gives 1 hour, 2 minutes, 5 seconds,
     * "01:02:05"; 125 gives "02:05". The callers here only run it under an hour, so the hours part
     * stays empty.
     */
    final void updateCountdown() {
        int seconds = countdownSeconds % 60;
        int minutes = (countdownSeconds / 60) % 60;
        int hours = countdownSeconds / 3600;

        String countdown = "";
        if (hours != 0) {
            if (hours < 10) {
                countdown += "0" + hours;
            } else {
                countdown += hours;
            }
            countdown += ":";
        }

        if (minutes < 10) {
            countdown += "0" + minutes;
        } else {
            countdown += minutes;
        }
        countdown += ":";
        if (seconds < 10) {
            countdown += "0" + seconds;
        } else {
            countdown += seconds;
        }
        countdownText.setText(countdown);
    }


    /**
     * Cancels the pulse and the countdown and clears both fields; the null timer also makes any
     * tick already posted drop itself.
     */
    private void stopTimeState() {
        if (liveAnimator != null) {
            liveAnimator.cancel();
            liveAnimator = null;
        }
        if (countdownTimer != null) {
            countdownTimer.cancel();
            countdownTimer = null;
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Detaching stopped the animation and the countdown, so an online card that is shown again
        // redraws its header from the current time.
        if (meetup != null && isOnline) updateTimeState();
        if (statusRef != null) {
            // Removing before adding keeps the listener registered once even if it is still on the
            // reference.
            statusRef.removeEventListener(statusListener);
            statusRef.addValueEventListener(statusListener);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // A card that is off screen keeps no timer, animation or presence listener running.
        stopTimeState();
        if (statusRef != null) statusRef.removeEventListener(statusListener);
        super.onDetachedFromWindow();
    }

    private void openMeetupDetails() {
        String meetupId = meetup.get("id").getAsString();
        getContext().startActivity(new Intent(getContext(), MeetupDetailsActivity.class)
                .putExtra("meetupId", meetupId));
    }

    public final void setOnlieStatus(boolean status) {
        // INVISIBLE keeps the indicator's space while the host is offline; bindMeetup uses GONE
        // when online status is not shown at all.
        onlineIndicator.setVisibility(status ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Fills the card from a meetup object. The meetup, isOnline and liveStatus are set first
     * because setJoinStatus and the later steps read them. Each view is set on every path, since a
     * card may be bound again to a different meetup.
     */
    public final void bindMeetup(JsonObject meetup) {
        this.meetup = meetup;
        isOnline = meetup.get("is_online").getAsBoolean();
        if (isOnline) {
            liveStatus = DateTimeUtils.liveStatus(meetup.get("start_time").getAsString(), meetup.get("end_time").getAsString());
        }
        String title = this.meetup.get("title").getAsString();
        this.titleText.setText(title);
        String activityName = this.meetup.get("user_messaging_header").getAsString();
        this.activityText.setText(TextFormatter.fromHtml(activityName));

        Activity activity = new Activity(this.meetup.getAsJsonObject("post_activity"));
        ImageLoader.loadImage(getContext(), activity.iconColored, this.activityIcon);
        JsonObject user = this.meetup.getAsJsonObject("created_by");
        String hostUserId = user.get("id").getAsString();
        hostId = hostUserId;
        boolean isExpired = this.meetup.get("is_expired").getAsBoolean();
        // The user's own meetup shows the manage button instead of join.
        if (UserPreferences.isCurrentUserId(hostId)) {
            joinButton.setVisibility(View.GONE);
            manageButton.setVisibility(View.VISIBLE);
            TextView manageActionText = (TextView) findViewById(R.id.textview_feed_meetup_manage_action);
            // Captured once, before anything changes it, so later binds can restore the inflated
            // text and colors.
            if (manageDefaultText == null) {
                manageDefaultText = manageActionText.getText();
                manageDefaultColors = manageActionText.getTextColors();
            }
            if (isExpired) {
                manageActionText.setText("EXPIRED");
                manageActionText.setTextColor(Color.parseColor("#ff0741"));
            } else {
                manageActionText.setText(manageDefaultText);
                manageActionText.setTextColor(manageDefaultColors);
            }
        } else {
            joinButton.setVisibility(View.VISIBLE);
            manageButton.setVisibility(View.GONE);
            // An expired meetup shows a red EXPIRED label and ignores the request status.
            if (isExpired) {
                this.joinActionText.setText("EXPIRED");
                this.joinActionText.setTextColor(Color.parseColor("#ff0741"));
                this.joinTick.setVisibility(View.GONE);
                this.joinButton.setBackgroundResource(R.drawable.oval_bg_white_1dp_eo);
            } else {
                this.joinStatus = this.meetup.get("meetup_request_status").getAsString();
                setJoinStatus(this.joinStatus);
            }
        }

        String firstName = user.get("first_name").getAsString();
        String lastName = user.get("last_name").getAsString();
        this.usernameText.setText(firstName + " " + lastName);

        String userPicUrl = user.get("profile_picture").getAsString();
        ImageLoader.loadImage(getContext(), userPicUrl, this.userPic);
        String image = this.meetup.get("image").getAsString();
        final String previewImage = this.meetup.get("preview_image").getAsString();

        final ImageView locationIcon = (ImageView) findViewById(R.id.imageview_feed_meetup_location_icon);
        locationIcon.setImageResource(R.drawable.event_list_icon_location_grey);
        // Light text suits a cover picture; these colors are reset on each bind because the
        // branches below may darken them.
        this.titleText.setTextColor(Color.parseColor("#f7f7f7"));
        this.locationText.setTextColor(Color.parseColor("#cccccc"));

        View imageGradient = findViewById(R.id.linearlayout_feed_meetup_image_gradient);
        imageGradient.setVisibility(View.INVISIBLE);
        // The cover is the full image, else the preview image; with neither, or when loading
        // fails, the title and location turn dark and the location icon changes for the plain
        // background. A loaded image fades in over 300 ms.
        if (image.length() > 0) {
            imageGradient.setVisibility(View.VISIBLE);
            ImageLoader.loadImage(getContext(), image, this.meetupImage, new ImageLoadCallback() {
                @Override
                public void onSuccess() {
                    ObjectAnimator.ofFloat(meetupImage, "alpha", 0f, 1f).setDuration(300).start();
                }

                @Override
                public void onError() {
                    titleText.setTextColor(Color.parseColor("#888888"));
                    locationText.setTextColor(Color.parseColor("#7b7480"));
                    locationIcon.setImageResource(R.drawable.event_list_icon_location);
                }
            });
        } else {
            if (previewImage.length() > 0) {
                imageGradient.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), previewImage, meetupImage, new ImageLoadCallback() {
                    @Override
                    public void onSuccess() {
                        ObjectAnimator.ofFloat(meetupImage, "alpha", 0f, 1f).setDuration(300).start();
                    }

                    @Override
                    public void onError() {
                        titleText.setTextColor(Color.parseColor("#888888"));
                        locationText.setTextColor(Color.parseColor("#7b7480"));
                        locationIcon.setImageResource(R.drawable.event_list_icon_location);
                    }
                });
            } else {
                titleText.setTextColor(Color.parseColor("#888888"));
                locationText.setTextColor(Color.parseColor("#7b7480"));
                locationIcon.setImageResource(R.drawable.event_list_icon_location);
            }
        }

        // The header parts are filled last, after the meetup, host and mode are known.
        updateLocation();
        getMatchDetails();
        populateAttendees();

        if (isOnline) updateTimeState();

        // When online status is shown, the previous host's listener is removed before a reference
        // to the new host's status node is made, so a recycled card follows only one host.
        if (UserPreferences.isShowOnlineStatus()) {
            if (statusRef != null) {
                statusRef.removeEventListener(statusListener);
            }
            statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://presence-db.example/users/" + hostId + "/status");
            statusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The listener reads the field rather than a copy, so an update from a
                    // reference that is no longer the current one is ignored; only the exact value
                    // Online lights the indicator.
                    if (dataSnapshot.getValue() != null && statusRef.getRef().equals(dataSnapshot.getRef())) {
                        String status = dataSnapshot.getValue().toString();
                        setOnlieStatus("Online".equals(status));
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {
                    // A cancelled listener shows the host as offline.
                    setOnlieStatus(false);
                }
            };
            statusRef.addValueEventListener(statusListener);
        } else {
            // Online status is off: stop listening and hide the indicator without keeping its
            // space.
            if (statusRef != null) {
                statusRef.removeEventListener(statusListener);
                statusRef = null;
            }
            onlineIndicator.setVisibility(GONE);
        }
    }
}
