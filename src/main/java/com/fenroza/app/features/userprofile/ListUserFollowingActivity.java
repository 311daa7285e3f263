/*
 * Lists the users that the user with the "argUserID" extra follows. onCreate starts a user-details
 * request that fills the title with the quoted full name and shows the following count. It also
 * builds the list with a spacer header, a loading footer and an endless scroll listener that calls
 * loadFollowing. The list's selection callbacks change that count, but only when the user shown is
 * the current user. loadFollowing advances page before each request. A success shows the empty
 * state, adds one end marker, or appends users, and a failure rolls page back.
 */
package com.fenroza.app.features.userprofile;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.PeopleRecyclerAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ListUserFollowingActivity extends SidePaneActivity {

    String userId;

    RecyclerView followingList;
    PeopleRecyclerAdapter adapter;
    TextView titleView;
    TextView countView;
    View footerView;
    /**
     * Ensures only one end marker is appended, however many empty pages come back after the first.
     */
    boolean reachedEnd;
    /**
     * Holds the last page requested; it is 0 before the first load, so the first request asks for
     * page 1.
     */
    int page = 0;
    /**
     * Starts at 0 until the details response sets it; the selection callbacks then adjust it from
     * that value.
     */
    Long followingCount = 0L;
    private String logTag = "UserFollowingActivity";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle b = getIntent().getExtras();
        if (b != null) {
            userId = b.getString("argUserID");
        }
        setContentView(R.layout.activity_user_following);

        setupSidePane("");

        titleView = (TextView) findViewById(R.id.activity_user_following_title);
        countView = (TextView) findViewById(R.id.activity_user_following_count);

        // Fetch user header
        ApiClient.getMainService().getUserDetails(userId, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement r = (JsonElement) o;
                JsonObject obj = r.getAsJsonObject();
                if (ApiClient.checkStatusPass(r, response)) {
                    // Assumes the "users" array holds at least one entry, and reads the first.
                    JsonObject me = obj.getAsJsonArray("users").get(0).getAsJsonObject();
                    // For example, first name "Ana" and last name "Ruiz" give 'Ana Ruiz', quotes
                    // included, as the format argument for the title string.
                    StringBuilder tb = new StringBuilder().append("'").append(me.get("first_name").getAsString())
                            .append(" ").append(me.get("last_name").getAsString()).append("'");

                    String title = getString(R.string.user_following_title, tb);
                    titleView.setText(title);
                    followingCount = me.get("number_of_following").getAsLong();
                    countView.setText(followingCount.toString());
                }
            }

            @Override
            public void failure(RetrofitError error) {}
        });

        //Setup user following list UI
        followingList = (RecyclerView) findViewById(R.id.activity_user_following_listview);
        followingList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        adapter = new PeopleRecyclerAdapter(this, new JsonArray(), "FOLLOW", new PeopleRecyclerAdapter.PeopleSelectionListener() {
            @Override
            public void onPersonSelected(String person) {
                // Only on the current user's own list does a follow raise the shown count, for
                // example from 10 to 11. On other users' lists the count does not change.
                if (UserPreferences.isCurrentUserId(userId)) {
                    followingCount = followingCount + 1;
                    countView.setText(followingCount.toString());
                }
            }

            @Override
            public void onPersonDismissed(String person) {
                // The same check applies to a dismiss, which lowers the shown count by one, for
                // example from 10 to 9.
                if (UserPreferences.isCurrentUserId(userId)) {
                    followingCount = followingCount - 1;
                    countView.setText(followingCount.toString());
                }
            }
        });
        // The spacer header is inflated with no parent and handed to the adapter as its header.
        View fakeHeader8 = LayoutInflater.from(this.getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        adapter.addHeaderView(fakeHeader8);
        // A single footer instance is created here; loadFollowing adds and removes it as paging
        // moves on.
        footerView = ViewUtils.createLoadingView(this);

        followingList.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) followingList.getLayoutManager()) {
            @Override
            public void onLoadMore() {
                loadFollowing();
            }
        });

        View backButton = this.findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }
        followingList.setAdapter(adapter);
        loadFollowing();
    }

    public final void loadFollowing() {
        // On the first call (page 0) the footer is removed, so the first load shows no loading
        // row. The second call (page 1) adds it, and later calls leave it as it is.
        if (page == 0) {
            adapter.removeFooterView(footerView);
        } else if (page == 1) {
            adapter.addFooterView(footerView);
        }
        // page is incremented before the request, so the callback sees the number just requested.
        // For example, the first call requests page 1.
        page++;
        ApiClient.getMainService().getFollowing(userId, page, new Callback() {
            @Override
            public void success(Object o, Response response) {
                JsonElement r = (JsonElement) o;
                JsonObject obj = r.getAsJsonObject();
                if (ApiClient.checkStatusPass(r, response)) {
                    JsonArray items = obj.getAsJsonArray("users");
                    // Only an empty first page shows the no-following view. The return adds
                    // nothing to the list.
                    if (items.size() == 0 && page == 1) {
                        findViewById(R.id.no_following).setVisibility(View.VISIBLE);
                        return;
                    }
                    // A later empty page appends one {"type":"RESULT_END"} object for the adapter
                    // to render and sets reachedEnd. Any non-empty page clears the flag again.
                    if (items.size() == 0 && !reachedEnd) {
                        items.add(new JsonParser().parse("{\n" +
                                "    \"type\": \"RESULT_END\"\n" +
                                "}\n").getAsJsonObject());
                        reachedEnd = true;
                    } else if (items.size() > 0) {
                        reachedEnd = false;
                    }
                    // Items are appended straight to the adapter's list, and the whole list is
                    // then refreshed.
                    adapter.items.addAll(items);
                    adapter.notifyDataSetChanged();
                    // Once the end marker has been added, the loading footer is taken off the
                    // list.
                    if (reachedEnd) {
                        adapter.removeFooterView(footerView);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Stepping back lets the next scroll retry the same page. For example, a failed
                // page-2 request leaves page at 1, and the footer is then removed.
                page--;
                if (page == 1) {
                    adapter.removeFooterView(footerView);
                }
            }
        });
    }
}
