package com.fenroza.app.features.polls;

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
import com.fenroza.app.ViewUtils;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists the users returned for one poll, loaded page by page beneath a header that shows the
 * poll's question and vote total.
 */
public class ListUserAnsweredPollActivity extends SidePaneActivity{

    RecyclerView recyclerView;
    PeopleRecyclerAdapter adapter;
    View loadingView;
    boolean hasReachedEnd;
    int pageIndex = 0;
    String pollUrl;
    private String TAG = ListUserAnsweredPollActivity.class.getSimpleName();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // With no extras, pollUrl stays null and is passed as-is to both requests below.
            this.pollUrl = extras.getString("pollUrl");
        }

        setContentView(R.layout.activity_polls_opinion_people);
        setupSidePane("");

        // Show the poll's question and opinions count
        ApiClient.getMainService().getPollDetails(pollUrl, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                JsonObject jsonObj = json.getAsJsonObject();
                if (ApiClient.checkStatusPass(json, response)) {
                    // Only the first entry of the "polls" array is read; the question and
                    // total_votes come from its nested "poll" object.
                    JsonObject poll = jsonObj.getAsJsonArray("polls").get(0).getAsJsonObject().getAsJsonObject("poll");
                    // Poll question
                    String questionStr = poll.get("question").getAsString();
                    TextView questionLabel = (TextView) findViewById(R.id.activity_poll_text);
                    questionLabel.setText("'"+questionStr+"'");

                    // Opinion count
                    String countStr = poll.get("total_votes").getAsString();
                    TextView opinionCountLabel = (TextView) findViewById(R.id.activity_poll_opinions_count);
                    opinionCountLabel.setText(countStr);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // Setup the adapter
        recyclerView = (RecyclerView) findViewById(R.id.activity_polls_opinion_people_listview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        PeopleRecyclerAdapter.PeopleSelectionListener listener = new PeopleRecyclerAdapter.PeopleSelectionListener() {
            @Override
            public void onPersonSelected(String profileUrl) { }
            @Override
            public void onPersonDismissed(String profileUrl) { }
        };
        adapter = new PeopleRecyclerAdapter(this, new JsonArray(), "FOLLOW", listener);

        // Setup headerView. This view will be automatically scrolled with list
        View headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        adapter.addHeaderView(headerView);

        // Loading view
        loadingView = ViewUtils.createLoadingView(this);

        // Attach scroll listener for infinite load
        recyclerView.addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) layoutManager) {
            @Override
            public void onLoadMore() {
                loadNextPage();
            }
        });

        // Setup back button
        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    goBack();
                }
            });
        }

        // Add adapter to listview
        recyclerView.setAdapter(adapter);

        // Requests page 1 at once; later pages are requested by the scroll listener.
        loadNextPage();
    }

    /**
     * Called by onCreate and by the scroll listener. pageIndex counts requests sent, not responses
     * received. It is raised before the request, so the first call asks for page 1, and a failed
     * request lets the next call ask for the same page again.
     */
    public final void loadNextPage() {
        // Show the progress bar
        if (pageIndex == 0) {
            // The loading footer is removed on the first call and added only for the second. Page
            // 1 therefore loads without it, and it stays from page 2 until an empty page ends the
            // list.
            adapter.removeFooterView(loadingView);
        } else if (pageIndex == 1) {
            adapter.addFooterView(loadingView);
        }

        pageIndex++;
        final int page = pageIndex;
        ApiClient.getMainService().getPollVoters(pollUrl, page, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                JsonObject jsonObj = json.getAsJsonObject();
                if (ApiClient.checkStatusPass(json, response)) {
                    JsonArray users = jsonObj.getAsJsonArray("users");

                    // If it's first page and there are no people, show the empty-state overlay
                    if (users.size() == 0 && page == 1) {
                        // An empty first page shows the overlay and adds nothing to the list.
                        View overlay = findViewById(R.id.no_following);
                        overlay.setVisibility(View.VISIBLE);
                    } else {
                        // If it has reached end, then show the bottom bar on last item
                        if (users.size() == 0 && !hasReachedEnd) {
                            // The first empty page after data appends a single RESULT_END item.
                            // Further empty pages add nothing because hasReachedEnd is already
                            // set. A later non-empty page clears the flag, so the marker can be
                            // added again. Loaded users are appended to adapter.items, so the list
                            // grows across pages.
                            users.add(new JsonParser().parse(
                                            "{\n" +
                                                    "    \"type\": \"RESULT_END\"\n" +
                                                    "}\n").getAsJsonObject()
                            );

                            // This will be only triggered once during infinite scroll
                            hasReachedEnd = true;
                        } else if (users.size() > 0) {
                            hasReachedEnd = false;
                        }

                        // Add loaded items into adapter
                        adapter.items.addAll(users);
                        adapter.notifyDataSetChanged();

                        // Remove the loading view
                        if (hasReachedEnd) adapter.removeFooterView(loadingView);
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Let the next call ask for this page again
                if (pageIndex == page) {
                    pageIndex--;
                    if (page == 2) adapter.removeFooterView(loadingView);
                }
            }
        });
    }


}
