/*
 * Shows the detail screen for one event, loaded by id from a deep link's e_id query parameter or
 * from an event_id extra. onCreate requests the event, and only when that reply passes does it
 * request the photo album and, for invite-only events, the invitee list. The same reply fills the
 * layout and wires its buttons. Later taps change the RSVP, open related screens, add a calendar
 * reminder or open a map, and the header menu acts on the event. Callbacks keep goingCount,
 * rsvpStatus, event and the two photo lists in step with the server, and photos picked under
 * request code 72 show as spinner placeholders until their upload ends.
 */
package com.fenroza.app.features.events.details;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.CalendarContract.Events;
import android.provider.CalendarContract.Reminders;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.MeasureSpec;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.ImageLoadCallback;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.ImagePicker;
import com.fenroza.app.InvitedPersonCardView;
import com.google.gson.JsonArray;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.fenroza.app.MessageDialog;
import com.fenroza.app.SharePopup;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.VisibilityType;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.HorizontalListView;
import com.fenroza.app.datamodel.Event;
import com.fenroza.app.datamodel.EventAlbumPhoto;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.events.EventsListActivty;
import com.fenroza.app.features.events.create.CreateEventActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Also serves as the click listener for the header menu, the invite buttons, the host row, the
 * add-photo button and the reminder and map actions; onClick dispatches on the view id.
 */
public class EventDetailActivity extends SidePaneActivity implements OnClickListener {

    /**
     * RSVP states of the current user and of invitees. Each code equals its constant name, so the
     * string that updateRsvp writes into event.rsvpStatus parses back with valueOf. Any other
     * server string makes valueOf throw IllegalArgumentException.
     */
    public static enum RsvpStatus {
        GOING("GOING"), NOT_GOING("NOT_GOING"), PENDING("PENDING");
        String code;

        RsvpStatus(String code) {
            this.code = code;
        }
    }

    /**
     * Sets the grid's height so all of its rows fit without inner scrolling, by measuring each
     * item through the adapter. It returns unchanged when no adapter is attached, and the adapter
     * must be a BaseAdapter or the cast throws.
     */
    public static void fitGridHeight(GridView grid) {
        final BaseAdapter adapter = (BaseAdapter) grid.getAdapter();
        if (adapter == null)
            return;
        final int w = grid.getWidth();
        // The width is passed in UNSPECIFIED mode, so it is only a hint and does not cap the
        // measured width.
        final int measureW = MeasureSpec.makeMeasureSpec(w, MeasureSpec.UNSPECIFIED);
        int cellHeight = 0;

        // The previous view is passed back as convertView on each pass, so an adapter that
        // recycles builds one view and remeasures it for every item.
        View v = null;
        for (int i = 0; i < adapter.getCount(); i++) {
            v = adapter.getView(i, v, grid);
            // Layout params are set only on the first item because later passes reuse the same
            // view object.
            if (i == 0) {
                v.setLayoutParams(new LayoutParams(measureW, LayoutParams.WRAP_CONTENT));
            }
            v.measure(measureW,
                    MeasureSpec.UNSPECIFIED);

            // Only even-indexed items add their height, one per pair, so the sum fits a grid with
            // two equal-height cells per row. Example: five items 100 px tall with spacing 10 give
            // 300 from items 0, 2 and 4, plus 10*4/2 = 20, so 320.
            if (i % 2 == 0) {
                cellHeight += v.getMeasuredHeight();
            }
        }

        LayoutParams lp = grid.getLayoutParams();
        // The arithmetic is integer and runs left to right, so the spacing is multiplied by count
        // minus one before the halving.
        lp.height = cellHeight
                + grid.getVerticalSpacing()
                * (adapter.getCount() - 1) / 2;
        grid.setLayoutParams(lp);
    }

    /**
     * Event id from the deep link or the extra. It is used for every API call and passed on to
     * child screens.
     */
    String eventId;
    /**
     * True when the event host is the signed-in user. It picks the header menu resource and the
     * invite button colour, and the RSVP boxes are wired only when it is false.
     */
    boolean isOwnEvent;
    TextView attendeesCountView;
    TextView commentsCountView;
    boolean modified;
    boolean isNewEvent;
    Event event;

    /**
     * Request codes matched in onActivityResult. The photo picker uses the literal 72 rather than
     * a field.
     */
    final int requestCommentsCode = 52;
    final int requestEditCode = 53;
    /**
     * Anchor view passed to SharePopup in inviteFriends.
     */
    private View footerView;
    /**
     * isGoing and rsvpStatus are changed together in onCreate and updateRsvp, and isGoing is true
     * exactly when rsvpStatus is GOING. The header menu reads isGoing to decide whether mute or
     * unmute can show.
     */
    boolean isGoing = false;
    RsvpStatus rsvpStatus = RsvpStatus.PENDING;
    /**
     * Local counts shown in the count views and forwarded as meta_count to the followers and
     * comments screens. RSVP taps and returned comment counts update them without reloading the
     * event.
     */
    int goingCount = 0;
    int commentsCount = 0;
    /**
     * One entry per photo still uploading. Each upload callback removes the oldest entry.
     * PhotoAdapter shows these after the album photos as spinner placeholders, so only their
     * number matters there.
     */
    List<String> uploadingUris = new ArrayList<>();

    /**
     * Photos from the first album reply plus each successful upload, passed whole to
     * AlbumViewActivity. totalPhotos holds the server's total value from that reply and is passed
     * on as total_photos.
     */
    ArrayList<EventAlbumPhoto> albumPhotos = new ArrayList<>();
    int totalPhotos = 0;
    HorizontalListView photoListView;
    /**
     * Hides the poster spinner whether the poster loads or fails, so a failed load does not leave
     * it spinning.
     */
    ImageLoadCallback posterLoadListener = new ImageLoadCallback() {
        @Override
        public void onSuccess() {
            findViewById(R.id.image_loader_progress_bar).setVisibility(View.GONE);
        }

        @Override
        public void onError() {
            findViewById(R.id.image_loader_progress_bar).setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event_detail);

        // A deep-link URI with an e_id query parameter takes precedence over the event_id extra.
        if (getIntent().getData() != null && getIntent().getData().getQueryParameter("e_id") != null) {
            eventId = getIntent().getData().getQueryParameter("e_id");
        } else if (getIntent().getStringExtra("event_id") != null) {
            eventId = getIntent().getStringExtra("event_id");
        } else {
            finish();
        }

        setupSidePane(SidePaneActivity.selectedMenu);
        ((TextView) findViewById(R.id.headerTextView)).setText(R.string.title_activity_details);
        attendeesCountView = (TextView) findViewById(R.id.event_attendees_count);
        commentsCountView = (TextView) findViewById(R.id.event_comments_count);
        modified = getIntent().getBooleanExtra("modified", false);
        isNewEvent = getIntent().getBooleanExtra("keyNewEvent", false);
        footerView = findViewById(R.id.event_detail_footer);

        // The event request drives the whole screen. Retrofit delivers its callback on the main
        // thread after onCreate returns, so photoListView, assigned below, is already set when the
        // callbacks use it.
        ApiClient.getMainService().getEvent(eventId, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement result = (JsonElement) o;
                // checkStatusPass chooses between filling the screen and the error-popup branch
                // further down.
                if (ApiClient.checkStatusPass(result, response)) {

                    // Album photos are appended to albumPhotos. The strip gets an adapter and
                    // becomes visible here only if this reply holds images; otherwise uploadPhoto
                    // creates the adapter when the first photo is picked.
                    ApiClient.getMainService().getEventAlbum(eventId, 1, new Callback() {
                        @Override
                        public void success(Object o, Response response) {
                            JsonElement result = (JsonElement) o;
                            JsonArray array = result.getAsJsonObject().get("images").getAsJsonArray();
                            if (array.size() > 0) {
                                for (int i = 0; i < array.size(); i++) {
                                    JsonObject jsonObject = (JsonObject) array.get(i);
                                    albumPhotos.add(new EventAlbumPhoto(jsonObject));
                                }
                                photoListView.setAdapter(new PhotoAdapter());
                                photoListView.setVisibility(View.VISIBLE);
                            }

                            // Read even when images is empty. The reply must carry both images and
                            // total, or the JSON accessors throw.
                            totalPhotos = result.getAsJsonObject().get("total").getAsInt();

                        }

                        // Album failures are ignored, and the photo strip stays hidden unless an
                        // upload later shows it.
                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });

                    JsonElement eventsElement = result.getAsJsonObject().get("events");
                    // A missing, JSON-null or empty events array counts as not found: the code
                    // shows a toast, closes the screen without an animation and stops filling it.
                    JsonArray eventsArray = eventsElement == null || eventsElement.isJsonNull() ? null : eventsElement.getAsJsonArray();
                    if (null == eventsArray || eventsArray.size() == 0) {
                        FenrozaApp.showToast(EventDetailActivity.this, getString(R.string.toast_event_not_found));
                        finish();
                        overridePendingTransition(0, 0);
                        return;
                    }
                    JsonObject eventJson = eventsArray.get(0).getAsJsonObject();
                    event = new Event(eventJson);
                    isOwnEvent = UserPreferences.isCurrentUserId(event.host.id);
                    // For a freshly created event, its privacy value is saved under
                    // KEY_FEED_EVENT_SWITCH through UserPreferences.editor.
                    if (isNewEvent) {
                        UserPreferences.editor.putString("KEY_FEED_EVENT_SWITCH", event.privacy);
                        UserPreferences.editor.commit();
                    }
                    // The header menu button appears only once the event has loaded, because its
                    // handler reads event and isOwnEvent.
                    View menuButton = findViewById(R.id.header_menu);
                    menuButton.setVisibility(View.VISIBLE);
                    menuButton.setOnClickListener(EventDetailActivity.this);
                    // event.rsvpStatus must be exactly GOING, NOT_GOING or PENDING, or valueOf
                    // throws.
                    rsvpStatus = RsvpStatus.valueOf(event.rsvpStatus);
                    isGoing = rsvpStatus == RsvpStatus.GOING;
                    // Hosts get the pink invite button and no RSVP wiring. Everyone else gets the
                    // gray invite button and the going and can't-go pair.
                    if (isOwnEvent) {
                        View button = findViewById(R.id.invite_friends_button_pink);
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(EventDetailActivity.this);
                        findViewById(R.id.invite_friends_button_gray).setVisibility(View.GONE);
                    } else {
                        final boolean isExpired = event.isExpired;
                        View button = findViewById(R.id.invite_friends_button_gray);
                        button.setVisibility(View.VISIBLE);
                        button.setOnClickListener(EventDetailActivity.this);
                        findViewById(R.id.invite_friends_button_pink).setVisibility(View.GONE);
                        final View attendEventButton = findViewById(R.id.event_attend_button);
                        attendEventButton.setVisibility(View.VISIBLE);
                        final View goingBox = findViewById(R.id.event_going_box_button);
                        goingBox.setSelected(false);
                        final TextView goingText = (TextView) findViewById(R.id.event_going_text);
                        final View cantGoBox = findViewById(R.id.event_cant_go_box_button);
                        cantGoBox.setSelected(false);
                        final TextView cantGoText = (TextView) findViewById(R.id.event_cant_go_text);
                        final ImageView iconGoing = (ImageView) findViewById(R.id.event_going_icon);
                        final ImageView icon_cant_go = (ImageView) findViewById(R.id.event_cant_go_icon);
                        final View buttonDivider = findViewById(R.id.button_divider);
                        final Resources resources = getResources();
                        // The initial styling matches the saved RSVP. For PENDING the code only
                        // clears both selected flags, so the boxes keep their layout styling and
                        // the divider stays visible.
                        if (rsvpStatus == RsvpStatus.GOING) {
                            buttonDivider.setVisibility(View.GONE);
                            goingBox.setSelected(true);
                            goingBox.setBackgroundResource(R.drawable.event_invite_accepted_bg);
                            goingText.setTextColor(Color.parseColor("#ffffff"));
                            goingText.setText("Going");
                            iconGoing.setImageResource(R.drawable.event_invite_button_accepted);
                            cantGoBox.setSelected(false);
                            cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_bg);
                            cantGoText.setTextColor(Color.parseColor("#4a434e"));
                            icon_cant_go.setImageResource(R.drawable.event_invite_button_reject_default);
                        } else if(rsvpStatus == RsvpStatus.NOT_GOING){
                            buttonDivider.setVisibility(View.GONE);
                            cantGoBox.setSelected(true);
                            icon_cant_go.setImageResource(R.drawable.event_invite_button_rejected);
                            cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_selected_bg);
                            cantGoText.setTextColor(Color.parseColor("#ffffff"));
                            goingBox.setSelected(false);
                            goingBox.setBackgroundResource(R.drawable.event_invite_pending_bg);
                            goingText.setTextColor(Color.parseColor("#4a434e"));
                            iconGoing.setImageResource(R.drawable.event_invite_button_pending);
                        } else if(rsvpStatus == RsvpStatus.PENDING){
                            goingBox.setSelected(false);
                            cantGoBox.setSelected(false);
                        }

                        // For an expired event the attend area is dimmed to half opacity, and
                        // tapping it only shows a message. Listeners are then set only on the
                        // attend area and not on the two boxes, so the RSVP does not change from
                        // here.
                        if (isExpired) {
                            attendEventButton.setSelected(false);
                            attendEventButton.setAlpha(0.5f);
                            attendEventButton.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    FenrozaApp.showToast(EventDetailActivity.this, getString(R.string.event_expired_message));
                                }
                            });
                        } else {
                            goingBox.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // The selected flag doubles as the current choice. Tapping the
                                    // box that is already chosen does nothing, so updateRsvp runs
                                    // only on a change.
                                    final boolean wasGoing = goingBox.isSelected();
                                    if (wasGoing) {
                                        return;
                                    }
                                    // Both boxes are restyled at once, without waiting for the
                                    // server reply.
                                    goingBox.setSelected(true);
                                    buttonDivider.setVisibility(View.GONE);
                                    goingBox.setBackgroundResource(R.drawable.event_invite_accepted_bg);
                                    goingText.setTextColor(Color.parseColor("#ffffff"));
                                    goingText.setText("Going");
                                    iconGoing.setImageResource(R.drawable.event_invite_button_accepted);
                                    cantGoBox.setSelected(false);
                                    cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_bg);
                                    cantGoText.setTextColor(Color.parseColor("#4a434e"));
                                    icon_cant_go.setImageResource(R.drawable.event_invite_button_reject_default);
                                    updateRsvp(true);
                                }
                            });
                            cantGoBox.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Mirror of the going handler: it is ignored when already
                                    // chosen, and otherwise it restyles both boxes and reports not
                                    // going.
                                    final boolean wasCantGoing = cantGoBox.isSelected();
                                    if (wasCantGoing) {
                                        return;
                                    }
                                    cantGoBox.setSelected(true);
                                    buttonDivider.setVisibility(View.GONE);
                                    cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_selected_bg);
                                    cantGoText.setTextColor(Color.parseColor("#ffffff"));
                                    icon_cant_go.setImageResource(R.drawable.event_invite_button_rejected);
                                    goingBox.setSelected(false);
                                    goingBox.setBackgroundResource(R.drawable.event_invite_pending_bg);
                                    goingText.setTextColor(Color.parseColor("#4a434e"));
                                    iconGoing.setImageResource(R.drawable.event_invite_button_pending);
                                    updateRsvp(false);
                                }
                            });
                        }
                    }

                    // Only if event is invite type
                    if ("INVITE".equalsIgnoreCase(event.privacy)) {
                        // Invitees are fetched only for invite-only events, matched
                        // case-insensitively. The grid section is revealed and sized only when the
                        // list is non-empty.
                        ApiClient.getMainService().getEventInvitees(eventId, new Callback() {
                            @Override
                            public void success(Object o, Response response) {
                                JsonElement r = (JsonElement) o;
                                JsonArray array = r.getAsJsonObject().get("users").getAsJsonArray();
                                if (array != null && array.size() > 0) {
                                    findViewById(R.id.invited_people_container).setVisibility(View.VISIBLE);
                                    GridView grid = (GridView) findViewById(R.id.invited_people_grid);
                                    InvitedPeopleAdapter adapter = new InvitedPeopleAdapter(array);
                                    grid.setAdapter(adapter);
                                    // fitGridHeight runs right after the adapter is set, so the
                                    // grid expands to its full height inside the scroll view.
                                    fitGridHeight(grid);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {

                            }
                        });
                    }

                    TextView name = (TextView) findViewById(R.id.event_name);
                    name.setText(event.title);
                    TextView where = (TextView) findViewById(R.id.event_location);
                    // title holds the privacy value, and only ALL events show the distance.
                    String title = event.privacy;
                    String location = event.location;
                    // Online events show a fixed label in place of the stored location.
                    if (event.isOnline) {
                        location = getResources().getString(R.string.online_event);
                    }
                    // Example: location Park with a distance of 3.5 gives "Park (3.5 Km)" for ALL
                    // events, while other privacy values show just the location. Line breaks
                    // become spaces so the text stays on one line.
                    String whereText = "ALL".equals(title) ? location + " (" + event.distance + " Km)" : location;
                    where.setText(whereText.replace("\n", " ").replace("\r", " "));
                    // Counts are copied into fields so RSVP taps and returned comment counts can
                    // change them without reloading the event.
                    goingCount = event.goingCount;
                    attendeesCountView.setText(Integer.toString(goingCount));
                    commentsCount = event.commentsCount;
                    commentsCountView.setText(Integer.toString(commentsCount));
                    String startTime = event.startTime;
                    String endTime = event.endTime;
                    TextView dayView = (TextView) findViewById(R.id.event_day);
                    TextView timeView = (TextView) findViewById(R.id.event_time);
                    Calendar startDate = DateTimeUtils.parseCalendar(startTime);
                    Calendar endDate = DateTimeUtils.parseCalendar(endTime);

                    // The duration is the difference in milliseconds between the parsed end and
                    // start.
                    long duration = endDate.getTimeInMillis() - startDate.getTimeInMillis();
                    String durationString = DateTimeUtils.formatDurationMinutes(duration);
                    ((TextView) findViewById(R.id.event_duration)).setText(durationString);
                    String label = DateTimeUtils.eventStatusLabel(startTime, endTime);
                    dayView.setText(label);

                    // When the status label is Ended, it is shown in red and paired with the start
                    // day and month. Any other label is paired with the start time of day.
                    if ("Ended".equals(label)) {
                        dayView.setTextColor(Color.parseColor("#ff2d55"));
                        timeView.setText(DateTimeUtils.formatDayMonth(startTime));
                    } else {
                        timeView.setText(DateTimeUtils.formatTimeOfDay(startTime));
                    }
                    TextView topic = (TextView) findViewById(R.id.event_category);
                    // colorCode is expected without a leading #, and Color.parseColor throws
                    // IllegalArgumentException on a value it cannot read.
                    Drawable background = new ColorDrawable(Color.parseColor("#" + event.topic.colorCode));
                    // setBackground exists from Jelly Bean on, and older releases use
                    // setBackgroundDrawable.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN)
                        topic.setBackground(background);
                    else
                        topic.setBackgroundDrawable(background);

                    final ScrollView scrollView = (ScrollView) findViewById(R.id.scroll_view);
                    final View blueAlphaOverlay = findViewById(R.id.blue_alpha_overlay);
                    final View header = findViewById(R.id.event_detail_header_container);
                    final View stickyHeader = findViewById(R.id.event_detail_sticky_header);

                    String postUrl = event.posterUrl;
                    ImageView poster = (ImageView) findViewById(R.id.event_detail_poster);
                    // Without a poster the blue overlay is fully opaque and no scroll listener is
                    // added, so the sticky header keeps its layout visibility.
                    if (null == postUrl || postUrl.trim().length() <= 0) {
                        blueAlphaOverlay.setAlpha(1f);
                    } else {
                        // On scroll, the sticky header appears once the scroll passes the header's
                        // height, and the overlay alpha rises linearly from 0.5. Example: with a
                        // 400 px header, a 200 px scroll gives 0.5 + 0.5 * 0.5 = 0.75, and a 400
                        // px scroll gives 1.
                        scrollView.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
                            @Override
                            public void onScrollChanged() {
                                final float offset = scrollView.getScrollY();
                                if (offset > header.getHeight()) {
                                    stickyHeader.setVisibility(View.VISIBLE);
                                } else {
                                    stickyHeader.setVisibility(View.GONE);
                                }
                                blueAlphaOverlay.setAlpha(0.5f + (0.5f * (offset / header.getHeight())));
                            }
                        });
                        ImageLoader.loadImage(EventDetailActivity.this, postUrl, poster, posterLoadListener);
                        findViewById(R.id.poster_image_container).setVisibility(View.VISIBLE);
                    }
                    topic.setText(event.topic.title);

                    View hostContainer = findViewById(R.id.host_info);
                    hostContainer.setOnClickListener(EventDetailActivity.this);
                    CircularImageView hostProfilePic = (CircularImageView) findViewById(R.id.event_detail_host_profile_picture);
                    ImageLoader.loadImage(EventDetailActivity.this, event.host.profilePicture, hostProfilePic);
                    String hostName = event.host.firstName + " " + event.host.lastName;
                    // Tapping the host picture opens the own-account screen for the signed-in user
                    // and the public profile for anyone else. The host row uses openHostProfile,
                    // which opens the public profile in every case.
                    hostProfilePic.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            String hostId = event.host.id;
                            if (UserPreferences.isCurrentUserId(hostId)) {
                                startActivity(new Intent(EventDetailActivity.this, UserAccountActivity.class));
                            } else {
                                startActivity(new Intent(EventDetailActivity.this, UserProfileActivity.class)
                                        .putExtra("argUserID", hostId));
                            }
                        }
                    });
                    TextView hostNameView = (TextView) findViewById(R.id.event_detail_host_name);
                    TextView hostAffinityView = (TextView) findViewById(R.id.event_detail_host_match);

                    if (!isOwnEvent) {
                        hostNameView.setText(hostName);
                        // The match fraction is scaled to a percent and truncated, so 0.876 shows
                        // as "87% similar to you". Hosts see (You) after their name and no match
                        // line.
                        hostAffinityView.setText(Integer.toString((int) (event.percentageMatchInTopic * 100)) + "% similar to you");
                    } else {
                        hostNameView.setText(hostName + "(You)");
                        hostAffinityView.setVisibility(View.INVISIBLE);
                    }
                    TextView privacyType = (TextView) findViewById(R.id.event_invite_type);
                    String privacyTypeText = "";

                    // A privacy value other than the three VisibilityType constants leaves the
                    // label empty.
                    if (VisibilityType.all.equals(event.privacy)) {
                        privacyTypeText = getResources().getString(R.string.event_privacy_open_to_all);
                    } else if (VisibilityType.invite.equals(event.privacy)) {
                        privacyTypeText = getResources().getString(R.string.event_privacy_invite_only);
                    } else if (VisibilityType.collegeStudent.equals(event.privacy)) {
                        privacyTypeText = getResources().getString(R.string.event_privacy_college_only);
                    }
                    privacyType.setText(privacyTypeText);

                    String description = event.description;
                    // The description section is revealed only for non-empty text.
                    if (description != null && description.length() > 0) {
                        findViewById(R.id.event_description_container).setVisibility(View.VISIBLE);
                        TextView descView = (TextView) findViewById(R.id.event_description);
                        descView.setText(description);
                    }
                    final TextView whenView = (TextView) findViewById(R.id.event_when);
                    Date date = DateTimeUtils.parseServerDate(event.startTime);
                    // Shows the start as a month abbreviation, a two-digit day, a comma, the year,
                    // "at", then 12-hour time with AM or PM, all in the device's default locale
                    // and time zone.
                    whenView.setText(new SimpleDateFormat("MMM dd',' yyyy 'at' hh:mm a").format(date));
                    // One listener serves three sections by view id. The going count opens the
                    // followers list. The comments count and join discussion both open comments
                    // for a result that updates the count.
                    final OnClickListener sectionClickListener = new OnClickListener() {
                        @Override
                        final public void onClick(View v) {
                            switch (v.getId()) {
                                case R.id.going_box_container:
                                    Intent userIntent = new Intent(EventDetailActivity.this, EventFollowersListActivity.class);
                                    userIntent.putExtra("event_id", eventId);
                                    userIntent.putExtra("eventModel", event);
                                    userIntent.putExtra("meta_count", goingCount);
                                    startActivity(userIntent);
                                    break;
                                case R.id.comments_box_container:
                                case R.id.join_discussion:
                                    Intent commentsIntent = new Intent(EventDetailActivity.this, EventCommentsActivity.class);
                                    commentsIntent.putExtra("event_id", eventId);
                                    commentsIntent.putExtra("eventModel", event);
                                    commentsIntent.putExtra("meta_count", commentsCount);
                                    startActivityForResult(commentsIntent, requestCommentsCode);
                                    break;
                            }
                        }
                    };

                    findViewById(R.id.going_box_container).setOnClickListener(sectionClickListener);
                    findViewById(R.id.comments_box_container).setOnClickListener(sectionClickListener);
                    findViewById(R.id.join_discussion).setOnClickListener(sectionClickListener);
                    findViewById(R.id.event_photo_add_more).setOnClickListener(EventDetailActivity.this);
                    // Position 0 is PhotoAdapter's empty header item, so list positions are
                    // shifted by one. Taps on upload placeholders, which come after the album
                    // photos, open nothing. Example: position 3 opens album photo index 2.
                    photoListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            if (position > 0) {
                                int photoPosition = position - 1;
                                if (photoPosition < albumPhotos.size()) {
                                    Intent intent = new Intent(EventDetailActivity.this, AlbumViewActivity.class);
                                    intent.putParcelableArrayListExtra("album", albumPhotos);
                                    intent.putExtra("event", event);
                                    intent.putExtra("total_photos", totalPhotos);
                                    intent.putExtra("position", photoPosition);
                                    startActivity(intent);
                                }
                            }
                        }
                    });
                    ImageView imageView = (ImageView) findViewById(R.id.reminder_icon);
                    imageView.setImageResource(R.drawable.reminder_icon);
                    TextView textView = (TextView) findViewById(R.id.remind_text);
                    textView.setText(R.string.action_remind);
                    findViewById(R.id.reminder_action).setOnClickListener(EventDetailActivity.this);

                    ImageView iconLoc = (ImageView) findViewById(R.id.location_icon);
                    TextView textLoc = (TextView) findViewById(R.id.map_text);
                    // Only physical events get a map action. Online events show the online label,
                    // and their row gets no click listener.
                    if (!event.isOnline) {
                        iconLoc.setImageResource(R.drawable.event_detail_location_icon);
                        findViewById(R.id.map_action).setOnClickListener(EventDetailActivity.this);
                        textLoc.setText(R.string.action_map);
                    } else {
                        iconLoc.setImageResource(R.drawable.online_event_icon);
                        textLoc.setText(R.string.action_online);
                    }
                }
                else {
                    // On a failed status, the NO_INVITE and COLLEGE_MISMATCH error codes show a
                    // popup whose OK closes the screen, first opening the events list when the
                    // inherited backToHome flag is set. Any other code shows nothing.
                    JsonElement error = result.getAsJsonObject().get("error");
                    if (null != error && !(error instanceof JsonNull)) {
                        String errorCode = error.getAsString();
                        MessageDialog popup = new MessageDialog(EventDetailActivity.this) {
                            @Override
                            public void onOkClicked() {
                                if (backToHome) {
                                    Intent i = new Intent(EventDetailActivity.this, EventsListActivty.class);
                                    startActivity(i);
                                }

                                EventDetailActivity.this.finish();
                                overridePendingTransition(0, 0);
                            }
                        };
                        if ("NO_INVITE".equals(errorCode)) {
                            popup.showWithText(getString(R.string.event_privacy_not_invited_header),
                                    getString(R.string.event_privacy_not_invited_info));
                        } else if ("COLLEGE_MISMATCH".equals(errorCode)) {
                            popup.showWithText(getString(R.string.event_privacy_not_from_college_popup_header),
                                    getString(R.string.event_privacy_not_from_college_popup_info));
                        }
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failed event request is treated like a missing event.
                FenrozaApp.showToast(EventDetailActivity.this, getString(R.string.toast_event_not_found));
                finish();
                overridePendingTransition(0, 0);
            }
        });
        photoListView = (HorizontalListView) findViewById(R.id.photo_list_view);
        refreshHeader();
        setupFooterHamburger();
    }

    /**
     * Records an RSVP change locally and sends it to the server. The outer test skips a repeat of
     * the current choice but still lets a first answer from PENDING through. The count moves only
     * when GOING is entered or left: PENDING to going adds one, GOING to not going removes one,
     * and PENDING to not going leaves it unchanged. Example: with count 4 in NOT_GOING, tapping
     * going makes it 5.
     */
    private void updateRsvp(boolean going) {
        if (going != isGoing || rsvpStatus == RsvpStatus.PENDING) {
            // Leaving the pending state towards "not going" does not change the count
            if (rsvpStatus != RsvpStatus.PENDING || going) {
                goingCount = (going ? goingCount + 1 : goingCount - 1);
                attendeesCountView.setText(Integer.toString(goingCount));
            }
            // The source is LINK when the inherited backToHome flag is set and APP otherwise. Only
            // the going request sends it.
            final String source = backToHome ? "LINK" : "APP";
            isGoing = going;
            rsvpStatus = going ? RsvpStatus.GOING : RsvpStatus.NOT_GOING;
            // The event model is updated as well, because it is passed whole to other screens
            // through intent extras.
            event.rsvpStatus = rsvpStatus.code;
            event.goingCount = goingCount;
            if (!going) {
                // A successful reply sets isFollowing, which the header menu uses to choose
                // between mute and unmute.
                ApiClient.getMainService().rsvpNotGoing(eventId, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        event.isFollowing = false;
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            } else {
                ApiClient.getMainService().rsvpGoing(eventId, source, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        event.isFollowing = true;
                    }

                    @Override
                    public void failure(RetrofitError error) {

                    }
                });
            }
            // The toast shows right away, before either request finishes.
            FenrozaApp.showToast(EventDetailActivity.this,
                    getString(going ? R.string.toast_rsvp_selected : R.string.toast_rsvp_canceled));
        }
    }

    /**
     * Handles taps on the views registered with this activity, dispatching on the view id. Ids not
     * listed fall through with no action.
     */
    @Override
    public void onClick(final View v) {
        Intent intent = null;
        switch (v.getId()) {
            case R.id.event_photo_add_more:
                // From KitKat on, the system picker can return several images at once through
                // ClipData. If building or starting it throws, the app's own picker intent is used
                // instead. Every path uses request code 72, which onActivityResult handles.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    try {
                        intent = new Intent();
                        intent.setType("image/*");
                        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        startActivityForResult(Intent.createChooser(intent, "Select Picture"), 72);
                    } catch (Exception e) {
                        intent = ImagePicker.createPickerIntent(this);
                        startActivityForResult(intent, 72);
                    }
                } else {
                    intent = ImagePicker.createPickerIntent(this);
                    startActivityForResult(intent, 72);
                }
                break;
            case R.id.reminder_action: {

                // Builds a calendar insert intent with the event's title, description, start time,
                // default time zone and a 15-minute alert reminder, and leaves out the location
                // for online events. event.id must be numeric, or Long.parseLong throws
                // NumberFormatException.
                Event event = this.event;
                intent = new Intent(Intent.ACTION_EDIT);
                intent.setType("vnd.android.cursor.item/event");
                intent.putExtra(Events.TITLE, event.title);
                if (!event.isOnline) {
                    intent.putExtra(Events.EVENT_LOCATION, event.location);
                }
                intent.putExtra(Events.DESCRIPTION, event.description);
                intent.putExtra(Events.HAS_ALARM, 1);
                intent.putExtra("beginTime", DateTimeUtils.parseCalendar(event.startTime).getTimeInMillis());
                intent.putExtra(Events.ALL_DAY, true);
                intent.putExtra("endTime", DateTimeUtils.parseCalendar(event.startTime).getTimeInMillis());
                intent.putExtra(Events.ALL_DAY, 0);
                TimeZone timeZone = TimeZone.getDefault();
                intent.putExtra(Events.EVENT_TIMEZONE, timeZone.getID());
                intent.putExtra("event_id", Long.parseLong(event.id));
                intent.putExtra(Reminders.METHOD, Reminders.METHOD_ALERT);
                intent.putExtra(Reminders.MINUTES, 15);
                startActivity(intent);
                break;
            }
            case R.id.map_action:
                try {
                    // Opens a geo URI at the event coordinates with the encoded location as search
                    // text. When no app can handle it, the exception is caught and nothing
                    // happens.
                    intent = new Intent(android.content.Intent.ACTION_VIEW, Uri.parse("geo:" + this.event.lat + "," + this.event.lng + "?q=" + Uri.encode(this.event.location)));
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                }
                break;
            case R.id.invite_friends_button_gray:
            case R.id.invite_friends_button_pink:
                inviteFriends();
                break;

            case R.id.host_info:
                openHostProfile();
                break;
            case R.id.header_menu:
                // The popup is themed through a ContextThemeWrapper, and its menu resource depends
                // on whether the user hosts the event. The header icon switches to its selected
                // image, and the dismiss listener restores it.
                ContextThemeWrapper ctw = new ContextThemeWrapper(this, R.style.MenuStyle);
                PopupMenu popup = new PopupMenu(ctw, v);
                popup.inflate(isOwnEvent ? R.menu.menu_event_detail_user_created : R.menu.menu_event_detail);
                final ImageView headerMenuIcon = (ImageView) findViewById(R.id.header_menu_icon);
                headerMenuIcon.setImageResource(R.drawable.header_menu_selected);

                final Menu menu = popup.getMenu();
                // Both menu resources must define the mute and unmute items, because findItem's
                // results are used without a null check. Neither item shows unless the user is
                // going; then a following user sees mute and a non-following user sees unmute.
                MenuItem muteEvent = menu.findItem(R.id.menu_action_mute_event);
                MenuItem unmuteEvent = menu.findItem(R.id.menu_action_unmute_event);
                unmuteEvent.setVisible(false);
                muteEvent.setVisible(false);
                if (isGoing) {
                    if (event.isFollowing) {
                        muteEvent.setVisible(true);
                    } else {
                        unmuteEvent.setVisible(true);
                    }
                }

                popup.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
                    @Override
                    final public boolean onMenuItemClick(MenuItem menuItem) {
                        switch (menuItem.getItemId()) {
                            case R.id.menu_action_mute_event:
                                // Muting clears isFollowing only after the server reports a pass,
                                // so the next menu offers unmute; unmute below does the reverse.
                                ApiClient.getMainService().muteEvent(eventId, new retrofit.Callback() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        JsonElement result = (JsonElement) o;
                                        if (ApiClient.checkStatusPass(result, response)) {
                                            event.isFollowing = false;
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                    }
                                });
                                break;
                            case R.id.menu_action_unmute_event:
                                ApiClient.getMainService().unmuteEvent(eventId, new retrofit.Callback() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        JsonElement result = (JsonElement) o;
                                        if (ApiClient.checkStatusPass(result, response)) {
                                            event.isFollowing = true;
                                        }
                                    }

                                    @Override
                                    public void failure(RetrofitError error) {

                                    }
                                });
                                break;
                            case R.id.menu_action_edit_event:
                                if (eventId != null) {
                                    // Editing returns through requestEditCode, and a RESULT_OK
                                    // there closes this screen.
                                    Intent intent = new Intent(EventDetailActivity.this, CreateEventActivity.class);
                                    intent.putExtra("editEvent", true);
                                    intent.putExtra("eventModel", event);
                                    startActivityForResult(intent, requestEditCode);
                                }
                                break;
                            case R.id.menu_action_delete_event:
                                // The confirmation reuses the comment-delete layout with its texts
                                // replaced. Yes starts the delete and closes the dialog at once,
                                // and EventDeleteCallback then closes this screen on success.
                                final Dialog dialog = new Dialog(EventDetailActivity.this);
                                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                                dialog.setContentView(R.layout.popup_comment_delete);
                                final TextView message = (TextView) dialog.findViewById(R.id.p_comment_delete_popup_message);
                                final TextView popupTitle = (TextView) dialog.findViewById(R.id.p_comment_delete_popup_title);
                                popupTitle.setText("Delete Activity");
                                message.setText("Are you sure you want to delete\n this activity?");
                                dialog.findViewById(R.id.btnYes).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        if (eventId != null) {
                                            ApiClient.getMainService().deleteEvent(eventId, new EventDeleteCallback(EventDetailActivity.this));
                                        }
                                        dialog.dismiss();
                                    }
                                });
                                dialog.findViewById(R.id.btnNo).setOnClickListener(new OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        dialog.dismiss();
                                    }
                                });
                                dialog.show();
                                break;
                            case R.id.menu_action_message_host:
                                if (event != null) {
                                    Intent kickOffIntent = new Intent(EventDetailActivity.this, ChatActivity.class);
                                    kickOffIntent.putExtra("argUserID", event.host.id);
                                    startActivity(kickOffIntent);
                                }
                                break;
                            case R.id.menu_action_view_host_profile:
                                openHostProfile();
                                break;
                            case R.id.menu_action_share_event:
                                inviteFriends();
                                break;
                        }
                        return false;
                    }
                });
                popup.setOnDismissListener(new PopupMenu.OnDismissListener() {
                    @Override
                    public void onDismiss(PopupMenu menu) {
                        headerMenuIcon.setImageResource(R.drawable.header_menu_normal);
                    }
                });
                popup.show();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // For the comments result, the returned count replaces both the view text and the model. A
        // missing comment_count becomes 0, while the other fields keep their current values when
        // absent.
        if (requestCode == requestCommentsCode && resultCode == Activity.RESULT_OK) {
            int count = data.getIntExtra("comment_count", 0);
            commentsCountView.setText(Integer.toString(count));
            event.commentsCount = count;
            event.canParticipate = data.getBooleanExtra("can_participate", event.canParticipate);
            event.pollsLeftToAnswer = data.getIntExtra("polls_left_to_answer", event.pollsLeftToAnswer);
        }

        // After a successful edit this screen finishes instead of reloading.
        if (requestCode == requestEditCode && resultCode == Activity.RESULT_OK) {
            finish();
        }

        // Picked photos arrive either as ClipData holding several items or as a single data URI.
        // Each photo gets a placeholder entry in uploadingUris and is uploaded as Base64 in its
        // own request.
        if (resultCode == Activity.RESULT_OK && requestCode == 72) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                if (data.getClipData() != null) {
                    ClipData uris = data.getClipData();
                    for (int i = 0; i < uris.getItemCount(); i++) {
                        ClipData.Item item = uris.getItemAt(i);
                        Uri thumbnailUri = item.getUri();
                        // The placeholder string is the URI with its thumbnail suffix stripped by
                        // ImageLoader. PhotoAdapter never loads it, because upload placeholders
                        // show only a spinner.
                        uploadingUris.add(ImageLoader.stripThumbnailSuffix(thumbnailUri.toString()));
                        String encodedImage = ImagePicker.decodeToBase64(EventDetailActivity.this, thumbnailUri);
                        uploadPhoto(encodedImage);
                    }
                } else if (data.getData() != null) {
                    Uri thumbnailUri = data.getData();
                    uploadingUris.add(ImageLoader.stripThumbnailSuffix(thumbnailUri.toString()));
                    String encodedImage = ImagePicker.decodeToBase64(EventDetailActivity.this, thumbnailUri);
                    uploadPhoto(encodedImage);
                }
            } else {
                if (data.getData() != null) {
                    Uri thumbnailUri = data.getData();
                    uploadingUris.add(ImageLoader.stripThumbnailSuffix(thumbnailUri.toString()));
                    String encodedImage = ImagePicker.decodeToBase64(EventDetailActivity.this, thumbnailUri);
                    uploadPhoto(encodedImage);
                }
            }
        }
    }

    /**
     * Shows the shadow overlay while the share popup, anchored to the footer, is open, and hides
     * it when the popup reports its dismissal.
     */
    final void inviteFriends() {
        final View shadow = findViewById(R.id.shadow);
        shadow.setVisibility(View.VISIBLE);
        new SharePopup(footerView, EventDetailActivity.this, event) {
            @Override
            public void onPopupDismissed() {
                shadow.setVisibility(View.GONE);
            }
        }.show();
    }

    /**
     * Needs a loaded event, so it does nothing before the event request succeeds.
     */
    final void openHostProfile() {
        if (event != null) {
            Intent userIntent = new Intent(EventDetailActivity.this, UserProfileActivity.class);
            userIntent.putExtra("argUserID", event.host.id);
            startActivity(userIntent);
        }
    }

    /**
     * Thumbnail cell for the photo strip, showing either a loaded image or, for an upload in
     * progress, a gray spinner.
     */
    final class PhotoThumbnailView extends FrameLayout {

        private ImageView photoView;
        private ProgressBar uploadProgressBar;

        public PhotoThumbnailView(final Context context) {
            super(context);
            final LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.cardview_event_detail_photo_thumbnail, this);
            photoView = (ImageView) findViewById(R.id.photo);
            uploadProgressBar = (ProgressBar) findViewById(R.id.upload_progressbar);
        }

        /**
         * Clears the image first so a recycled cell does not show its previous photo while the new
         * one loads. When showProgressbar is set, thumbUrl is not used.
         */
        public final void bindPhoto(final String thumbUrl, final boolean showProgressbar) {
            photoView.setImageResource(android.R.color.transparent);
            if (showProgressbar) {
                uploadProgressBar.setVisibility(View.VISIBLE);
                uploadProgressBar.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);
            } else {
                uploadProgressBar.setVisibility(View.GONE);
                ImageLoader.loadImage(EventDetailActivity.this, thumbUrl, photoView);
            }
        }
    }

    /**
     * Adapter for the horizontal photo strip. It reads albumPhotos and uploadingUris directly, so
     * callers only need notifyDataSetChanged after changing them. Position 0 is an empty header,
     * followed by the album photos and then the upload placeholders.
     */
    final class PhotoAdapter extends BaseAdapter {

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            // Example: 2 album photos and 1 upload give 4 items, and position 3 maps to upload
            // index 0.
            return 1 + uploadingUris.size() + albumPhotos.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            if (position == 0) {
                return getEmptyItemView(convertView);
            }
            position = position - 1;
            PhotoThumbnailView photoView;
            // Only a PhotoThumbnailView is reused here, because the header item is a different
            // view.
            if (null != convertView && convertView instanceof PhotoThumbnailView) {
                photoView = (PhotoThumbnailView) convertView;
            } else {
                photoView = new PhotoThumbnailView(EventDetailActivity.this);
            }
            if (position < albumPhotos.size()) {
                photoView.bindPhoto(albumPhotos.get(position).uri, false);
            } else {
                photoView.bindPhoto(uploadingUris.get(position - albumPhotos.size()), true);
            }
            return photoView;
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else {
                return 1;
            }
        }

        private View getEmptyItemView(View convertView) {
            final View view;
            // The header reuses any convertView that is not a thumbnail cell; otherwise it is
            // inflated without a parent.
            if (null != convertView && !(convertView instanceof PhotoThumbnailView)) {
                view = convertView;
            } else {
                view = LayoutInflater.from(EventDetailActivity.this).inflate(R.layout.view_empty_header_photo_thumb_list, null);
            }
            return view;
        }
    }

    /**
     * Grid adapter over the invitees JSON array. Each element must carry id, profile_picture,
     * first_name, last_name and rsvp_status, or the accessors throw.
     */
    final class InvitedPeopleAdapter extends BaseAdapter {

        private JsonArray attendees;

        InvitedPeopleAdapter(JsonArray attendees) {
            this.attendees = attendees;
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public int getCount() {
            return attendees.size();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            InvitedPersonCardView view = null;
            // Any convertView is cast to InvitedPersonCardView, which holds because this adapter
            // returns only that type.
            if (convertView != null) {
                view = (InvitedPersonCardView) convertView;
            } else {
                view = new InvitedPersonCardView(EventDetailActivity.this);
            }
            JsonObject person = attendees.get(position).getAsJsonObject();
            view.userId = person.get("id").getAsString();
            String profileImage = person.get("profile_picture").getAsString();
            String name = person.get("first_name").getAsString() + " " + person.get("last_name").getAsString();
            RsvpStatus rsvp = RsvpStatus.valueOf(person.get("rsvp_status").getAsString());
            // The blank picture is set before loading, so a recycled card does not show the
            // previous person while the new image loads.
            view.pictureView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
            ImageLoader.loadImage(view.getContext(), profileImage, view.pictureView);
            view.nameView.setText(name);
            // Each branch sets the background, both text colours and the status text, so a
            // recycled card keeps nothing from its earlier status.
            switch (rsvp) {
                case GOING:
                    view.setBackgroundResource(R.drawable.invited_people_card_going_bg);
                    view.statusView.setTextColor(Color.parseColor("#ffffff"));
                    view.nameView.setTextColor(Color.parseColor("#ffffff"));
                    view.statusView.setText("Going");
                    break;
                case NOT_GOING:
                    view.setBackgroundResource(R.drawable.invited_card_rejected_bg);
                    view.statusView.setTextColor(Color.parseColor("#ffffff"));
                    view.nameView.setTextColor(Color.parseColor("#ffffff"));
                    view.statusView.setText("Not Going");
                    break;
                case PENDING:
                    view.setBackgroundResource(R.drawable.invited_people_card_bg);
                    view.statusView.setTextColor(Color.parseColor("#888888"));
                    view.nameView.setTextColor(Color.parseColor("#4a434e"));
                    view.statusView.setText("Not responded");
                    break;
            }
            return view;
        }
    }

    /**
     * Refreshes the strip so the caller's new placeholder shows, then sends one Base64 image to
     * the server. A null image only shows an error toast and sends nothing.
     */
    private void uploadPhoto(String encodedImage) {
        if (null == encodedImage) {
            Toast.makeText(EventDetailActivity.this, R.string.photo_upload_error_msg, Toast.LENGTH_SHORT).show();
            return;
        }
        // The strip may still be hidden, or have no adapter, when the album was empty. Either way
        // it is shown and given an adapter here.
        if (photoListView.getVisibility() != View.VISIBLE) {
            photoListView.setVisibility(View.VISIBLE);
        }

        if (photoListView.getAdapter() != null) {
            ((PhotoAdapter) photoListView.getAdapter()).notifyDataSetChanged();
        } else {
            photoListView.setAdapter(new PhotoAdapter());
            ((PhotoAdapter) photoListView.getAdapter()).notifyDataSetChanged();
        }
        photoListView.setSelection(photoListView.getChildCount());
        ApiClient.getMainService().uploadEventPhoto(eventId, encodedImage, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement result = (JsonElement) o;
                // On a passing reply the stored image becomes an album photo, and the reply must
                // contain an image object.
                if (ApiClient.checkStatusPass(result, response)) {
                    JsonObject jsonObject = result.getAsJsonObject().getAsJsonObject("image");
                    EventAlbumPhoto photo = new EventAlbumPhoto(jsonObject);
                    albumPhotos.add(photo);
                }
                // The oldest placeholder is removed whichever upload finished, which does not
                // matter visually because every placeholder looks the same. After a passing reply
                // the strip length is unchanged; otherwise it drops by one.
                if (uploadingUris.size() > 0)
                    uploadingUris.remove(0);

                if (photoListView.getAdapter() != null) {
                    ((PhotoAdapter) photoListView.getAdapter()).notifyDataSetChanged();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // A failure drops a placeholder without adding a photo and shows no message.
                if (uploadingUris.size() > 0)
                    uploadingUris.remove(0);

                if (photoListView.getAdapter() != null) {
                    ((PhotoAdapter) photoListView.getAdapter()).notifyDataSetChanged();
                }
            }
        });
    }
}
