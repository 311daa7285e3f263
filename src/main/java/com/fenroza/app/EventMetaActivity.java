/*
 * Base screen for an event's sub-lists. onCreate reads event_id from the intent extras, closes if
 * it is absent, and starts an async fetch whose callback sets event and calls onEventLoaded to
 * fill the title, location, day and time. Subclasses supply the list adapter, paging and count
 * suffix. Helpers here toggle a loading footer, build an invite card and bind the RSVP boxes,
 * whose clicks change the going count, the cached going and rsvpStatus fields and send the RSVP
 * request. The invite buttons open a share popup over a dimming shadow.
 */
package com.fenroza.app;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.viewholder.InviteCardView;
import com.fenroza.app.datamodel.Event;
import com.fenroza.app.features.events.details.EventDetailActivity;
import com.rove.travel.app.R;

public abstract class EventMetaActivity extends LocationHeaderActivity implements View.OnClickListener {

    /**
     * Set from the "event_id" extra; it is also sent with each RSVP request and passed on to the
     * detail screen.
     */
    public String eventId;
    public RecyclerView recyclerView;
    protected int pageIndex = 0;

    /**
     * Stays null until EventFetchCallback assigns it, so every method that reads event must run
     * after onEventLoaded.
     */
    protected Event event;
    protected String hostId;
    protected View footerView;
    /**
     * Mirrors whether rsvpStatus is GOING; updateRsvp compares a new choice against it to skip
     * repeated requests.
     */
    private boolean going;
    private EventDetailActivity.RsvpStatus rsvpStatus = EventDetailActivity.RsvpStatus.PENDING;
    /**
     * In onClick, chooses whether a header tap opens EventDetailActivity or closes this screen.
     */
    private boolean detailsEnabled;
    public TextView metaCountText;
    /**
     * Created in onEventLoaded; showLoadingFooter adds and removes this same instance.
     */
    private View footerLoaderView;

    protected EventMetaActivity() {

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_event_meta_details);
        Bundle extras = getIntent().getExtras();
        if (extras != null && extras.containsKey("event_id")) {
            eventId = extras.getString("event_id");
        }

        // Without an id there is nothing to fetch, so the activity closes before any request is
        // made.
        if (eventId == null) {
            finish();
            return;
        }

        String eventId = this.eventId;

        // The callback stores the fetched event on this activity before calling
        // onEventLoaded, so that method runs with event set.
        ApiClient.getMainService().getEvent(eventId, new EventFetchCallback(this));

    }

    public void onEventLoaded() {
        // Created before any paging starts, so showLoadingFooter has a view to add.
        footerLoaderView = ViewUtils.createLoadingView(this);
        hostId = event.host.id;
        // Enum valueOf throws if the server string is null or matches no RsvpStatus constant.
        rsvpStatus = EventDetailActivity.RsvpStatus.valueOf(event.rsvpStatus);
        going = rsvpStatus == EventDetailActivity.RsvpStatus.GOING;
        TextView eventTitleView = (TextView) findViewById(R.id.event_title);
        TextView eventLocationView = (TextView) findViewById(R.id.event_location);

        String location = event.location;
        // Example: a 40-character location keeps its first 32 characters plus "...", 35 in total.
        // Newlines are replaced only after truncation, so they count toward the 32.
        if (location.length() > 32) {
            location = location.substring(0, 32) + "...";
        }
        String locationText = location.replace("\n", " ").replace("\r", " ");
        // For online events the label string replaces the address text, so the truncation above
        // does not show for them.
        if (event.isOnline) {
            locationText = getResources().getString(R.string.online_event);
        }
        // The distance is appended only when privacy is "ALL". For example, location "Park" with
        // distance 3 gives "Park (3 Km)".
        boolean allowDistanceToShown = "ALL".equals(event.privacy);
        String locationDetails = allowDistanceToShown ? locationText + " (" + event.distance + " Km)" : locationText;

        eventTitleView.setText(event.title);
        eventLocationView.setText(locationDetails);

        metaCountText = (TextView) findViewById(R.id.meta_count_text);
        footerView = findViewById(R.id.event_meta_detail_footer);
        recyclerView = (RecyclerView) findViewById(R.id.list_view);
        findViewById(R.id.footer_back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EventMetaActivity.this.onBackPressed();
            }
        });

        TextView dayTextView = (TextView) findViewById(R.id.event_day);
        TextView timeTextView = (TextView) findViewById(R.id.event_time);

        dayTextView.setText(DateTimeUtils.eventStatusLabel(event.startTime, event.endTime));
        timeTextView.setText(DateTimeUtils.formatTimeOfDay(event.startTime));
        // Header taps go to the meta_header case in onClick.
        findViewById(R.id.meta_header).setOnClickListener(this);
    }

    public abstract void loadNextPage();

    public abstract String getCountSuffix();

    public abstract BaseRecyclerAdapter getListAdapter();

    /**
     * Adds or removes footerLoaderView as the adapter footer. footerLoaderView is created in
     * onEventLoaded, so call this only after the event has loaded.
     */
    public final void showLoadingFooter(boolean show) {
        if (show) {
            getListAdapter().addFooterView(footerLoaderView);
        } else {
            getListAdapter().removeFooterView(footerLoaderView);
        }
    }

    /**
     * The shadow view dims the screen while the share popup is open; onPopupDismissed hides it again.
     */
    protected final void showShadowDialog() {

        final View shadowView = findViewById(R.id.shadow);
        shadowView.setVisibility(View.VISIBLE);
        SharePopup sharePopup = new SharePopup(footerView, this, event) {
            @Override
            public void onPopupDismissed() {
                shadowView.setVisibility(View.GONE);
            }
        };
        sharePopup.show();
    }

    public final void setProgressVisible(boolean visible) {
        findViewById(R.id.progress_bar).setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns a yellow invite card whose action opens the same share popup as the invite buttons;
     * the caller places it in its own layout.
     */
    public final View createInviteCard() {
        InviteCardView inviteCardView = new InviteCardView(this);
        inviteCardView.setColorScheme(InviteCardView.ColorScheme.YELLOW);
        inviteCardView.setHeaderText(R.string.event_invite_header);
        inviteCardView.setDescriptionText(R.string.event_invite_description);
        inviteCardView.setActionText(R.string.event_invite_action);
        inviteCardView.setActionClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showShadowDialog();
            }
        });
        return inviteCardView;
    }

    /**
     * The host sees only the pink invite button with no RSVP row. Other users get the gray invite
     * button and the going and can't-go boxes, styled from rsvpStatus. It reads event.host and
     * rsvpStatus, so it must run after onEventLoaded.
     */
    public void bindRsvpButtons() {
        findViewById(R.id.comment_edit_text_holder).setVisibility(View.GONE);
        final View inviteFriendsButtonGray = findViewById(R.id.invite_friends_button_gray);
        View inviteFriendsButtonPink = findViewById(R.id.invite_friends_button_pink);
        View attendHolder = findViewById(R.id.event_attend_button);
        if (UserPreferences.isCurrentUserId(event.host.id)) {
            inviteFriendsButtonPink.setVisibility(View.VISIBLE);
            inviteFriendsButtonGray.setVisibility(View.GONE);
            attendHolder.setVisibility(View.GONE);
            inviteFriendsButtonPink.setOnClickListener(this);
            return;
        }
        inviteFriendsButtonGray.setVisibility(View.VISIBLE);
        inviteFriendsButtonGray.setOnClickListener(this);
        inviteFriendsButtonPink.setVisibility(View.GONE);
        attendHolder.setVisibility(View.VISIBLE);
        final View goingBox = findViewById(R.id.event_going_box_button);
        // Both boxes are cleared first, so the selected state that follows comes only from
        // rsvpStatus.
        goingBox.setSelected(false);
        final TextView goingText = (TextView) findViewById(R.id.event_going_text);
        final View cantGoBox = findViewById(R.id.event_cant_go_box_button);
        cantGoBox.setSelected(false);
        final TextView cantGoText = (TextView) findViewById(R.id.event_cant_go_text);
        final ImageView goingIcon = (ImageView) findViewById(R.id.event_going_icon);
        final ImageView cantGoIcon = (ImageView) findViewById(R.id.event_cant_go_icon);
        final View buttonDivider = findViewById(R.id.button_divider);
        final Resources res = getResources();
        // GOING and NOT_GOING hide the divider and style the chosen box; PENDING leaves both boxes
        // in their default look.
        if (rsvpStatus == EventDetailActivity.RsvpStatus.GOING) {
            buttonDivider.setVisibility(View.GONE);
            goingBox.setSelected(true);
            cantGoBox.setSelected(false);
            goingBox.setBackgroundResource(R.drawable.event_invite_accepted_bg);
            goingText.setTextColor(Color.parseColor("#ffffff"));
            goingText.setText("Going");
            goingIcon.setImageResource(R.drawable.event_invite_button_accepted);
        } else if (rsvpStatus == EventDetailActivity.RsvpStatus.NOT_GOING) {
            buttonDivider.setVisibility(View.GONE);
            goingBox.setSelected(false);
            cantGoBox.setSelected(true);
            cantGoIcon.setImageResource(R.drawable.event_invite_button_rejected);
            cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_selected_bg);
            cantGoText.setTextColor(Color.parseColor("#ffffff"));
        } else if (rsvpStatus == EventDetailActivity.RsvpStatus.PENDING) {
            goingBox.setSelected(false);
            cantGoBox.setSelected(false);
        }

        // Expired events dim the whole row and answer taps with a toast. Returning here leaves the
        // box listeners unset in this call, so no RSVP request can start from them.
        if (event.isExpired) {
            attendHolder.setSelected(false);
            attendHolder.setAlpha(0.5f);
            attendHolder.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FenrozaApp.showToast(EventMetaActivity.this, getString(R.string.event_expired_message));
                }
            });
            return;
        }
        goingBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The selected flag blocks resending: tapping the box that is already chosen does
                // nothing.
                if (!goingBox.isSelected()) {
                    goingBox.setSelected(true);
                    buttonDivider.setVisibility(View.GONE);
                    goingBox.setBackgroundResource(R.drawable.event_invite_accepted_bg);
                    goingText.setTextColor(Color.parseColor("#ffffff"));
                    goingText.setText("Going");
                    goingIcon.setImageResource(R.drawable.event_invite_button_accepted);
                    cantGoBox.setSelected(false);
                    // The other box is reset to its unselected look, so only one choice appears
                    // active.
                    cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_bg);
                    cantGoText.setTextColor(Color.parseColor("#4a434e"));
                    cantGoIcon.setImageResource(R.drawable.event_invite_button_reject_default);
                    updateRsvp(true);
                }
            }
        });
        cantGoBox.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!cantGoBox.isSelected()) {
                    cantGoBox.setSelected(true);
                    buttonDivider.setVisibility(View.GONE);
                    cantGoBox.setBackgroundResource(R.drawable.event_invite_cant_go_selected_bg);
                    cantGoText.setTextColor(Color.parseColor("#ffffff"));
                    cantGoIcon.setImageResource(R.drawable.event_invite_button_rejected);
                    goingBox.setSelected(false);
                    goingBox.setBackgroundResource(R.drawable.event_invite_pending_bg);
                    goingText.setTextColor(Color.parseColor("#4a434e"));
                    goingIcon.setImageResource(R.drawable.event_invite_button_pending);
                    updateRsvp(false);
                }
            }
        });
    }

    @Override
    public void onClick(View view) {
        // Both invite buttons open the share popup. The header either opens details or closes the
        // screen, and the transition animation is suppressed in both cases.
        switch (view.getId()) {
            case R.id.invite_friends_button_gray:
                showShadowDialog();
                break;
            case R.id.invite_friends_button_pink:
                showShadowDialog();
                break;
            case R.id.meta_header:
                if (detailsEnabled) {
                    startActivity(new Intent(this, EventDetailActivity.class).putExtra("event_id", eventId));
                } else {
                    finish();
                }
                overridePendingTransition(0, 0);
                break;
        }
    }

    /**
     * Applies a new RSVP choice. The request is sent and the local state updated only when the
     * choice differs from the cached one or the status is still PENDING. For example, going=true
     * with status GOING and rsvp=true does nothing.
     */
    private void updateRsvp(boolean rsvp) {
        if (rsvp != going || rsvpStatus == EventDetailActivity.RsvpStatus.PENDING) {
            // The count changes except when a PENDING user picks can't-go, since that user was
            // never counted. Example: PENDING to going turns 10 into 11, GOING to can't-go turns
            // 11 into 10, and PENDING to can't-go keeps 10.
            if (rsvpStatus != EventDetailActivity.RsvpStatus.PENDING || rsvp) {
                event.goingCount = rsvp ? event.goingCount + 1 : event.goingCount - 1;
                metaCountText.setText(Integer.toString(event.goingCount) + getCountSuffix());
            }

            // backToHome is inherited from the superclass. When it is set the going request is
            // tagged "LINK", otherwise "APP"; only the going call carries this source.
            String source = "APP";
            if (backToHome) {
                source = "LINK";
            }
            if (!rsvp) {
                ApiClient.getMainService().rsvpNotGoing(eventId, new RsvpCancelCallback(this));
            } else {
                ApiClient.getMainService().rsvpGoing(eventId, source, new RsvpCallback(this));
            }
            // Local state is updated right after the request is sent, without waiting for its
            // callback, so the next call compares against the new choice.
            going = rsvp;
            rsvpStatus = rsvp ? EventDetailActivity.RsvpStatus.GOING : EventDetailActivity.RsvpStatus.NOT_GOING;
            FenrozaApp.showToast(this, getString(rsvp ? R.string.toast_rsvp_selected : R.string.toast_rsvp_canceled));
        }
    }


}
