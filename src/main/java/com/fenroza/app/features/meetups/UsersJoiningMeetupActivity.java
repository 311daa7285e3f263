/*
 * Shows the people going to a meetup, a page at a time, ending with a card that shares the meetup
 * while it has not expired. onCreate reads the meetup and host ids from the intent, fetches the
 * meetup for the header count, expiry and online flag, and loads the first page of attendees.
 * Scrolling loads the later pages. loadNextPage holds back further requests until page 1 has
 * answered. An empty page after the first appends an end marker to the list. The adapter shows a
 * host badge on each card for in-person meetups and hides it for online ones.
 */
package com.fenroza.app.features.meetups;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.PeopleJoiningCard;
import com.fenroza.app.PeopleRecyclerAdapter;
import com.fenroza.app.ViewUtils;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Activity showing users who approved to join a meeetup
 */
public class UsersJoiningMeetupActivity extends LocationHeaderActivity implements View.OnClickListener {

    String meetupId;
    /**
     * Passed to each card's host badge. It is null when the intent has no meetupHostId extra.
     */
    String hostId;
    RecyclerView recyclerView;
    UsersAdapter adapter;
    TextView headerText;
    View loadingView;
    /**
     * Set by the first empty page after page 1, and cleared again by any page that has people.
     */
    boolean endReached;
    boolean expired;
    /**
     * Stays false until getMeetup answers; person cards are rebound once it does.
     */
    boolean online;
    /**
     * Null until getMeetup succeeds, so the invite action does nothing before then.
     */
    private JsonObject meeting;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        meetupId = getIntent().getStringExtra("meetupId");
        hostId = getIntent().getStringExtra("meetupHostId");
        if (TextUtils.isEmpty(meetupId)) {
            finish();
        }
        setContentView(R.layout.activity_people_joining_meetup);
        headerText = (TextView) findViewById(R.id.header_text);
        ApiClient.getMainService().getMeetup(meetupId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject contents = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray meetupJsonArray = contents.getAsJsonArray("meetups");
                    JsonObject meeting = meetupJsonArray.get(0).getAsJsonObject();
                    UsersJoiningMeetupActivity.this.meeting = meeting;
                    meeting.get("title").getAsString();
                    // The count comes from the meetup's num_going field, not from the number of
                    // rows loaded.
                    headerText.setText("People joining (" + meeting.get("num_going").getAsString() + ")");
                    expired = meeting.get("is_expired").getAsBoolean();
                    online = meeting.get("is_online").getAsBoolean();
                    adapter.notifyDataSetChanged();
                    if (expired) {
                        findViewById(R.id.header_invite_action).setVisibility(View.GONE);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
        recyclerView = (RecyclerView) findViewById(R.id.listview_activity_people_joining_meetup);
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        View fakeHeader = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        // Converts 12dp to pixels; at density 2.0 the header is at least 24 px tall.
        fakeHeader.setMinimumHeight((int) (getResources().getDisplayMetrics().density * 12));
        adapter = new UsersAdapter(this, new JsonArray());
        adapter.addHeaderView(fakeHeader);
        findViewById(R.id.header_back_button).setOnClickListener(this);
        findViewById(R.id.header_invite_action).setOnClickListener(this);
        loadingView = ViewUtils.createLoadingView(this);
        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager)recyclerView.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });
        recyclerView.setAdapter(adapter);
        // Requests page 1. Scroll-triggered loads reach the network only after page 1 has
        // answered, because of the guard in loadNextPage.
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
        if (meeting != null) {
            MeetupDetailsActivity.shareMeetup(this, meeting);
        }
    }
    /**
     * Last page requested. It is 0 when nothing has been requested yet or when page 1 failed.
     */
    int page = 0;
    /**
     * Set when a response for page 1 arrives, even when that page is empty.
     */
    boolean firstPageLoaded = false;
    public final void loadNextPage() {
        // After the first request is sent, further loads wait until page 1 has answered
        // successfully. If that request fails, page is reset so the next call requests page 1
        // again.
        if (page != 0 && !firstPageLoaded) {
            return;
        }
        // The loading footer is taken off before page 1 and added before page 2, so it only shows
        // while later pages load.
        if (page == 0) {
            adapter.removeFooterView(loadingView);
        } else if (page == 1) {
            adapter.addFooterView(loadingView);
        }
        page++;
        ApiClient.getMainService().getMeetupAttendees(meetupId, page, new Callback<JsonElement>() {
            @Override
            public void success(final JsonElement apiResponse, Response response) {
                JsonObject contents = apiResponse.getAsJsonObject();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray profiles = contents.getAsJsonArray("users");
                    // Page number reported by the response, which shadows the activity's counter.
                    int page = contents.get("page").getAsInt();
                    if (page == 1) {
                        firstPageLoaded = true;
                    }
                    // An empty first page shows the no-results view and stops there, leaving
                    // endReached clear.
                    if (profiles.size() == 0 && page == 1) {
                        findViewById(R.id.no_following).setVisibility(View.VISIBLE);
                        return;
                    }
                    // The first empty page after page 1 gets one item whose type is RESULT_END
                    // appended to the list. Later empty pages add nothing more while endReached
                    // stays set.
                    if (profiles.size() == 0 && !endReached) {
                        JsonObject endResultBubble = new JsonParser().parse("{\n    \"type\": \"RESULT_END\"\n}\n").getAsJsonObject();
                        profiles.remove(endResultBubble);
                        profiles.add(endResultBubble);
                        endReached = true;
                    } else if (profiles.size() > 0){
                        endReached = false;
                    }
                    adapter.items.addAll(profiles);
                    adapter.notifyDataSetChanged();


                    // Once the end is reached, the spinner footer is removed.
                    if (endReached) {
                        adapter.removeFooterView(loadingView);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!firstPageLoaded) {
                    page = 0;
                }
            }
        });
    }

    /**
     * Builds on the shared people adapter. It supplies the end view and the person view, and binds
     * each person row.
     */
    final class UsersAdapter extends PeopleRecyclerAdapter {

        public UsersAdapter(Context context, JsonArray items) {
            super(context, items);
        }

        /**
         * An expired meetup gets the base class's end view. Otherwise the end view is an invite
         * card that opens sharing when tapped.
         */
        @Override
        public View createEndView() {
            if (expired) {
                return  super.createEndView();
            } else {
                View view = LayoutInflater.from(context).inflate(R.layout.meetup_invite_card, null);
                view.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        shareMeetup();
                    }
                });
                return view;
            }
        }

        @Override
        public View createPersonView() {
            return new PeopleJoiningCard(context);

        }

        @Override
        public void bindPersonView(View view, int position) {
            PeopleJoiningCard followingUserCardView = (PeopleJoiningCard) view;
            JsonObject struct = (JsonObject) getItem(position);
            followingUserCardView.bindProfile(struct);
            // only show host badge if its an offline meetup
            if (!online) {
                // Hands the card the host id taken from the intent. Online meetups hide the host
                // capsule view instead.
                followingUserCardView.updateHostBadge(hostId);
            } else {
                followingUserCardView.findViewById(R.id.host_capsule).setVisibility(View.GONE);
            }
        }
    }
}
