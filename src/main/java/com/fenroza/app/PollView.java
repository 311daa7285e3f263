/*
 * Renders one poll card: a question, its topic, a vote count and one OpinionView row per option,
 * each with a radio mark and a percentage bar. PollsAdapter fills the package-visible fields
 * (poll, options, position, listener, topic) before calling renderOptions, and every row reads the
 * shared poll object for the total, the voted flag and the voted option. Clicking a row sends a
 * vote, or an unvote followed by a vote, through ApiClient. Without waiting for the reply, it
 * updates the poll's counts in place, refreshes and animates every row's bar, and writes the poll
 * back into the shared list at position.
 */
package com.fenroza.app;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

public final class PollView extends LinearLayout {

    /**
     * Kept for inflating the option rows and for resolving colors and drawables in updateProgress.
     */
    Context context;
    TextView questionText;
    TextView topicText;
    TextView optionCountText;
    ImageView questionImage;
    ImageView overlayImage;
    LinearLayout opinionsLayout;
    View opinionCountView;

    /**
     * The inner "poll" object of the list entry at position; every OpinionView reads and edits
     * this same instance.
     */
    JsonObject poll;
    /**
     * Holds the adapter's whole item list, not this poll's options; the click handler replaces the
     * entry at position with the updated poll.
     */
    JsonArray options;
    PollsAdapter.VoteListener listener;
    String topic;
    int position;

    public PollView(final Context context) {
        super(context);
        this.context = context;
        View rootView = LayoutInflater.from(context).inflate(R.layout.cardview_polls_layout, this);
        initReference(rootView);
    }

    private void initReference(View rootView) {
        questionText = (TextView) rootView.findViewById(R.id.question);
        topicText = (TextView) rootView.findViewById(R.id.questionTopic);
        optionCountText = (TextView) rootView.findViewById(R.id.optionCount);
        questionImage = (ImageView) rootView.findViewById(R.id.question_image);
        overlayImage = (ImageView) rootView.findViewById(R.id.question_overlayimage);
        opinionsLayout = (LinearLayout) rootView.findViewById(R.id.opinions_layout);
        opinionCountView = rootView.findViewById(R.id.opinion_count_view);
    }

    /*
     * rendering opinions
     * */
    public void renderOptions() {
        // A recycled card still holds the rows from its previous bind, so they are removed before
        // new ones are added.
        opinionsLayout.removeAllViews();
        JsonArray options = poll.getAsJsonArray("options");
        JsonObject option;
        for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
            option = options.get(optionIndex).getAsJsonObject();
            // Rows are added in the same order as the JSON array, so child i of opinionsLayout
            // always shows option i; the click handler depends on this when it refreshes rows by
            // index.
            OpinionView opinionView = new OpinionView(context, option);
            opinionView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
            opinionsLayout.addView(opinionView);
        }
    }

    /**
     * Single opinion line item in opinions list
     */
    final class OpinionView extends LinearLayout {
        private ImageView selectedRadio;
        private ImageView normalRadio;
        private TextView optionText;
        private ProgressBar progressBar;
        private LinearLayout optionLayout;
        /**
         * The JSON for this row; the click handler replaces it with the updated option before
         * calling updateProgress.
         */
        JsonObject option;
        /**
         * False on creation, so a freshly bound row shows its bar without animating; the click
         * handler sets it to true on every row.
         */
        boolean animate;

        public OpinionView(final Context context, JsonObject option) {
            super(context);
            this.option = option;
            this.animate = false;
            View rootView = LayoutInflater.from(PollView.this.context).inflate(R.layout.cardview_questions_opinion, this);
            rootView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));

            selectedRadio = (ImageView) rootView.findViewById(R.id.opinion_radio_selected);
            normalRadio = (ImageView) rootView.findViewById(R.id.opinion_radio_normal);
            optionText = (TextView) rootView.findViewById(R.id.opinion_textview);
            progressBar = (ProgressBar) rootView.findViewById(R.id.opinion_progressbar);
            optionLayout = (LinearLayout) rootView.findViewById(R.id.opinion_layout);

            optionText.setText(option.get("option").getAsString());
            updateProgress();

            // The option id is stored as a Long so that onClick can read it back from the clicked
            // view's tag.
            optionLayout.setTag(Long.valueOf(option.get("id").getAsLong()));

            optionLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each click is tracked with the poll's topic, even one on the option already
                    // voted for.
                    HashMap<String, String> params = new HashMap<>();
                    params.put("topic", topic);
                    FenrozaApp.trackEvent("Answer_Poll", params);

                    final Long optionId = (Long) v.getTag(); // optionId clicked
                    final boolean alreadyAnswered = poll.get("is_voted").getAsBoolean(); // already answered or not
                    final Long pollId = poll.get("id").getAsLong();

                    // Changing a vote takes two requests: the vote is only sent if the unvote
                    // reply passes ApiClient.checkStatusPass.
                    if (alreadyAnswered) { // change vote: remove the old one, then vote again
                        final long previousOption = poll.get("voted_option").getAsLong();
                        // Clicking the option already chosen sends no request and changes nothing.
                        if (previousOption == optionId.longValue())
                            return;
                        ApiClient.getMainService().unvotePoll(pollId, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    ApiClient.getMainService().votePoll(optionId, new Callback<JsonElement>() {
                                        @Override
                                        public void success(JsonElement apiResponse, Response response) {
                                            listener.onVote(pollId);
                                        }

                                        @Override
                                        public void failure(RetrofitError error) {
                                            Long totalVotes = poll.get("total_votes").getAsLong();
                                            poll.addProperty("voted_option", -1);
                                            poll.addProperty("is_voted", false);
                                            poll.addProperty("total_votes", totalVotes - 1);
                                        }
                                    });
                                }

                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Long totalVotes = poll.get("total_votes").getAsLong();
                                poll.addProperty("voted_option", previousOption);
                                poll.addProperty("is_voted", true);
                                poll.addProperty("total_votes", totalVotes);
                            }
                        });
                    } else { // add vote
                        ApiClient.getMainService().votePoll(optionId, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                listener.onUnvote(pollId);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                Long totalVotes = poll.get("total_votes").getAsLong();
                                poll.addProperty("voted_option", -1);
                                poll.addProperty("is_voted", false);
                                poll.addProperty("total_votes", totalVotes - 1);
                            }
                        });
                    }

                    // Everything from here runs right after the requests are queued, so the card
                    // shows the new vote without waiting for the server.
                    Long totalVotes = poll.get("total_votes").getAsLong(); // total votes

                    // When no vote exists yet this stays 0, so the loop below lowers only an
                    // option whose id is 0.
                    Long oldVotedoption = 0L;
                    if (poll.get("is_voted").getAsBoolean()) { // is voted ?
                        oldVotedoption = poll.get("voted_option").getAsLong();
                        if (oldVotedoption.longValue() == optionId.intValue()) // is voted option same as old option
                            return;
                    } else {
                        // Only a first vote adds to the total; moving a vote keeps it. Example: a
                        // total of 10 becomes 11 on a first vote and stays 10 on a change.
                        totalVotes++;
                        optionCountText.setText(totalVotes.toString());
                    }

                    // The poll is marked voted before the rows refresh, so updateProgress shows
                    // the bars and highlights the new choice.
                    poll.addProperty("voted_option", optionId.intValue());
                    poll.addProperty("is_voted", true);
                    poll.addProperty("total_votes", totalVotes);

                    JsonArray options = poll.getAsJsonArray("options"); // For each option
                    for (int optionIndex = 0; optionIndex < options.size(); optionIndex++) {
                        JsonObject option = options.get(optionIndex).getAsJsonObject();
                        Long votes = option.get("votes").getAsLong();
                        Long optionIdVote = option.get("id").getAsLong();

                        // Example of a change with a total of 10: the old option goes from 4 to 3
                        // votes and the new one from 2 to 3, and each bar is recomputed against
                        // 10.
                        if (optionIdVote.longValue() == oldVotedoption.intValue()) { // Reduce old voted option
                            // The floor at zero keeps a stale count from going negative.
                            if (votes > 0)
                                votes--;
                            // Counts are written back as strings; getAsLong still parses them on
                            // the next read.
                            option.addProperty("votes", String.valueOf(votes));

                        } else if (optionIdVote.longValue() == optionId.intValue()) { // Increment
                            votes++;
                            option.addProperty("votes", String.valueOf(votes));
                        }
                        options.set(optionIndex, option);

                        // Relies on the row order set in renderOptions, so child i matches option
                        // i.
                        OpinionView optionView = (OpinionView) opinionsLayout.getChildAt(optionIndex);
                        optionView.option = option; // set new option
                        optionView.animate = true;
                        optionView.updateProgress();
                    }
                    poll.add("options", options);

                    // The entry is rewrapped as {"poll": ...}, the shape onBindItemViewHolder
                    // reads, so a later rebind shows the edited counts.
                    JsonObject pollHolder = new JsonObject(); // and finally update master list
                    pollHolder.add("poll", poll);
                    PollView.this.options.set(position, pollHolder);
                }
            });
        }

        /**
         * Recomputes this row's bar from the shared poll: it sets the percentage, the radio state
         * and the drawable, and shows the bar only after a vote.
         */
        final void updateProgress() {
            int optionId = option.get("id").getAsInt();
            Long votes = option.get("votes").getAsLong();
            Long totalVotes = poll.get("total_votes").getAsLong();
            int percentage = 0;
            // A zero total leaves the percentage at 0 rather than dividing by zero. Integer
            // division truncates: 3 of 11 votes gives 300 / 11 = 27.
            if (totalVotes != 0)
                percentage = (int) ((votes * 100) / totalVotes);

            // Stays 0 when the poll has no vote, so no row is drawn as selected unless an option's
            // id is 0.
            Long selectedOptionId = 0L;
            boolean alreadyVoted = poll.get("is_voted").getAsBoolean();
            if (alreadyVoted)
                selectedOptionId = poll.get("voted_option").getAsLong();

            progressBar.setProgress(percentage);
            progressBar.setBackgroundColor(context.getResources().getColor(R.color.progressbar_bg));
            if (selectedOptionId == optionId) {
                selectedRadio.setVisibility(VISIBLE);
                normalRadio.setVisibility(GONE);
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.customprogressbar_answered));
            } else {
                selectedRadio.setVisibility(GONE);
                normalRadio.setVisibility(VISIBLE);
                progressBar.setProgressDrawable(context.getResources().getDrawable(R.drawable.customprogressbar));
            }
            // Before the user votes, the bars are INVISIBLE rather than GONE, so the row height
            // stays the same once they appear.
            if (alreadyVoted) {
                progressBar.setVisibility(VISIBLE);
                if (animate) {
                    ObjectAnimator animation = ObjectAnimator.ofInt(progressBar, "progress", 0, percentage); // animate from 0 towards the new percentage
                    // The duration is 2 ms per percent with a 75 ms floor: 27% gives 75 ms and 60%
                    // gives 120 ms.
                    animation.setDuration(Math.max(75, (2 * percentage))); //in milliseconds
                    animation.setInterpolator(new LinearInterpolator());
                    animation.start();
                }
            } else {
                progressBar.setVisibility(INVISIBLE);
            }
        }
    }
}
