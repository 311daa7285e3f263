/*
 * Renders a mixed list of search results from a Gson JsonArray, choosing a row kind from each
 * item's "obj_type". The kinds are a feed post card with its comment sections hidden, a styled
 * comment card, an end-of-results view, or an empty placeholder for anything else. getItemViewType
 * maps the post, comment and results-end types to 0, 1 and 2 with case-sensitive comparisons, and
 * everything else to 3. The list hands getView only recycled views of the same type, which the
 * casts there rely on. searchQuery is passed to post and comment cards on every bind.
 */
package com.fenroza.app;

import android.content.Context;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import com.rove.travel.app.R;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;

/**
 * Adapter used for search results
 */
public final class SearchResultsAdapter extends BaseAdapter {

    public JsonArray items;

    /**
     * Set by the caller; each post or comment card receives it on every getView.
     */
    public String searchQuery;

    PostFeedAdapter.PostCallbacks actionListener;

    private Context context;

    public SearchResultsAdapter(Context context, JsonArray items, PostFeedAdapter.PostCallbacks listener) {
        this.context = context;
        this.items = items;
        this.actionListener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Every item has id 0, which matches hasStableIds returning false.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        JsonObject itemJson = (JsonObject) getItem(position);
        String objType = "";

        // A missing or JSON-null obj_type is treated as empty instead of throwing.
        if (itemJson.has("obj_type") && !(itemJson.get("obj_type") instanceof JsonNull)) {
            objType = itemJson.get("obj_type").getAsString();
        }

        if (FeedItemType.post.equalsIgnoreCase(objType)) {
            FeedPostCardView postCardView;

            if (view != null) {
                postCardView = (FeedPostCardView) view;
            } else {
                postCardView = new FeedPostCardView(context, 2);
            }

            postCardView.setSearchQuery(searchQuery);
            postCardView.setPostData(itemJson);

            // Both comment sections are hidden on every bind, for recycled and new cards alike.
            postCardView.findViewById(R.id.linearlayout_comment_section).setVisibility(View.GONE);
            postCardView.findViewById(R.id.linearlayout_write_comment_section).setVisibility(View.GONE);

            return postCardView;
        } else if (FeedItemType.postComment.equalsIgnoreCase(objType)) {
            CommentCardView card;
            // Comment items must carry post_id and post_op_id. They go to a new card's constructor
            // and are also set on a recycled card, so it targets this result's post.
            String postId = itemJson.get("post_id").getAsString();
            String opId = itemJson.get("post_op_id").getAsString();

            if(view != null) {
                card = (CommentCardView) view;
            } else {
                // A new card is styled once: elevation on API 21 and later, 16-pixel side and
                // bottom margins, a rounded white background, and no bottom line or menu. One
                // click listener is shared by like, reply, text, report and the card itself.
                // Recycled cards keep all of this.
                card = new CommentCardView(context, actionListener, postId, opId);
                View rootView = card.findViewById(R.id.root_view);
                if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    rootView.setElevation(2);
                }
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.WRAP_CONTENT);
                lp.setMargins(16, 0, 16, 16);
                rootView.setLayoutParams(lp);
                rootView.setBackgroundResource(R.drawable.rounded_corner_white_4);
                card.findViewById(R.id.bottom_line).setVisibility(View.GONE);
                card.menuButton.setVisibility(View.GONE);

                CommentCardClickListener commentCardClickListener = new CommentCardClickListener(card);
                card.likeLayout.setOnClickListener(commentCardClickListener);
                card.replyLayout.setOnClickListener(commentCardClickListener);
                card.commentText.setOnClickListener(commentCardClickListener);
                card.reportButton.setOnClickListener(commentCardClickListener);
                // There is no container for cardView : so add listener to root
                card.setOnClickListener(commentCardClickListener);
            }

            card.setSearchQuery(searchQuery);
            card.postId = postId;
            card.postOwnerId = opId;
            card.bind(itemJson, position);

            return card;
        } else if (FeedItemType.resultsEnd.equalsIgnoreCase(objType)) {
            // The results-end and fallback rows are inflated fresh on every call and never reuse
            // the given view.
            return LayoutInflater.from(context).inflate(R.layout.view_search_end, null);
        }

        return LayoutInflater.from(context).inflate(R.layout.view_all_empty, null);
    }

    @Override
    public int getViewTypeCount() {
        // Four kinds: post, comment, results end and other. This must stay in step with the 0 to 3
        // returned by getItemViewType.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        JsonObject itemJson = (JsonObject) getItem(position);
        JsonElement objectType = itemJson.get("obj_type");

        // The Object cast only widens the static type. A JSON null and a missing key both fall
        // through to type 3.
        if (objectType != null && !((Object) objectType instanceof JsonNull)) {
            String objType = itemJson.get("obj_type").getAsString();

            if (FeedItemType.post.equals(objType)) {
                return 0;
            } else if (FeedItemType.postComment.equals(objType)) {
                return 1;
            } else if (FeedItemType.resultsEnd.equals(objType)) {
                return 2;
            }
        }

        return 3;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }
}
