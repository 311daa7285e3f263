/*
 * Supplies a poll list to a RecyclerView through BaseRecyclerAdapter's content hooks. Each entry
 * of items is either {"poll": {...}} or a marker whose "type" is POLLS_END or IMPROVE_POLLS_END.
 * getContentItemViewType maps every entry to one of three view types. A poll entry gets a PollView
 * bound to the poll, the whole items array, its position and the VoteListener; a marker gets a
 * ResultEndView with a closing message. setItems appends more entries and redraws every row.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.fenroza.app.features.polls.ListUserAnsweredPollActivity;
import com.fenroza.app.features.polls.PollRecommendationActivity;
import com.rove.travel.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

public final class PollsAdapter extends BaseRecyclerAdapter {

    private Context context;
    private VoteListener listener;
    /**
     * The same array is handed to every bound PollView, which writes edited polls back into it.
     */
    public JsonArray items;

    /**
     * Values returned by getContentItemViewType and passed back to onCreateItemViewHolder as viewType.
     */
    public final int TYPE_POLL = 0;
    public final int TYPE_POLLS_END = 1;
    public final int TYPE_IMPROVE_END = 2;

    /**
     * Called from PollView's vote request callbacks with the id of the poll involved.
     */
    public interface VoteListener {
        void onVote(Long pollId);

        void onUnvote(Long pollId);
    }

    public PollsAdapter(Context context, JsonArray items, VoteListener voteListener) {
        super();
        this.context = context;
        listener = voteListener;
        this.items = items;
    }

    @Override
    protected RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {

        // Poll cards are built empty here; onBindItemViewHolder fills them for each position.
        if (viewType == TYPE_POLL) {

            PollView pollView = new PollView(context);
            pollView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            return new PollViewHolder(pollView);

        } else { // TYPE_POLLS_END, TYPE_IMPROVE_END

            ResultEndView resultEndView = new ResultEndView(context);
            // Stays empty only for a viewType outside the three values that getContentItemViewType
            // returns.
            String endMessage = "";
            switch (viewType) {
                case TYPE_POLLS_END:
                    endMessage = context.getString(R.string.no_more_polls);
                    break;

                case TYPE_IMPROVE_END:
                    endMessage = context.getString(R.string.no_more_polls_to_improve);
                    break;
            }
            resultEndView.setResultEndMessage(endMessage);
            // Marker rows need no fields after creation, so a plain anonymous holder is enough.
            return new RecyclerView.ViewHolder(resultEndView) {};
        }
    }

    @Override
    protected void onBindItemViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Marker rows are skipped here because their message was set when the view was created.
        if (getContentItemViewType(position) == TYPE_POLL) {
            final PollView pollView = ((PollViewHolder) holder).pollView;
            JsonArray polls = PollsAdapter.this.items;
            VoteListener listener = PollsAdapter.this.listener;

            // A recycled card would otherwise show the previous poll's picture until the new one
            // loads.
            pollView.questionImage.setImageBitmap(null);
            pollView.position = position;
            pollView.poll = ((JsonObject) polls.get(position)).getAsJsonObject("poll");
            // Passing the whole list together with the position lets the card replace its own
            // entry after a vote.
            pollView.options = polls;
            pollView.listener = listener;

            if (pollView.poll.has("question"))
                pollView.questionText.setText(pollView.poll.get("question").getAsString());

            Long optionCount = pollView.poll.get("total_votes").getAsLong();

            // The vote count, and the link to the list of users who answered, appear only when the
            // user info flag is true.
            if ((Boolean) UserPreferences.getUserInfo().get("is_onboarded_rove")) {
                pollView.optionCountText.setText(optionCount.toString());
                pollView.opinionCountView.setVisibility(View.VISIBLE);
                pollView.opinionCountView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pollUrl = pollView.poll.get("unique_url").getAsString();
                        Intent intent = new Intent(pollView.context, ListUserAnsweredPollActivity.class);
                        intent.putExtra("pollUrl", pollUrl);
                        pollView.context.startActivity(intent);
                    }
                });
            } else {
                pollView.opinionCountView.setVisibility(View.GONE);
            }

            // Only the first topic is shown; its color code is stored without a leading '#', so
            // one is added before Color.parseColor.
            JsonObject topicT = ((JsonObject) pollView.poll.getAsJsonArray("topics").get(0));
            pollView.topic = topicT.get("topic").getAsString();
            String color = topicT.get("color_code").getAsString();
            pollView.topicText.setText(pollView.topic);
            pollView.topicText.setTextColor(Color.parseColor('#' + color));
            pollView.topicText.setAllCaps(true);
            // The topic opens more polls like this one.
            pollView.topicText.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    pollView.context.startActivity(new Intent(pollView.context, PollRecommendationActivity.class)
                            .putExtra("argPollID", pollView.poll.get("id").getAsString()).putExtra("argPollTopic", pollView.topic));
                }
            });

            JsonArray images = pollView.poll.getAsJsonArray("image");
            // With no image the bitmap stays cleared, and both image heights keep whatever an
            // earlier bind set.
            if (images.size() != 0) {
                String url = ((JsonObject) images.get(0)).get("image").getAsString();
                int resizedHeight = ((JsonObject) images.get(0)).get("resized_height").getAsInt();

                // The url is stored as the view's tag, and the monogram placeholder fills the view
                // while ImageLoader fetches the picture.
                pollView.questionImage.setTag(url);
                try {
                    pollView.questionImage.setImageResource(R.drawable.opinion_static_bgr_monogram);
                } catch (OutOfMemoryError e) {
                    e.printStackTrace();
                }
                ImageLoader.loadImage(pollView.context, url, pollView.questionImage);

                // The height is scaled by display density: 180 at density 2.0 gives 360 pixels.
                // The overlay and the image get the same height so that they line up.
                pollView.overlayImage.getLayoutParams().height = (int) (pollView.context.getResources().getDisplayMetrics().density * resizedHeight);
                pollView.overlayImage.requestLayout();

                pollView.questionImage.getLayoutParams().height = (int) (pollView.context.getResources().getDisplayMetrics().density * resizedHeight);
                pollView.questionImage.requestLayout();
            }

            // render options
            pollView.renderOptions();
        }
    }

    final class PollViewHolder extends RecyclerView.ViewHolder {
        PollView pollView;

        public PollViewHolder(View itemView) {
            super(itemView);
            pollView = (PollView) itemView;
        }
    }

    @Override
    public int getContentItemCount() {
        // Every entry counts, including marker entries.
        return items.size();
    }

    @Override
    protected int getContentItemViewType(int position) {

        new StringBuilder("kiwi getMainItemType position = ").append(position).append("headr/footer = ").append(getHeaderCount())
                .append(" / ").append(getFooterCount()).append(" size = ").append(items.size());
        // Without a "type" key an entry is treated as a poll, as is an unknown type string.
        JsonObject item = (JsonObject) items.get(position);
        String type = "";
        if (item != null && item.has("type")) {
            type = item.get("type").getAsString();
        }

        if ("POLLS_END".equals(type))
            return TYPE_POLLS_END;
        else if ("IMPROVE_POLLS_END".equals(type)) {
            return TYPE_IMPROVE_END;
        }
        else
            return TYPE_POLL;
    }

    /**
     * Appends to the existing array instead of replacing it, so bound PollViews keep pointing at
     * the list that the adapter shows.
     */
    public void setItems(JsonArray jsonArray) {
        items.addAll(jsonArray);
        notifyDataSetChanged();
    }

}
