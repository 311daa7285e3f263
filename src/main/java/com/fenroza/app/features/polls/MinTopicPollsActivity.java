/*
 * Shows a topic's polls page by page and counts the user's answers until the required number is
 * reached. onCreate reads the required count and the routing extras, wires a PollsAdapter whose
 * VoteListener updates the counters, loads the topic title asynchronously and requests page 1. The
 * scroll listener then calls loadNextPage for later pages. pollsAnswered and pollsLeftToAnswer are
 * shared by the listener, buildResultIntent and onBackPressed, so every result this activity sets
 * carries their difference. hasAnswered, set by any vote, makes onPause notify the server.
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

import com.fenroza.app.MessageDialog;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.EndlessRecyclerScrollListener;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.PollsAdapter;
import com.fenroza.app.SidePaneActivity;
import com.fenroza.app.CreatePostActivity;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.features.events.create.CreateEventActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class MinTopicPollsActivity extends SidePaneActivity{
    private RecyclerView recyclerView;
    PollsAdapter adapter;
    private View loadingView;
    private String TAG = "ListTopicPollsActivity";
    /**
     * Number of page requests sent and not failed; it is raised before each request, so the first
     * request asks for page 1.
     */
    private int pageIndex = 0;
    String topicId;
    private String postId;
    String actionType;
    String postPrivacy;
    private String replyUsername;
    TextView titleView;
    /**
     * Raised by each onUnvote call and compared with pollsLeftToAnswer to decide when the user is
     * done.
     */
    private int pollsAnswered = 0;
    String topicName;
    /**
     * Read with Bundle.getInt, so it is 0 when the extra is absent.
     */
    int pollsLeftToAnswer;
    private boolean hasAnswered = false;
    /**
     * Set when an empty page arrives, so the end marker is added only once; any non-empty page
     * clears it again.
     */
    private boolean hasReachedEnd;

    String topicColorExtra;
    String topicNameExtra;
    String onDoneTarget;
    /**
     * Values of ARG_ON_DONE_TARGET that choose where the completion dialog leads; any other value,
     * or none, just returns a result.
     */
    public static String TARGET_CREATE_POST = "TARGET_CREATE_POST";
    public static String TARGET_CREATE_EVENT = "TARGET_CREATE_EVENT";
    public static String ARG_ON_DONE_TARGET = "ARG_ON_DONE_TARGET";
    public static String ARG_TOPIC_COLOR = "ARG_TOPIC_COLOR";
    public static String ARG_TOPIC_NAME = "ARG_TOPIC_NAME";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Intent data
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            this.topicId = extras.getString("argTopicID");
            this.postId = extras.getString("argPostID");
            this.actionType = extras.getString("argActionType");
            this.postPrivacy = extras.getString("argPostPrivacy");
            this.pollsLeftToAnswer = extras.getInt("argPollsLeftToAnswer");
            this.replyUsername = extras.getString("argReplyUsername");
            this.onDoneTarget = extras.getString(ARG_ON_DONE_TARGET);
            this.topicColorExtra = extras.getString(ARG_TOPIC_COLOR);
            this.topicNameExtra = extras.getString(ARG_TOPIC_NAME);
        }

        setContentView(R.layout.activity_min_topic_polls);
        setupSidePane("");

        // Setup the adapter
        recyclerView = (RecyclerView) findViewById(R.id.activity_topic_polls_listview);
        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);

        View headerView = LayoutInflater.from(getBaseContext()).inflate(R.layout.view_fake_header_8, null);
        PollsAdapter.VoteListener listener = new PollsAdapter.VoteListener() {
            @Override
            public void onVote(Long pollId) {
                // Any vote marks the session so that onPause notifies the server; the answer count
                // itself is kept in onUnvote.
                hasAnswered = true;
            }
            @Override
            public void onUnvote(Long pollId) {
                // Example with 3 left to answer: the first two calls show '2 remaining' and '1
                // remaining', and the third equals the target and runs the completion branch. The
                // counter only grows and the test is equality, so that branch runs at most once.
                pollsAnswered += 1;
                if (pollsAnswered == pollsLeftToAnswer) {
                    TextView leftToAnswer = (TextView) findViewById(R.id.improve_polls_remaining);
                    leftToAnswer.setVisibility(View.GONE);
                    // topicName is filled by the getTopic callback and already carries its
                    // single quotes.
                    String titleStr = "You can now create posts in "+ topicName;
                    titleView.setText(TextFormatter.fromHtml(titleStr));
                    Button doneButton = (Button) findViewById(R.id.improve_match_done);
                    doneButton.setSelected(true);
                    // Clearing the transformation method keeps 'Done' as written rather than
                    // letting a style such as all-caps change it.
                    doneButton.setTransformationMethod(null);
                    doneButton.setText("Done");
                    doneButton.setVisibility(View.VISIBLE);
                    doneButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // The remaining count is computed when the button is pressed, from the
                            // counters as they are then.
                            setResult(RESULT_OK, buildResultIntent());
                            finish();
                        }
                    });

                    // Launch the dialog when user has answered the required polls
                    MessageDialog drawDialog = new MessageDialog(MinTopicPollsActivity.this) {
                        @Override
                        public void onOkClicked() {
                            // The create-post and create-event routes start the next screen and
                            // finish without setting a result; only the fallback route returns
                            // one.
                            if (TARGET_CREATE_POST.equals(onDoneTarget)) {
                                // Go to create a post activity
                                Intent programIntent = new Intent(MinTopicPollsActivity.this, CreatePostActivity.class);
                                programIntent.putExtra("argTopicId", topicId);
                                programIntent.putExtra("argPostType", actionType);
                                programIntent.putExtra("argPostPrivacy", postPrivacy);
                                // REORDER_TO_FRONT brings an existing CreatePostActivity instance
                                // forward instead of stacking a new one.
                                programIntent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                startActivity(programIntent);
                                finish();
                            } else if (TARGET_CREATE_EVENT.equals(onDoneTarget)) {
                                // Go to create an event activity
                                Intent programIntent = new Intent(MinTopicPollsActivity.this, CreateEventActivity.class);
                                programIntent.putExtra("interestId", topicId);
                                programIntent.putExtra("interestName", topicNameExtra);
                                programIntent.putExtra("interestColor", topicColorExtra);
                                startActivity(programIntent);
                                finish();
                            } else {
                                // Only close the side pane
                                Intent intent = buildResultIntent();
                                setResult(RESULT_OK, intent);
                                finish();
                            }
                        }
                    };

                    drawDialog.setHeaderText("THAT WAS QUICK \uD83D\uDC4A");
                    drawDialog.setBodyText("You can now create posts, activities and also comment in " + topicName + ".");
                    drawDialog.setOkText("Great! Let me start.");
                    drawDialog.show();
                } else {
                    // Shows how many answers are still needed; for example, 5 required and 2
                    // counted gives '3 remaining'.
                    int numLeft = pollsLeftToAnswer - pollsAnswered;
                    TextView leftToAnswer = (TextView) findViewById(R.id.improve_polls_remaining);
                    String leftToAnswerStr = numLeft + " remaining";
                    leftToAnswer.setText(leftToAnswerStr);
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

        recyclerView.setAdapter(adapter);

        // Topic Information
        titleView = (TextView) findViewById(R.id.activity_topic_polls_title);
        // Loads the topic name and stores it quoted for the texts built later; the remaining label
        // here is set from pollsLeftToAnswer, not from the remaining difference.
        ApiClient.getMainService().getTopic(this.topicId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                JsonObject jsonObj = json.getAsJsonObject();
                if (ApiClient.checkStatusPass(json, response)) {
                    JsonObject topic = jsonObj.getAsJsonArray("topics").get(0).getAsJsonObject();

                    titleView = (TextView) findViewById(R.id.activity_topic_polls_title);
                    String name = topic.get("topic").getAsString();
                    String color = topic.get("color_code").getAsString();
                    topicName = "'" + name + "'";
                    TextView leftToAnswer = (TextView) findViewById(R.id.improve_polls_remaining);
                    String leftToAnswerStr = pollsLeftToAnswer + " remaining";
                    leftToAnswer.setText(leftToAnswerStr);

                    String titleStr = "Answer at least " + pollsLeftToAnswer + " questions in " + topicName;
                    titleView.setText(titleStr);
                }
            }

            @Override
            public void failure(RetrofitError error) {
            }
        });

        // Requests page 1; later pages come from the scroll listener.
        loadNextPage();
    }

    @Override
    public void onBackPressed() {
        // Only the create-post route returns the remaining count on back; other routes go back
        // without setting a result here.
        if(TARGET_CREATE_POST.equals(onDoneTarget)) {
            setResult(RESULT_OK, buildResultIntent());
        }
        super.onBackPressed();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Notify the server once the user has voted
        if (hasAnswered) {
            // hasAnswered is not cleared, so every later pause sends the notification again; its
            // outcome is ignored.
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
     * Footer handling depends on pageIndex before the increment: at 0 any loading footer is
     * removed for the first page, and at 1 it is added ahead of the page 2 request and stays for
     * later pages until the end or a page 2 failure removes it.
     */
    private void loadNextPage() {
        // Show the progress bar
        if (pageIndex == 0) {
            adapter.removeFooterView(loadingView);
        } else if (pageIndex == 1) {
            adapter.addFooterView(loadingView);
        }

        // The success and failure callbacks read this field, not a copy, so they see whatever
        // value it has when they run.
        pageIndex++;
        ApiClient.getMainService().getTopicPolls(topicId, pageIndex, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement json, Response response) {
                JsonObject jsonObj = json.getAsJsonObject();
                if (ApiClient.checkStatusPass(json, response)) {
                    JsonArray polls = jsonObj.getAsJsonArray("polls");
                    // If it has reached end, then show the bottom bar on last item
                    if (polls.size() == 0 && !hasReachedEnd) {
                        // A single POLLS_END item is appended for the adapter to show; a later
                        // empty page adds no second marker because hasReachedEnd is already true.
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
                // Stepping back lets the next call ask for the same page again. Example: a failed
                // page 2 leaves pageIndex at 1, which removes the footer here, and the next call
                // sees 1 and adds the footer back before retrying.
                pageIndex--;
                if (pageIndex == 1) adapter.removeFooterView(loadingView);
            }
        });
    }

    /**
     * The required count minus the answers counted so far; with 4 required and 1 counted, the
     * extra is 3.
     */
    final Intent buildResultIntent() {
        Intent intent = new Intent();
        int remaining = this.pollsLeftToAnswer - this.pollsAnswered;
        intent.putExtra("polls_left_to_answer", remaining);
        return intent;
    }
}
