/*
 * Lists polls a given user has answered, either within one topic or, when there is no topic id,
 * across all topics, and shows the viewer's match score with that user. onCreate reads the user
 * and topic ids and sets up the adapter, endless scroll and header views. It then requests user
 * details, the topic (only when a topic id is given), the first poll page and the score. loadPolls
 * and loadMatchScore each branch on whether topicId is null to choose which service calls to make.
 * Votes and unvotes go through onPollIdChanged, which marks the page changed and reloads the score
 * only on every second change of poll id, and onPause reports the page closed once anything has
 * changed.
 */
package com.fenroza.app.features.polls;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.chat.ChatActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserTopicPollsActivity extends SidePaneActivity {
    String userId;
    String topicId;
    /**
     * Id from the most recent vote or unvote. It is null until the first one, so the first vote
     * always counts as a new id.
     */
    Long lastPollId;
    /**
     * Default name, replaced when the user-details response arrives.
     */
    String firstName = "User";
    String profilePicture;
    String topic;
    RecyclerView recyclerView;
    PollsAdapter adapter;
    /**
     * Set in onPollIdChanged and never cleared, so after the first answer every onPause sends the
     * report.
     */
    boolean hasChanged = false;
    /**
     * Becomes true after an empty page adds the end marker, and false after any non-empty page.
     */
    boolean pollsEnded = false;
    /**
     * Flipped by onPollIdChanged on each new id. The score reloads only when this becomes true
     * again.
     */
    boolean showAll = true;
    View footerView;
    View loadingView;
    /**
     * Last page number requested; it is raised before each request and lowered when a request
     * fails.
     */
    int page = 0;
    private String TAG = "UserTopicPollsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no extras, both ids stay null; a null topicId selects the all-topics paths in
        // loadPolls and loadMatchScore.
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            topicId = bundle.getString("argTopicID");
            userId = bundle.getString("argUserID");
        }

        // This screen shares its layout with the improve-match screen, so the improve_match ids
        // are reused here for the title, picture and score.
        setContentView(R.layout.activity_user_topic_polls);
        setupSidePane("");

        recyclerView = (RecyclerView) findViewById(R.id.improve_match_listview);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));

        // Votes and unvotes both pass the poll id into onPollIdChanged, which compares it with
        // lastPollId.
        adapter = new PollsAdapter(this, new JsonArray(), new PollsAdapter.VoteListener() {
            @Override
            public void onVote(Long pollId) {
                UserTopicPollsActivity.this.onPollIdChanged(pollId);
            }

            @Override
            public void onUnvote(Long pollId) {
                UserTopicPollsActivity.this.onPollIdChanged(pollId);
            }
        });

        // Create list header
        View header = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        footerView = findViewById(R.id.imrove_match_footer);

        adapter.addHeaderView(header);
        loadingView = ViewUtils.createLoadingView(this);

        recyclerView
                .addOnScrollListener(new EndlessRecyclerScrollListener((LinearLayoutManager) recyclerView.getLayoutManager()) {
                    @Override
                    public void onLoadMore() {
                        loadPolls();
                    }
                });

        recyclerView.setAdapter(adapter);

        // Back button
        View backButton = findViewById(R.id.back_button);
        // The listener is attached only when the layout has a back button; back here just
        // finishes, returning to whatever screen started this one.
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    UserTopicPollsActivity.this.finish();
                }
            });
        }

        // Set the match label
        ((TextView) findViewById(R.id.improve_match_topic)).setText(getString(R.string.current_match));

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
                    title.setText("Showing questions answered by " + firstName);
                    profilePicture = user.get("profile_picture").getAsString();
                    CircularImageView profPic = (CircularImageView) findViewById(R.id.improve_match_user_picture);
                    profPic.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Tapping the picture opens the viewer's own account screen when
                            // userId is the signed-in user, and that user's profile otherwise.
                            if (UserPreferences.isCurrentUserId(userId)) {
                                Intent intent = new Intent(UserTopicPollsActivity.this, UserAccountActivity.class);
                                UserTopicPollsActivity.this.startActivity(intent);
                            } else {
                                Intent intent = new Intent(UserTopicPollsActivity.this, UserProfileActivity.class);
                                intent.putExtra("argUserID", UserTopicPollsActivity.this.userId);
                                UserTopicPollsActivity.this.startActivity(intent);
                            }
                        }
                    });
                    ImageLoader.loadImage(UserTopicPollsActivity.this, profilePicture, profPic);

                    ((TextView) findViewById(R.id.no_polls_textview)).setText(getString(R.string.improve_user_match_no_polls, firstName));
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });

        // Set topic title
        if (topicId != null) {
            ApiClient.getMainService().getTopic(topicId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject body = apiResponse.getAsJsonObject();

                    // Check if good to proceed
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonObject topic = body.getAsJsonArray("topics").get(0).getAsJsonObject();
                        TextView title = (TextView) findViewById(R.id.improve_match_topic_title);
                        // Qualified because the local variable topic hides the field; the title
                        // text itself does not use the topic name.
                        UserTopicPollsActivity.this.topic = topic.get("topic").getAsString();
                        title.setText("Answer these for a more accurate match");
                        // Set the match label
                        ((TextView) findViewById(R.id.improve_match_topic)).setText(getString(R.string.current_match));
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        // Load content and score
        loadPolls();
        // Both requests start together, and their responses can come back in any order.
        loadMatchScore();
    }

    @Override
    public void onPause() {
        super.onPause();
        // If changes
        if (hasChanged) {
            // Both callbacks are empty, so the result of the report is ignored either way.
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
        // Footer trace: the first call (page 0) adds the spinner, the second (page 1) removes it,
        // and later calls leave it alone.
        if (page == 0) {
            // First time load - show loading view
            adapter.addFooterView(loadingView);
        } else if (page == 1) {
            // Second time load - hide and show content
            adapter.removeFooterView(loadingView);
        }
        // page is raised first, so the first request goes out for page 1.
        page++;
        // Without a topic, the user's answered questions are requested, and the no_polls view is
        // not touched.
        if (topicId == null) {
            // Answered-question pages use the same polls field and the same end-marker handling as
            // the topic branch.
            ApiClient.getMainService().getUserAnsweredQuestions(userId, page, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject body = apiResponse.getAsJsonObject();
                    // Check if good to proceed
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonArray polls = body.getAsJsonArray("polls");

                        //Showing end of all polls view
                        if (polls.size() == 0 && !pollsEnded) {
                            JsonParser parser = new JsonParser();
                            // IMPROVE_POLLS_END is appended only once while pollsEnded is false. A
                            // page with polls.size() > 0 clears the flag so a later empty page can
                            // append it again.
                            JsonObject postsEndObject = parser.parse("{\n" +
                                    "    \"type\": \"IMPROVE_POLLS_END\"\n" +
                                    "}\n").getAsJsonObject();
                            //Adding a the finish post view as last view
                            polls.add(postsEndObject);
                            pollsEnded = true;
                            // The spinner footer is added again after the end marker, below the
                            // last item.
                            adapter.addFooterView(loadingView);
                        } else if (polls.size() > 0) {
                            //If more polls are loaded pollsEnded is set to false
                            pollsEnded = false;
                        }

                        // Set page items
                        adapter.setItems(polls);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Only page is rolled back, so the next scroll asks for the same page again;
                    // the spinner footer is left as it was.
                    page--;
                }
            });
        } else {
            ApiClient.getMainService().getPolls(userId, topicId, page, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject body = apiResponse.getAsJsonObject();
                    // Check if good to proceed
                    if (ApiClient.checkStatusPass(apiResponse, response)) {

                        JsonArray polls = body.getAsJsonArray("polls");

                        //Showing end of all polls view
                        if (polls.size() == 0 && !pollsEnded) {
                            JsonParser parser = new JsonParser();
                            JsonObject postsEndObject = parser.parse("{\n" +
                                    "    \"type\": \"IMPROVE_POLLS_END\"\n" +
                                    "}\n").getAsJsonObject();

                            //Adding a the finish post view as last view
                            polls.add(postsEndObject);
                            pollsEnded = true;
                            adapter.addFooterView(loadingView);

                        } else if (polls.size() > 0) {
                            //If more polls are loaded pollsEnded is set to false
                            pollsEnded = false;
                        }

                        // Set page items
                        adapter.setItems(polls);

                        // Hidden first, so a page where adapter.items.size() is not 1 clears an empty
                        // state shown by an earlier page.
                        View noPollsTextView = findViewById(R.id.no_polls);
                        noPollsTextView.setVisibility(View.GONE);

                        // When items.size() is 1 after setItems, the list is hidden and the no_polls
                        // text shown in its place.
                        if (adapter.items.size() == 1) {
                            noPollsTextView.setVisibility(View.VISIBLE);
                            // No code in this class sets the list back to VISIBLE, so once hidden
                            // here it stays hidden for the life of the screen.
                            recyclerView.setVisibility(View.GONE);
                            adapter.addFooterView(loadingView);
                        }
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    // Same rollback as in the answered-questions branch.
                    page--;
                }
            });
        }
    }

    private void loadMatchScore() {
        // Just getting user
        if (topicId == null) {
            ApiClient.getMainService().getUserDetails(userId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject body = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        JsonObject user = body.getAsJsonArray("users").get(0).getAsJsonObject();
                        TextView pText = (TextView) findViewById(R.id.improve_match_current_match);
                        // percentage_match is a fraction: 0.42 reads as 42%, and any further
                        // digits are cut off by the int cast.
                        Float percentage = user.get("percentage_match").getAsFloat();
                        pText.setText(Integer.toString((int) (percentage * 100)) + "%");

                        // The overall-match check runs only after the user record passes its
                        // status check, so the done button depends on both responses.
                        ApiClient.getMainService().getOverallMatch(userId, new Callback<JsonElement>() {
                            // Keeps the outer instance for the nested click listener below.
                            final UserTopicPollsActivity activity = UserTopicPollsActivity.this;

                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                JsonObject body = apiResponse.getAsJsonObject();
                                // Check if good to proceed
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    // matches takes a regular expression, but PASS has no special
                                    // characters, so this is an exact comparison with PASS.
                                    if (body.get("status").getAsString().matches("PASS")) {
                                        Button doneButton = (Button) findViewById(R.id.improve_match_done);
                                        doneButton.setVisibility(View.VISIBLE);
                                        doneButton.setSelected(true);
                                        doneButton.setOnClickListener(new View.OnClickListener() {
                                            @Override
                                            public void onClick(View v) {
                                                // Done opens a chat with this user and finishes this
                                                // screen, so back does not return here.
                                                Intent intent = new Intent(activity.getBaseContext(), ChatActivity.class);
                                                intent.putExtra("argUserID", activity.userId);
                                                activity.startActivity(intent);
                                                activity.finish();
                                            }
                                        });
                                    } else {
                                        boolean error = "NO_CHAT".equals(body.get("error").getAsString());
                                        ((Button) findViewById(R.id.improve_match_done)).setVisibility(View.GONE);
                                    }
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {

                            }
                        });
                    }
                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        } else {
            // With a topic id, the per-topic score is used instead; this response is read without
            // checkStatusPass.
            ApiClient.getMainService().getUserTopicMatch(userId, topicId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    JsonObject body = apiResponse.getAsJsonObject();
                    JsonArray topics = body.getAsJsonArray("topics");
                    // The topic match is read only when topics is present and polls.size()-style
                    // count topics.size() is above 0. Otherwise the score text is left unchanged.
                    if (topics != null && topics.size() > 0) {
                        JsonObject topic = topics.get(0).getAsJsonObject();
                        TextView pText = (TextView) findViewById(R.id.improve_match_current_match);
                        Float percentage = topic.get("percentage_match").getAsFloat();

                        pText.setText(Integer.toString((int) (percentage * 100)) + "%");
                    }

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Trace on a fresh screen: an answer on poll 5 is a new id, so showAll turns false and nothing
     * reloads. A second answer on poll 5 changes nothing. An answer on poll 7 flips showAll back
     * to true and reloads the score. pollId must not be null, because equals is called on it.
     */
    public void onPollIdChanged(Long pollId) {
        hasChanged = true;
        if (!pollId.equals(lastPollId)) {
            showAll = !showAll;
            if (showAll) {
                loadMatchScore();
            }
        }
        // Stored even when unchanged, so the next call compares against the latest id.
        lastPollId = pollId;
    }
}
