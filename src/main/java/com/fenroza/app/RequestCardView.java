/*
 * Shows one meetup join request as a people card with an accept button that turns into an approved
 * state, plus a remove button. bindProfile reads "meetup_request_status" from the profile JSON,
 * and setStatus redraws the button and keeps the status string that both click handlers read. Both
 * handlers send the meetupId given to setMeetupId together with the userId held by the parent
 * card. Removing or rejecting notifies the ApprovalListener set through setCallBacks, if there is
 * one.
 */
package com.fenroza.app;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

/**
 * Card for one meetup join request. "status" holds the name of a JoinRequestStatus constant and
 * drives the action button.
 */
public final class RequestCardView extends PeopleJoiningCard {
    View actionButton;
    String meetupId;
    View tickIcon;
    TextView statusText;
    /**
     * Holds the last value passed to setStatus. Both click handlers read it to decide what a tap
     * does.
     */
    String status;
    /**
     * Optional. When it is null, taps still call the server but nothing is notified.
     */
    private ApprovalListener callBacks;

    public RequestCardView(Context context) {
        super(context);
    }

    @Override
    protected final void initViews(Context context) {
        super.initViews(context);
        this.actionButton = this.findViewById(R.id.op_action);
        this.tickIcon = this.findViewById(R.id.tick_icon);
        this.statusText = (TextView) this.findViewById(R.id.status_text);
        this.actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Only a card whose status is REQUESTED reacts to this tap. The check keeps
                // valueOf away from an empty string. The profile map and the card switch to
                // APPROVED before the server answers, and go back to REQUESTED if the call
                // fails or the server does not pass it.
                if (status != null && !TextUtils.isEmpty(status) && JoinRequestStatus.REQUESTED.equals(JoinRequestStatus.valueOf(status))) {
                    // The profile object is updated together with the view, so the profile data
                    // stays in step with what the button shows.
                    RequestCardView.this.profile.addProperty("meetup_request_status", JoinRequestStatus.APPROVED.value);
                    setStatus(JoinRequestStatus.APPROVED.value);
                    ApiClient.getMainService().approveMeetupRequest(meetupId, userId, new Callback() {
                        @Override
                        public final void failure(RetrofitError error) {
                            RequestCardView.this.profile.addProperty("meetup_request_status", JoinRequestStatus.REQUESTED.value);
                            setStatus(JoinRequestStatus.REQUESTED.value);
                        }

                        @Override
                        public final void success(Object o, Response response) {
                            // A response that does not pass the status check is undone exactly
                            // like a network failure.
                            if (!ApiClient.checkStatusPass((JsonElement) o, response)) {
                                RequestCardView.this.profile.addProperty("meetup_request_status", JoinRequestStatus.REQUESTED.value);
                                setStatus(JoinRequestStatus.REQUESTED.value);
                            }
                        }
                    });
                }
            }
        });
        this.findViewById(R.id.action_remove).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                // Approved members are removed. Any other status is treated as a pending request
                // and rejected. On removal the listener and the toast run once the server
                // confirms; on rejection they run before the server call returns.
                if (JoinRequestStatus.APPROVED.equals(JoinRequestStatus.valueOf(RequestCardView.this.status))) {
                    ApiClient.getMainService().removeMeetupUser(meetupId, userId, new Callback() {
                        @Override
                        public final void failure(RetrofitError error) {
                        }

                        @Override
                        public final void success(Object o, Response response) {
                            if (!ApiClient.checkStatusPass((JsonElement) o, response)) {
                                return;
                            }
                            if (RequestCardView.this.callBacks != null) {
                                RequestCardView.this.callBacks.onRemoved(profile);
                            }
                            FenrozaApp.showToast(RequestCardView.this.getContext(), "User removed");
                        }
                    });
                } else {
                    if (RequestCardView.this.callBacks != null) {
                        RequestCardView.this.callBacks.onRejected(profile);
                    }
                    FenrozaApp.showToast(RequestCardView.this.getContext(), "Request rejected");
                    // The reject result is never inspected, because the listener and toast have
                    // already run.
                    ApiClient.getMainService().rejectMeetupRequest(meetupId, userId, new Callback() {
                        @Override
                        public final void failure(RetrofitError error) {
                        }

                        @Override
                        public final void success(Object o, Response response) {
                        }
                    });
                }
            }
        });
    }

    @Override
    protected final View inflateLayout(Context context) {
        // Passing this as the root attaches the inflated layout directly as this card's children.
        return LayoutInflater.from(context).inflate(R.layout.cardview_people_meetup_request, RequestCardView.this);
    }

    @Override
    public final void bindProfile(JsonObject json) {
        super.bindProfile(json);
        // Gson returns null for a missing key, so a profile without "meetup_request_status" fails
        // at getAsString.
        this.setStatus(json.get("meetup_request_status").getAsString());
        // The remove button is hidden on the card for the signed-in user, so they cannot reject or
        // remove themselves.
        findViewById(R.id.action_remove).setVisibility((UserPreferences.isCurrentUserId(this.userId)) ? View.GONE : View.VISIBLE);
    }

    /**
     * APPROVED shows the accepted label in white, the tick icon and the green button background.
     * Every other status shows the accept action in the accent colour on the outlined background
     * with the tick hidden.
     */
    private void setStatus(String newStatus) {
        status = newStatus;
        if (JoinRequestStatus.APPROVED.equals(JoinRequestStatus.valueOf(status))) {
            statusText.setText(R.string.state_accepted);
            statusText.setTextColor(Color.parseColor("#ffffff"));
            tickIcon.setVisibility(View.VISIBLE);
            actionButton.setBackgroundResource(R.drawable.circular_button_green_83c10b);
        } else {
            statusText.setText(R.string.action_accept);
            statusText.setTextColor(Color.parseColor("#00b7d8"));
            tickIcon.setVisibility(View.GONE);
            actionButton.setBackgroundResource(R.drawable.oval_bg_white_1dp_eo);
        }
    }

    public final void setCallBacks(ApprovalListener applistener) {
        this.callBacks = applistener;
    }

    /**
     * This id goes into the approve, remove and reject requests alike.
     */
    public final void setMeetupId(String id) {
        this.meetupId = id;
    }

    /**
     * onRemoved fires once the server confirms the removal; onRejected fires before the server
     * confirms the change.
     */
    public static interface ApprovalListener {
        void onRemoved(JsonObject json);

        void onRejected(JsonObject json);
    }
}
