/*
 * Shows a JSON array of activity rows as UserPostCardView cards below the header views that
 * BaseRecyclerAdapter manages. Join-meetup rows are filled in directly during binding; every other
 * row type is handed to the card's own bind. Cards report delete, report and edit requests to one
 * shared commentActionListener. Delete and report show a confirm dialog and call the API, and edit
 * opens CreateCommentActivity. The items array is shared state: binding reads it, and the delete
 * callback, replaceComments, removeComment and removePost change it. All positions passed in are
 * content indexes, and header count is added only when the adapter is notified.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.features.comments.CreateCommentActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

import java.util.ArrayList;

public final class CommentListAdapter extends BaseRecyclerAdapter {
    /**
     * Read only when a card is created, so it must be set before the list first lays out; cards
     * already created keep their old type.
     */
    public String cardType;
    Context context;
    /**
     * The caller's array reference is kept as given, so rows the adapter adds or removes are seen
     * by the caller and the other way round.
     */
    JsonArray items;
    PostsListAdapterListener listener;
    /**
     * One instance is given to every card on each bind, so the dialogs and API calls below serve
     * all rows alike.
     */
    private CommentActionListener commentActionListener = new CommentActionListener() {
        @Override
        public final void onDelete(final String commentId, final int position) {
            // The outer fields are read once into final locals so the dialog and network callbacks
            // created below can capture them.
            final Context context = CommentListAdapter.this.context;
            final JsonArray items = CommentListAdapter.this.items;
            final PostsListAdapterListener listener = CommentListAdapter.this.listener;
            // The dialog is built and shown on each delete request and dismissed by either button.
            final Dialog dialog = new Dialog(context);
            // Android requires Window.FEATURE_NO_TITLE before setContentView.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_comment_delete);
            TextView messageView = (TextView) dialog.findViewById(R.id.p_comment_delete_popup_message);
            TextView titleView = (TextView) dialog.findViewById(R.id.p_comment_delete_popup_title);
            messageView.setText(context.getString(R.string.p_comment_delete_popup_delete_comment));
            titleView.setText(context.getString(R.string.p_comment_delete_popup_delete_comment_title));
            ((Button) dialog.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    // The row is removed and the toast shown only if the server reply passes the
                    // status check. Failures leave the row in place.
                    ApiClient.getMainService().deleteComment(commentId, new Callback() {
                        @Override
                        public final void success(Object result, Response response) {
                            if (ApiClient.checkStatusPass((JsonElement) result, response)) {
                                // The row is found by its comment id, as rows removed since the card was
                                // bound leave the index passed to onDelete stale. Later items shift down by one.
                                for (int i = 0; i < items.size(); i++) {
                                    JsonObject row = items.get(i).getAsJsonObject();
                                    // The type is checked first, so rows of other types, which may
                                    // have no "comment" object, never reach
                                    // getAsJsonObject("comment").
                                    if (PostEventType.commentPost.equals(row.get("activity_type").getAsString())
                                            && commentId.equals(row.getAsJsonObject("comment").get("id").getAsString())) {
                                        items.remove(i);
                                        break;
                                    }
                                }
                                // Removing the row here sends no notify call of its own; the
                                // listener must redraw. The profile fragment's listener does this
                                // with notifyDataSetChanged.
                                listener.onRefresh();
                                Toast.makeText(context, "Comment deleted", Toast.LENGTH_LONG).show();
                            }
                        }

                        @Override
                        public final void failure(RetrofitError error) {
                        }
                    });
                    dialog.dismiss();
                }
            });
            ((Button) dialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public final void onReport(final String commentId) {
            // Same dialog pattern as delete, but a passing reply only shows a toast and leaves the
            // list unchanged.
            final Dialog dialog = new Dialog(CommentListAdapter.this.context);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setContentView(R.layout.popup_comment_report);
            ((Button) dialog.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    ApiClient.getMainService().reportComment(commentId, new Callback() {
                        @Override
                        public final void success(Object result, Response response) {
                            if (ApiClient.checkStatusPass((JsonElement) result, response)) {
                                Toast.makeText(CommentListAdapter.this.context, "Comment reported for moderation", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public final void failure(RetrofitError error) {
                        }
                    });
                    // The dialog closes without waiting for the report reply.
                    dialog.dismiss();
                }
            });
            ((Button) dialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View view) {
                    dialog.dismiss();
                }
            });
            dialog.show();
        }

        @Override
        public final void onEdit(String referenceId, String commentId, String commentText) {
            // CreateCommentActivity receives the three values as extras under the keys
            // "referenceId", "commentId" and "commentText".
            Intent intent = new Intent(CommentListAdapter.this.context, CreateCommentActivity.class);
            intent.putExtra("referenceId", referenceId);
            intent.putExtra("commentId", commentId);
            intent.putExtra("commentText", commentText);
            CommentListAdapter.this.context.startActivity(intent);
        }
    };

    public interface CommentActionListener {
        void onDelete(String commentId, int position);

        void onEdit(String referenceId, String commentId, String commentText);

        void onReport(String commentId);
    }

    public interface PostsListAdapterListener {
        void onItemSelected(String itemId, int position);

        void onRefresh();

        void onTextSelected(String itemId, String text);

        void onToggled(boolean enabled);

        void onUserSelected(String userId);
    }

    @Override
    protected final int getContentItemViewType(int position) {
        // All content rows share one view type, so every holder is a CommentViewHolder and the
        // cast in onBindItemViewHolder holds.
        return 0;
    }

    static final class CommentViewHolder extends RecyclerView.ViewHolder {
        UserPostCardView card;

        public CommentViewHolder(View view) {
            super(view);
            this.card = (UserPostCardView) view;
        }
    }

    public CommentListAdapter(Context context, JsonArray jsonArray, PostsListAdapterListener postsListAdapterListener) {
        this.context = context;
        this.items = jsonArray;
        this.listener = postsListAdapterListener;
    }

    @Override
    protected final RecyclerView.ViewHolder onCreateItemViewHolder(ViewGroup viewGroup, int viewType) {
        // Each card is sized to the parent's width and its own content height.
        UserPostCardView userPostCardView = new UserPostCardView(viewGroup.getContext());
        userPostCardView.setCardType(this.cardType);
        userPostCardView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        return new CommentViewHolder(userPostCardView);
    }

    @Override
    protected final void onBindItemViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
        CommentViewHolder commentViewHolder = (CommentViewHolder) viewHolder;
        // Both listeners are set again on every bind because holders are recycled between rows.
        commentViewHolder.card.setPostsListAdapterListener(this.listener);
        commentViewHolder.card.setCommentActionListener(this.commentActionListener);
        JsonObject activity = (JsonObject) this.items.get(position);
        String activityType = activity.get("activity_type").getAsString();
        // Join-meetup rows are filled field by field here, and the method returns before
        // card.bind; every other type falls through to card.bind.
        if (PostEventType.joinMeetup.equals(activityType)) {
            UserPostCardView userPostCardView = commentViewHolder.card;
            // postId is cleared so a recycled card keeps no post id from an earlier row; this row
            // is identified by meetupId instead.
            userPostCardView.postId = null;
            userPostCardView.postNode = activity;
            userPostCardView.position = position;
            activity.get("activity_type").getAsString();
            Context context = userPostCardView.getContext();
            JsonObject meetup = activity.getAsJsonObject("meetup");
            userPostCardView.meetupId = meetup.get("id").getAsString();
            meetup.getAsJsonObject("topic").get("topic").getAsString();
            userPostCardView.iconView.setImageResource(R.drawable.post_detail_meetlikeminded);
            userPostCardView.topicView.setText(TextFormatter.fromHtml("Joined " + meetup.get("user_messaging_header").getAsString()));
            String text = TextFormatter.formatMessage(meetup.get("text").getAsString().trim());
            // Hashtags are searched in the plain text of the same HTML rendering that backs the
            // spannable, so the ranges found index into that text.
            ArrayList<int[]> hashtagRanges = HashtagSpan.findHashtags(TextFormatter.fromHtml(text).toString());
            SpannableString textSpannable = new SpannableString(TextFormatter.fromHtml(text));
            for (int index = 0; index < hashtagRanges.size(); index++) {
                int[] range = hashtagRanges.get(index);
                textSpannable.setSpan(new HashtagSpan(context), range[0], range[1], 0);
            }
            SpannableString mentionText = MentionSpanBuilder.build(userPostCardView.getContext(), textSpannable, " meetup comment ", userPostCardView.meetupId, meetup.getAsJsonArray("user_mentions"));
            // Text that is blank after trimming hides the text view instead of showing an empty
            // line.
            if (!text.trim().equals("")) {
                ViewUtils.setSpannedText(context, userPostCardView.textView, mentionText);
                userPostCardView.textView.setVisibility(View.VISIBLE);
            } else {
                userPostCardView.textView.setVisibility(View.GONE);
            }
            // The title is hidden first and shown only when it is not blank, so a recycled card
            // never shows an earlier row's title.
            userPostCardView.titleView.setVisibility(View.GONE);
            String title = meetup.get("title").getAsString();
            if (title.trim().length() > 0) {
                ArrayList<int[]> titleRanges = HashtagSpan.findHashtags(title);
                SpannableString spannableString = new SpannableString(title);
                for (int index = 0; index < titleRanges.size(); index++) {
                    int[] range = titleRanges.get(index);
                    spannableString.setSpan(new HashtagSpan(userPostCardView.getContext()), range[0], range[1], 0);
                }
                // LinkMovementMethod lets the hashtag spans in the title receive taps.
                userPostCardView.titleView.setMovementMethod(LinkMovementMethod.getInstance());
                userPostCardView.titleView.setText(spannableString);
                userPostCardView.titleView.setVisibility(View.VISIBLE);
            }
            String timestamp = meetup.get("timestamp").getAsString();
            userPostCardView.timestampView.setText(DateTimeUtils.formatTimeAgo(timestamp));
            userPostCardView.likesCountView.setText(meetup.get("num_going").getAsString());
            userPostCardView.commentLayout.setVisibility(View.GONE);
            userPostCardView.linkPreviewView.setVisibility(View.GONE);
            // is_going picks the pink icon; both branches set an image so a recycled card never
            // keeps the wrong one.
            if (meetup.get("is_going").getAsBoolean()) {
                userPostCardView.likeButton.setImageResource(R.drawable.like_comment_pink);
            } else {
                userPostCardView.likeButton.setImageResource(R.drawable.like_comment);
            }
            // The click listener is cleared so a listener left by an earlier bind cannot fire on a
            // meetup row.
            userPostCardView.likeButton.setOnClickListener(null);
            userPostCardView.menuView.setVisibility(View.GONE);
            return;
        }
        commentViewHolder.card.bind(activity, position);
    }

    @Override
    public final int getContentItemCount() {
        // Counts content rows only; headers are counted separately by the base adapter.
        return this.items.size();
    }

    public final void replaceComments(JsonArray jsonArray) {
        this.items.size();
        // Appends the new rows after the existing ones instead of replacing them. For example, 10
        // rows plus a page of 10 gives 20. A full data-set refresh follows.
        this.items.addAll(jsonArray);
        notifyDataSetChanged();
    }

    public final void removeComment(int position) {
        // A position at or past the end is ignored.
        if (position < this.items.size()) {
            this.items.remove(position);
            // The content index is shifted by the header count. For example, with 6 headers,
            // content row 0 is adapter position 6.
            notifyItemRemoved(getHeaderCount() + position);
        }
    }

    /**
     * Removes the row of the post with this id, wherever the row is now. An id no longer listed is
     * ignored.
     */
    public final void removePost(String postId) {
        for (int i = 0; i < this.items.size(); i++) {
            // Rows with no "post" object, such as comment or meetup activities, give null here and
            // are skipped.
            JsonObject post = this.items.get(i).getAsJsonObject().getAsJsonObject("post");
            if (post != null && postId.equals(post.get("id").getAsString())) {
                removeComment(i);
                return;
            }
        }
    }
}
