/*
 * Shows a paged list of polls for one user and topic, lets the viewer answer them, and shows the
 * match score tied to a post. onCreate reads the topic, user and post ids from the intent and
 * wires the adapter and the endless scroll listener. It then starts four independent requests:
 * user details, topic, the first poll page and the match score. The user-details and match-score
 * responses both write into the match_improved_toast view and can arrive in either order, so each
 * one fills the name and picture only from what it already has. Any vote or unvote sets hasChanged
 * and reloads the score, and onPause reports the page closed only after such a change.
 */
package com.fenroza.app.features.polls;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.NavigationIntents;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.ViewUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PollsToImproveMatchActivity extends SidePaneActivity {

    RecyclerView recyclerView;
    PollsAdapter adapter;
    boolean pollsEnded;
    /**
     * Number of the last page requested. It is raised before each request, so the first request
     * asks for page 1, and lowered again on failure so the next scroll retries the same page.
     */
    int page = 0;
    String userId;
    String topicId;
    /**
     * firstName and profilePicture stay null until the user-details response arrives;
     * loadMatchScore checks them before use.
     */
    String firstName;
    String postId;
    String profilePicture;
    String topic;
    /**
     * Never cleared in this class, so once any poll is answered every later onPause sends the
     * report.
     */
    boolean hasChanged = false;
    View footerView;
    /**
     * Shared spinner view used as an adapter footer; loadPolls adds and removes it as paging moves
     * along.
     */
    View loadingView;
    private String TAG = "ImproveMatchActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without extras, all three ids stay null and are passed as null to the requests below.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            topicId = bundle.getString("argTopicID");
            userId = bundle.getString("argUserID");
            postId = bundle.getString("argPostID");
        }

        // setContentView must come before every findViewById below, or those lookups would return
        // null.
        setContentView(R.layout.activity_user_topic_polls);
        setupSidePane("");

        recyclerView = (RecyclerView) findViewById(R.id.improve_match_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Create list header
        View header = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        footerView = findViewById(R.id.imrove_match_footer);

        // Every answer sets hasChanged, so onPause will report, and refetches the score at once: a
        // changed one comes as onVote, a first one as onUnvote (as PollView reports it).
        adapter = new PollsAdapter(PollsToImproveMatchActivity.this, new JsonArray(), new PollsAdapter.VoteListener() {
            @Override
            public void onVote(Long pollId) {
                hasChanged = true;
                loadMatchScore();
            }

            @Override
            public void onUnvote(Long pollId) {
                onVote(pollId);
            }
        });


        adapter.addHeaderView(header);
        loadingView = ViewUtils.createLoadingView(this);

        // Each time the scroll listener asks for more, loadPolls requests the next page; the cast
        // holds because the layout manager was set just above.
        recyclerView
                .addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore() {
                        loadPolls();
                    }
                });

        // Back button
        findViewById(R.id.back_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back opens the post detail for postId and finishes this screen, the same as
                // onBackPressed, so this screen does not stay on the back stack.
                Intent intent = new Intent(getBaseContext(), PostDetailActivity.class);
                intent.putExtra("argPostId", postId);
                startActivity(intent);
                finish();
            }
        });

        recyclerView.setAdapter(adapter);

        // Get user's name and profile picture
        ApiClient.getMainService().getUserDetails(userId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject body = apiResponse.getAsJsonObject();

                // Check if good to proceed
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    // Only the first entry of the users array is read.
                    JsonObject user = body.getAsJsonArray("users").get(0).getAsJsonObject();
                    TextView title = (TextView) findViewById(R.id.improve_match_user_title);
                    firstName = user.get("first_name").getAsString();
                    title.setText("Improve match with " + firstName);

                    profilePicture = user.get("profile_picture").getAsString();
                    CircularImageView profPic = (CircularImageView) findViewById(R.id.improve_match_user_picture);
                    ImageLoader.loadImage(PollsToImproveMatchActivity.this, profilePicture, profPic);

                    // The toast is filled here as well as in loadMatchScore, so the name and
                    // picture are in place whichever of the two responses comes back last.
                    View toast = findViewById(R.id.match_improved_toast);
                    ImageLoader.loadImage(PollsToImproveMatchActivity.this, profilePicture, (CircularImageView) toast.findViewById(R.id.p_improve_match_user_picture));
                    ((TextView) toast.findViewById(R.id.p_improve_match_text_1)).setText("Match improved with " + firstName);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Set topic title
        ApiClient.getMainService().getTopic(topicId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject body = apiResponse.getAsJsonObject();

                // Check if good to proceed
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonObject topic = body.getAsJsonArray("topics").get(0).getAsJsonObject();
                    TextView title = (TextView) findViewById(R.id.improve_match_topic_title);
                    // The qualified name is needed because the local variable topic hides the
                    // field.
                    PollsToImproveMatchActivity.this.topic = topic.get("topic").getAsString();
                    title.setText("Share more opinions in " + PollsToImproveMatchActivity.this.topic);
                    // Set the match label
                    ((TextView) findViewById(R.id.improve_match_topic)).setText(getString(R.string.current_match));
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Load content and score
        loadPolls();
        // Polls and score are requested in parallel; neither waits for the other.
        loadMatchScore();
    }

    @Override
    public void onBackPressed() {
        // super is not called, so system back does not simply pop this screen; it always goes to
        // the post detail instead.
        Intent intent = new Intent(getBaseContext(), PostDetailActivity.class);
        intent.putExtra("argPostId", postId);
        startActivity(intent);
        finish();
    }

    @Override
    public void onPause() {
        super.onPause();
        // If changes
        if (hasChanged) {
            // Both callbacks are empty, so the outcome of the report is ignored.
            ApiClient.getMainService().reportPageClosed(new retrofit.Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse,
                                    Response response) {
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });
        }
    }

    private void loadPolls() {
        // Footer trace: the first call sees page 0 and adds the spinner, the second sees page 1
        // and removes it, and later calls leave it alone.
        if (page == 0) {
            // First time load - show loading view
            adapter.addFooterView(loadingView);
        } else if (page == 1) {
            // Second time load - hide and show content
            adapter.removeFooterView(loadingView);
        }
        page++;
        // page is already raised, so the first call requests page 1, the second page 2, and so on.
        ApiClient.getMainService().getPolls(userId, topicId, page, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                JsonObject body = apiResponse.getAsJsonObject();
                // Check if good to proceed
                if (ApiClient.checkStatusPass(apiResponse, response)) {

                    JsonArray polls = body.getAsJsonArray("polls");

                    //Showing end of all polls view
                    if (polls.size() == 0 && !pollsEnded) {
                        // When polls.size() is 0, a POLLS_END item is appended only once. pollsEnded
                        // stops repeats on later empty pages, and any non-empty page clears it.
                        JsonParser parser = new JsonParser();
                        JsonObject postsEndObject = parser.parse("{\n" +
                                "    \"type\": \"POLLS_END\"\n" +
                                "}\n").getAsJsonObject();

                        //Adding a the finish post view as last view
                        polls.add(postsEndObject);
                        pollsEnded = true;
                    } else if (polls.size() > 0) {
                        //If more polls are loaded pollsEnded is set to false
                        pollsEnded = false;
                    }

                    // Set page items
                    adapter.setItems(polls);

                    //Showing loading view to fill the space when polls ends
                    if (pollsEnded)
                        adapter.addFooterView(loadingView);
                }
            }

            @Override
            public void failure(RetrofitError error) {
                // Rolling back page lets the next scroll retry the same page. If the very first
                // request failed, page returns to 0, the spinner is removed, and the next call
                // adds it again.
                page--;
                if (page == 0) {
                    adapter.removeFooterView(loadingView);
                }

            }
        });
    }

    private void loadMatchScore() {
        ApiClient.getMainService().getMatchScore(postId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                // This response is not passed through checkStatusPass; its fields are read
                // directly.
                JsonObject body = apiResponse.getAsJsonObject();
                TextView pText = (TextView) findViewById(R.id.improve_match_current_match);
                // percentage_match is read as a fraction and the int cast truncates, so 0.876
                // becomes 87 and is shown as 87%.
                Float percentage = body.get("percentage_match").getAsFloat();

                pText.setText(Integer.toString((int) (percentage * 100)) + "%");

                Boolean canParticipate = body.get("can_participate").getAsBoolean();
                // When can_participate is true, the backdrop, the toast and the home button are
                // shown, and the toast ring is drawn from the same percentage.
                if (canParticipate) {
                    View toast = findViewById(R.id.match_improved_toast);
                    findViewById(R.id.improve_match_back_drop).setVisibility(View.VISIBLE);

                    CircularImageView toastPicture = (CircularImageView) toast.findViewById(R.id.p_improve_match_user_picture);
                    toastPicture.setCircumferenceParameters(percentage);
                    // profilePicture and firstName are still null if the user-details response has
                    // not arrived yet; that response fills the toast itself in that case.
                    if (profilePicture != null) {
                        ImageLoader.loadImage(PollsToImproveMatchActivity.this, profilePicture, toastPicture);
                    }

                    TextView toastText = (TextView) toast.findViewById(R.id.p_improve_match_text_1);
                    if (firstName != null) {
                        toastText.setText("Match improved with " + firstName);
                    }

                    View home = findViewById(R.id.home_button);
                    home.setVisibility(View.VISIBLE);
                    home.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Opens home without finishing this screen.
                            PollsToImproveMatchActivity.this.startActivity(NavigationIntents.getHomeIntent(PollsToImproveMatchActivity.this));
                        }
                    });
                }

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

}
