/*
 * Shows a meetup host the people who asked to join, split into a pending and an accepted section,
 * and lets the host hide or show the meetup. onCreate takes the meetup id from the intent, wires a
 * header switch to the hide and unhide calls, fetches the meetup once for its counts, visibility
 * and expiry, and requests the first page of join requests. Each page is split by status and
 * appended to the two arrays the adapter reads. Scrolling asks for further pages, and card
 * callbacks drop rows from those same arrays. The adapter lays out section labels, request cards
 * and a closing invite card over them.
 */
package com.fenroza.app.features.meetups;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.JoinRequestStatus;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.RequestCardView;
import com.kyleduo.switchbutton.SwitchButton;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Page for Meetup host to view a list of users who request to join a meetup
 */
public class MeetupRequestsListActivity extends LocationHeaderActivity implements View.OnClickListener {


    /**
     * Holds the pending and approved arrays that loadNextPage fills and the card callbacks shrink.
     * It is built in onCreate before any request is sent.
     */
    RequestsAdapter adapter;
    private ListView listView;

    /**
     * Null until getMeetup succeeds, so sharing does nothing before then.
     */
    JsonObject meetup;
    private String meetupId;
    /**
     * Last page requested, where 0 means none yet, so the first loadNextPage asks for page 1.
     */
    private int page = 0;
    /**
     * Set from the meetup's is_expired flag. The adapter reads it to hide the closing invite card.
     */
    boolean expired;

    /**
     * Given to each newly built RequestCardView. Each handler edits the array its row came from
     * and then notifies the adapter, so positions and labels are recomputed.
     */
    private RequestCardView.ApprovalListener callbacks = new RequestCardView.ApprovalListener() {
        @Override
        public void onRejected(JsonObject jsonObject) {
            // A rejected request was pending, so it leaves the pending section. If that empties
            // the section, the REQUESTS label goes too, because getCount only counts a label for a
            // non-empty section.
            adapter.pending.remove(jsonObject);
            adapter.notifyDataSetChanged();
        }

        @Override
        public void onRemoved(JsonObject jsonObject) {
            // A removed attendee was approved, so only the accepted section shrinks.
            adapter.approved.remove(jsonObject);
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_meetup_requests_list);
        meetupId = getIntent().getStringExtra("meetupId");
        if (TextUtils.isEmpty(meetupId)) {
            // Without an id none of the calls below can be made. The return stops onCreate from
            // wiring views for an activity that is finishing.
            finish();
            return;
        }
        listView = (ListView) findViewById(R.id.list_view);

        findViewById(R.id.header_back_button).setOnClickListener(this);
        findViewById(R.id.header_invite_action).setOnClickListener(this);

        // Both arrays start empty, so until the first page arrives the list holds only the invite
        // card.
        adapter = new RequestsAdapter(this, new JsonArray(), new JsonArray());
        // Later pages come from scrolling. The first one is requested directly at the end of
        // onCreate.
        listView.setOnScrollListener(new PaginatedScrollListener() {
            @Override
            public void onLoadNextPage(int currentPage) {
                loadNextPage();
            }

            @Override
            public void onScrollIdle() {

            }
        });

        // The switch bar is a ListView header, so it sits above the adapter's position 0 and is
        // not counted in getCount.
        View headerView = LayoutInflater.from(this).inflate(R.layout.recieve_meetup_request_bar, null);
        listView.addHeaderView(headerView);
        listView.setAdapter(adapter);
        final SwitchButton switchButton = (SwitchButton) headerView.findViewById(R.id.recive_request_switch);
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
                // The switch being on means the meetup is visible: on calls unhideMeetup and off
                // calls hideMeetup. A failed call puts the switch back without a new request.
                final CompoundButton.OnCheckedChangeListener listener = this;
                if (b) {
                    ApiClient.getMainService().unhideMeetup(meetupId, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            restoreSwitch(switchButton, false, listener);
                        }
                    });
                } else {
                    ApiClient.getMainService().hideMeetup(meetupId, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {

                        }

                        @Override
                        public void failure(RetrofitError error) {
                            restoreSwitch(switchButton, true, listener);
                        }
                    });

                }
            }
        });

        ApiClient.getMainService().getMeetup(meetupId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonArray contents = apiResponse.getAsJsonObject().getAsJsonArray("meetups");
                // Only the first entry of the response's meetups array is used.
                meetup = (JsonObject) contents.get(0);
                int numPendingReq = meetup.get("pending_requests_count").getAsInt();
                int numAcceptedReq = meetup.get("approved_requests_count").getAsInt();
                boolean isHidden = meetup.get("is_hidden").getAsBoolean();
                // Visible means not hidden, so is_hidden true leaves the switch off.
                switchButton.setChecked(!isHidden);

                expired = meetup.get("is_expired").getAsBoolean();
                // Once the meetup has expired, the invite action in the page header is removed.
                // The adapter is refreshed so the last row is rebound as invisible.
                if (expired) {
                    findViewById(R.id.header_invite_action).setVisibility(View.GONE);
                    adapter.notifyDataSetChanged();
                }
                ((TextView) findViewById(R.id.pending_count_text)).setText(String.valueOf(numPendingReq));
                ((TextView) findViewById(R.id.accepted_count_text)).setText(String.valueOf(numAcceptedReq));
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        // Requests page 1.
        loadNextPage();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.header_back_button:
                onBackPressed();
                break;
            case R.id.header_invite_action:
                shareMeetup();
                break;
        }
    }

    private void shareMeetup() {
        if (meetup != null) {
            MeetupDetailsActivity.shareMeetup(this, meetup);
        }
    }

    /**
     * Sets the switch while no listener is attached and then reattaches it, so later taps by the
     * user still send requests. It then tells the user the change failed.
     */
    private void restoreSwitch(CompoundButton button, boolean checked, CompoundButton.OnCheckedChangeListener listener) {
        button.setOnCheckedChangeListener(null);
        button.setChecked(checked);
        button.setOnCheckedChangeListener(listener);
        Toast.makeText(this, "Could not change meetup visibility", Toast.LENGTH_SHORT).show();
    }


    /**
     * Appends one page of join requests to the two sections of the adapter.
     */
    private void loadNextPage() {
        // The counter is stepped back if the request fails, so a failed page is requested again.
        page++;
        ApiClient.getMainService().getMeetupRequests(meetupId, page, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonArray contents = apiResponse.getAsJsonObject().getAsJsonArray("users");
                JsonArray approved = new JsonArray();
                JsonArray pending = new JsonArray();
                for (int i = 0; i < contents.size(); i++) {
                    // Rows whose status is APPROVED go to the accepted section. Any other status
                    // counts as pending.
                    JsonObject struct = (JsonObject) contents.get(i);
                    String status = struct.get("meetup_request_status").getAsString();
                    if (JoinRequestStatus.APPROVED.equals(JoinRequestStatus.valueOf(status))) {
                        approved.add(struct);
                    } else {
                        pending.add(struct);
                    }
                }
                // Each page's rows go to the end of their own section, so pending rows from later
                // pages still show above every approved row.
                adapter.approved.addAll(approved);
                adapter.pending.addAll(pending);
                adapter.notifyDataSetChanged();

            }

            @Override
            public void failure(RetrofitError error) {
                page--;
            }
        });
    }

    /**
     * Lays out adapter positions in this order: a REQUESTS label and the pending rows if any are
     * pending, an ACCEPTED label and the approved rows if any are approved, and one invite card
     * last. With 2 pending and 3 approved there are 8 rows: 0 REQUESTS, 1 and 2 pending, 3
     * ACCEPTED, 4 to 6 approved, 7 the invite card.
     */
    final class RequestsAdapter extends BaseAdapter {
        Context context;
        JsonArray approved;
        JsonArray pending;

        RequestsAdapter(Context context, JsonArray approved, JsonArray pending) {
            this.context = context;
            this.approved = approved;
            this.pending = pending;

        }

        @Override
        public int getCount() {
            // Counts one label per non-empty section plus the closing invite card. With both
            // arrays empty the count is 1, which is just the invite card.
            int headerCount = 0;
            if (pending.size() > 0) {
                headerCount++;
            }
            if (approved.size() > 0) {
                headerCount++;
            }
            return pending.size() + approved.size() + headerCount + 1;
        }

        @Override
        public Object getItem(int i) {
            return null;
        }

        @Override
        public long getItemId(int i) {
            return 0;
        }

        @Override
        public int getViewTypeCount() {
            // The types are 0 for a request card, 1 for the REQUESTS label, 2 for the ACCEPTED
            // label and 3 for the invite card.
            return 4;
        }

        @Override
        public int getItemViewType(int position) {
            // The last position is tested first, so with no rows at all position 0 is the invite
            // card rather than a label.
            if (getCount() - 1 == position) {
                return 3;
            } else if (pending.size() > 0) {
                if (position == 0) {
                    return 1;
                }
                // With 2 pending and 3 approved, the ACCEPTED label lands at position 3, right
                // after the REQUESTS label and the pending rows.
                if (approved.size() > 0 && position == pending.size() + 1) {
                    return 2;
                }
            } else if (position == 0) {
                return 2;
            }

            return 0;

        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            int type = getItemViewType(position);

            // Cards are reused through convertView. The callbacks are set only when a card is
            // first built, and a recycled card already carries them.
            if (getItemViewType(position) == 0) {
                RequestCardView requestCardView;
                if (convertView != null) {
                    requestCardView = (RequestCardView) convertView;
                } else {
                    requestCardView = new RequestCardView(context);
                    requestCardView.setCallBacks(callbacks);
                }
                JsonObject requestProfile;
                if (pending.size() > 0) {
                    // Position 0 is the REQUESTS label, so pending rows start at 1. Past them the
                    // approved index subtracts both labels; for example, position 4 with 2 pending
                    // gives approved index 0.
                    if (position <= pending.size()) {
                        requestProfile = (JsonObject) pending.get(position - 1);
                    } else {
                        requestProfile = (JsonObject) approved.get(position - 2 - pending.size());
                    }

                } else {
                    // With no pending section the ACCEPTED label is at 0, so approved rows start
                    // at 1.
                    requestProfile = (JsonObject) approved.get(position - 1);
                }
                requestCardView.bindProfile(requestProfile);
                requestCardView.setMeetupId(meetupId);
                return requestCardView;
            } else if (type == 3) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.meetup_invite_card, null);
                }
                // When the meetup has expired, the card keeps its space but is not shown.
                if (expired) {
                    convertView.setVisibility(View.INVISIBLE);
                } else {
                    convertView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            shareMeetup();
                        }
                    });
                }
                return convertView;
            } else {
                // Label rows are inflated afresh on every call rather than reusing convertView.
                View headerView = LayoutInflater.from(context).inflate(R.layout.label_header, null);
                TextView labelText = (TextView) headerView.findViewById(R.id.label);
                labelText.setTypeface(labelText.getTypeface(), Typeface.BOLD);
                if (type == 1) {
                    labelText.setText("REQUESTS");
                } else {
                    labelText.setText("ACCEPTED");
                }
                return headerView;
            }

        }
    }
}
