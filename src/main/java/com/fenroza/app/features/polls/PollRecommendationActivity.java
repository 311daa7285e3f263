/*
 * Shows polls recommended for one poll, loaded page by page, and reveals a done button once the
 * user has answered as many as the stored recommendation count. onCreate reads the poll id and
 * topic, builds a PollsAdapter whose VoteListener counts answers, and requests page 1. The scroll
 * listener then requests later pages through loadNextPage. hasAnswered, set by that listener,
 * makes onPause notify the server.
 */
package com.fenroza.app.features.polls;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PollRecommendationActivity extends SidePaneActivity{

    RecyclerView recyclerView;
    PollsAdapter adapter;
    View loadingView;
    /**
     * Set by an empty page so that only one POLLS_END marker is added; any non-empty page clears
     * it.
     */
    boolean hasReachedEnd;
    /**
     * Raised before each request and lowered again when a request fails, so the first request asks
     * for page 1 and a failed page is requested again.
     */
    int pageIndex = 0;
    String pollId;
    String pollTopic;
    boolean hasAnswered = false;
    private Button doneButton;
    /**
     * Read from the stored user info when the activity object is constructed, before onCreate;
     * later changes to that info do not reach this field.
     */
    int numRecommendations = (int) UserPreferences.getUserInfo().get("num_poll_recommendations");

    private String TAG = "PollsOpinionPeopleActivity";
    private int answeredCount = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.pollId = extras.getString("argPollID");
            this.pollTopic = extras.getString("argPollTopic");
        }

        setContentView(R.layout.activity_recommended_polls);
        setupSidePane("");

        // Setup the adapter
        recyclerView = (RecyclerView) findViewById(R.id.activity_recommended_polls_listview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        View headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        PollsAdapter.VoteListener listener = new PollsAdapter.VoteListener() {
            @Override
            public void onVote(Long mPollId) {
            }
            @Override
            public void onUnvote(Long pollId) {
                // Each onUnvote call counts one answer, and onVote does nothing here. The done
                // button appears on the call where the count equals numRecommendations, e.g. the
                // third call when it is 3.
                answeredCount += 1;
                hasAnswered = true;
                if (answeredCount == numRecommendations) {
                    doneButton.setVisibility(View.VISIBLE);
                }
            }
        };

        adapter = new PollsAdapter(this, new JsonArray(), listener);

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

        TextView titleView = (TextView) findViewById(R.id.activity_recommended_polls_in_topic);
        titleView.setText("Share more opinions in " + pollTopic);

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

        doneButton = (Button) findViewById(R.id.improve_feed_done);
        // Hidden at start; the vote listener shows it, which works because this assignment runs
        // before the adapter is attached and any vote can arrive.
        doneButton.setVisibility(View.GONE);

        recyclerView.setAdapter(adapter);

        loadNextPage();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Notify the server once the user has voted
        if (hasAnswered) {
            // hasAnswered stays true, so each later pause sends the notification again; the reply
            // is ignored.
            ApiClient.getMainService().notifyPollsAnswered(new Callback<String>() {
                @Override
                public void success(String s, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * pageIndex before the increment decides the footer: 0 removes any loading footer for the
     * first page, 1 adds it before page 2, and it then stays for later pages until an empty page
     * marks the end.
     */
    public final void loadNextPage() {
        // Show the progress bar
        if (pageIndex == 0) {
            adapter.removeFooterView(loadingView);
        } else if (pageIndex == 1) {
            adapter.addFooterView(loadingView);
        }

        pageIndex++;
        // pollId selects the recommendations; pageIndex is passed as it is now, while the
        // callbacks read the field when they run.
        ApiClient.getMainService().getRecommendedPolls(pollId, pageIndex, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                JsonObject jsonObj = json.getAsJsonObject();
                if (ApiClient.checkStatusPass(json, response)) {
                    JsonArray polls = jsonObj.getAsJsonArray("polls");
                    // If it has reached end, then show the bottom bar on last item
                    if (polls.size() == 0 && !hasReachedEnd) {
                        // One POLLS_END item is appended for the adapter to show; a second empty
                        // page adds none because hasReachedEnd is already true.
                        polls.add(new JsonParser().parse(
                                        "{\n" +
                                                "    \"type\": \"POLLS_END\"\n" +
                                                "}\n").getAsJsonObject()
                        );

                        // This will be only triggered once during infinite scroll
                        hasReachedEnd = true;
                    } else if (polls.size() > 0) {
                        hasReachedEnd = false;
                    }

                    // Add loaded items into adapter
                    adapter.setItems(polls);

                    // Remove the loading view
                    if (hasReachedEnd) adapter.removeFooterView(loadingView);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Step back so the same page is requested again on the next load
                pageIndex--;
                // The loading footer is left in place after a failure; only the toast reports it.
                Toast.makeText(PollRecommendationActivity.this, "Could not load polls", Toast.LENGTH_SHORT).show();
            }
        });
    }
}
