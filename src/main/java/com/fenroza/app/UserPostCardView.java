/*
 * Shows one feed activity item as a card and handles taps on it. The item is a created or liked
 * post, or a made or liked comment. bind fills every view from the item's JSON and keeps the item,
 * its post id and its list position in fields. onClick and the popup menu listener read those
 * fields later, so bind must run before any tap is handled. Likes change the views at once and
 * then send a request: on success the cached JSON is updated, and on failure restoreLike puts the
 * views back. Edit, delete and report choices go to the two listeners set from outside.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.fenroza.app.common.activity.ImageViewerActivity;
import com.fenroza.app.features.meetups.MeetupDetailsActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.rove.travel.app.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

/**
 * The card is its own click listener, so one onClick picks the action by view id for every
 * tappable child except the post image, which has its own listener.
 */
public final class UserPostCardView extends LinearLayout implements View.OnClickListener {

    TextView topicView;
    TextView titleView;
    TextView textView;
    TextView timestampView;
    TextView likesCountView;
    private TextView commentsCountView;
    LinearLayout commentLayout;
    ImageView likeButton;
    ImageView iconView;
    LinearLayout menuView;
    View linkPreviewView;
    private ImageView postImageView;
    private ImageView previewImageView;
    private TextView previewTitleView;
    private TextView previewSourceView;
    private ImageView previewVideoIcon;
    /**
     * These two values are the only card types the code checks; setCardType and bind compare
     * cardType against them to choose the header text and whether the menu shows.
     */
    public static String SIMILARITY_CARD_TYPE = "SIMILARITY_CARD";
    public static String MYPOST_CARD_TYPE = "MYPOST_CARD";

    private CommentListAdapter.PostsListAdapterListener postsListener;
    private CommentListAdapter.CommentActionListener commentActionListener;

    /**
     * Starts as MYPOST_CARD_TYPE, so a card that never gets setCardType builds the "posted
     * in"/"liked" header and shows the menu.
     */
    private String cardType = MYPOST_CARD_TYPE;

    /**
     * Taken from the post's id in every bind, even when the item is a comment event; it is sent
     * with detail intents, post like requests, link opening and the post-level menu callbacks.
     */
    String postId;
    /**
     * The adapter position from the last bind, handed back to the delete callbacks so the listener
     * knows which row to remove.
     */
    int position;
    /**
     * bind resets this to null, and onClick only falls back to it when postId is null.
     */
    String meetupId;
    /**
     * The whole feed item from the last bind; the like and menu handlers read "activity_type" from
     * it on each tap instead of caching the type.
     */
    JsonObject postNode;
    /**
     * Assigned only when bind sees a comment or comment-like event, and read by the similarity
     * header and by mention building for comment items.
     */
    JsonObject commentNode;
    /**
     * Saved by bind from the item's "preview_link" so a tap on the preview opens the same URL that
     * bind checked was non-empty.
     */
    private String previewLink;
    JsonObject postDetails;
    JsonObject postAuthor;

    /**
     * Inflates the card layout with this view as its parent, then caches each child view once so
     * bind and onClick can reuse them without further lookups.
     */
    public UserPostCardView(Context context) {
        super(context);
        View v = LayoutInflater.from(context).inflate(R.layout.cardview_user_post, this);
        topicView = (TextView) v.findViewById(R.id.fragment_user_profile_post_topic);
        titleView = (TextView) v.findViewById(R.id.fragment_user_profile_post_title);
        titleView.setTypeface(null, Typeface.BOLD);
        textView = (TextView) v.findViewById(R.id.fragment_user_profile_post_text);
        timestampView = (TextView) v.findViewById(R.id.fragment_user_profile_ts);
        likesCountView = (TextView) v.findViewById(R.id.fragment_user_profile_post_num_likes);
        commentsCountView = (TextView) v.findViewById(R.id.fragment_user_profile_post_num_comments);
        commentLayout = (LinearLayout) v.findViewById(R.id.fragment_user_profile_post_comment_layout);
        likeButton = (ImageView) v.findViewById(R.id.fragment_user_profile_post_like);
        iconView = (ImageView) v.findViewById(R.id.fragment_user_profile_post_icon);
        menuView = (LinearLayout) v.findViewById(R.id.post_menu);
        linkPreviewView = v.findViewById(R.id.user_post_link_preview);
        previewImageView = (ImageView) v.findViewById(R.id.user_post_link_preview_image);
        previewTitleView = (TextView) v.findViewById(R.id.user_post_link_preview_title);
        previewSourceView = (TextView) v.findViewById(R.id.user_post_link_preview_source);
        previewVideoIcon = (ImageView) v.findViewById(R.id.user_post_link_preview_is_video);

        linkPreviewView.setOnClickListener(this);
        titleView.setOnClickListener(this);
        likeButton.setOnClickListener(this);
        textView.setOnClickListener(this);
        menuView.setOnClickListener(this);

        // A post image tap opens the full image viewer with the post's "image" URL; the cast below
        // requires the hosting context to be a LocationHeaderActivity, or it throws
        // ClassCastException.
        postImageView = (ImageView) v.findViewById(R.id.post_image_view_user_post);
        postImageView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                if (postDetails != null && postDetails.has("image")) {
                    Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                    intent.putExtra("image_url", postDetails.get("image").getAsString());
                    ((LocationHeaderActivity) getContext()).startActivity(intent);
                }
            }
        });

        // The outer layout is also routed to onClick, so a tap anywhere on the card that no child
        // consumes opens the post detail.
        v.findViewById(R.id.user_post_layout).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Cases are picked by the tapped view's id; ids with no case, such as the post image, fall
        // through and do nothing here.
        switch (v.getId()) {
            // A tap on the card body or its text opens the post detail by postId; the meetup
            // screen is used only when no post id was bound.
            case R.id.user_post_layout:
            case R.id.fragment_user_profile_post_text:
                if (postId != null) {
                    Intent i = new Intent(getContext(), PostDetailActivity.class);
                    i.putExtra("argPostId", postId);
                    launchIntent(i);
                } else if (meetupId != null) {
                    Intent i = new Intent(getContext(), MeetupDetailsActivity.class);
                    i.putExtra("meetupId", meetupId);
                    launchIntent(i);
                }
                break;
            // A tap on the title does the same thing as a tap on the card body.
            case R.id.fragment_user_profile_post_title:
                if (postId != null) {
                    Intent i = new Intent(getContext(), PostDetailActivity.class);
                    i.putExtra("argPostId", postId);
                    launchIntent(i);
                } else if (meetupId != null) {
                    Intent i = new Intent(getContext(), MeetupDetailsActivity.class);
                    i.putExtra("meetupId", meetupId);
                    launchIntent(i);
                }
                break;
            // The like target follows the event type: the post for post events, the comment for
            // comment events. Any other type leaves an empty object whose missing "liked_by_user"
            // would fail on read.
            case R.id.fragment_user_profile_post_like:
                JsonObject itemForEdit = new JsonObject();
                final String postActivityType = postNode.get("activity_type").getAsString();
                if (PostEventType.createPost.equals(postActivityType) || PostEventType.likePost.equals(postActivityType)) {
                    itemForEdit = postNode.getAsJsonObject("post");
                } else if (PostEventType.commentPost.equals(postActivityType) || PostEventType.likePostComment.equals(postActivityType)) {
                    itemForEdit = postNode.getAsJsonObject("comment");
                }
                // These are copied into final locals so the request callbacks keep the item that
                // was tapped, even if bind later gives this card a different item.
                final JsonObject likeTarget = itemForEdit;
                final JsonObject tappedNode = postNode;
                boolean likedByUser = likeTarget.get("liked_by_user").getAsBoolean();
                final int likeCount = likeTarget.get("num_likes").getAsInt();
                // The change is optimistic. Say the item shows 3 likes and is liked: the view
                // shows 2 with the plain icon now; success stores 2 and false in the JSON; failure
                // restores 3 and the pink icon.
                if (likedByUser) {
                    // The count is only lowered when above zero, so a stale zero never becomes -1
                    // on screen or in the JSON.
                    if (likeCount > 0) likesCountView.setText(Integer.toString(likeCount - 1));
                    likeButton.setImageResource(R.drawable.like_comment);
                    if (PostEventType.createPost.equals(postActivityType) || PostEventType.likePost.equals(postActivityType)) {
                        // The listener hears about the toggle before the request is sent, and it
                        // is told again only if the request fails.
                        if (postsListener != null) postsListener.onToggled(false);
                        ApiClient.getMainService().unlikePost(postId, new Callback() {
                            @Override
                            public void success(Object result, Response response) {
                                // Writing the new state back into the JSON makes a later bind of
                                // the same item show the changed like instead of the old server
                                // values.
                                if (likeCount > 0) likeTarget.addProperty("num_likes", likeCount - 1);
                                likeTarget.addProperty("liked_by_user", false);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                // On failure the card goes back to liked with the original count,
                                // and the listener is told the toggle was undone.
                                restoreLike(tappedNode, true, likeCount);
                            }
                        });
                    } else if (PostEventType.commentPost.equals(postActivityType) || PostEventType.likePostComment.equals(postActivityType)) {
                        // Comment likes use the comment's own id, while the post branches use
                        // postId.
                        if (postsListener != null) postsListener.onToggled(false);
                        String commentId = likeTarget.get("id").getAsString();
                        ApiClient.getMainService().unlikeComment(commentId, new Callback() {
                            @Override
                            public void success(Object result, Response response) {
                                if (likeCount > 0) likeTarget.addProperty("num_likes", likeCount - 1);
                                likeTarget.addProperty("liked_by_user", false);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                restoreLike(tappedNode, true, likeCount);
                            }
                        });
                    }

                } else {
                    // Liking adds one with no upper check; with 3 likes the view shows 4, and only
                    // a successful request stores 4 and true.
                    likesCountView.setText(Integer.toString(likeCount + 1));
                    likeButton.setImageResource(R.drawable.like_comment_pink);
                    if (PostEventType.createPost.equals(postActivityType) || PostEventType.likePost.equals(postActivityType)) {
                        if (postsListener != null) postsListener.onToggled(true);
                        ApiClient.getMainService().likePost(postId, new Callback() {
                            @Override
                            public void success(Object result, Response response) {
                                likeTarget.addProperty("num_likes", likeCount + 1);
                                likeTarget.addProperty("liked_by_user", true);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                restoreLike(tappedNode, false, likeCount);
                            }
                        });
                    } else if (PostEventType.commentPost.equals(postActivityType) || PostEventType.likePostComment.equals(postActivityType)) {
                        if (postsListener != null) postsListener.onToggled(true);
                        String commentId = likeTarget.get("id").getAsString();
                        ApiClient.getMainService().likeComment(commentId, new Callback() {
                            @Override
                            public void success(Object result, Response response) {
                                likeTarget.addProperty("num_likes", likeCount + 1);
                                likeTarget.addProperty("liked_by_user", true);
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                restoreLike(tappedNode, false, likeCount);
                            }
                        });
                    }
                }
                // The pulse plays on the tapped like button whichever branch ran, even when no
                // request was sent.
                ViewUtils.pulseView(v);
                break;

            case R.id.user_post_link_preview:
                // The link and postId are passed together; both come from the last bind.
                ViewUtils.openLink(getContext(), previewLink, postId);
                break;
            case R.id.post_menu:
                Context menuContext = getContext();
                // The popup is themed through a ContextThemeWrapper, so it uses the menu style
                // instead of the card's theme.
                PopupMenu popup = new PopupMenu(new ContextThemeWrapper(menuContext, R.style.MenuStyle), v);
                JsonObject menuPost = postNode.getAsJsonObject("post");
                // The owner defaults to the post's author and is replaced with the comment's
                // author for comment events, so ownership is checked against what the menu acts
                // on.
                String ownerId = menuPost.getAsJsonObject("created_by").get("id").getAsString();
                String currentUserId = UserPreferences.getUserInfo().get("id").toString();
                popup.inflate(R.menu.menu_post_details_options);
                Menu menu = popup.getMenu();
                MenuItem editItem = menu.findItem(R.id.edit_post);
                MenuItem deleteItem = menu.findItem(R.id.delete_post);
                MenuItem reportItem = menu.findItem(R.id.report_post);
                MenuItem viewProfileItem = menu.findItem(R.id.view_profile);
                MenuItem shareItem = menu.findItem(R.id.share_post);
                MenuItem stopCommentsItem = menu.findItem(R.id.stop_comments);
                // Edit, delete, report, view profile and share start hidden, and only the
                // ownership check below shows some of them again; view profile and share stay
                // hidden in every case.
                editItem.setVisible(false);
                deleteItem.setVisible(false);
                reportItem.setVisible(false);
                viewProfileItem.setVisible(false);
                shareItem.setVisible(false);
                // Only these two literal types change the report title; for any other type the
                // title stays as inflated from the menu resource.
                String menuActivityType = postNode.get("activity_type").getAsString();
                if ("CREATE_POST".equals(menuActivityType)) {
                    reportItem.setTitle("Report Post");
                } else if ("COMMENT_POST".equals(menuActivityType)) {
                    reportItem.setTitle("Report Comment");
                    ownerId = postNode.getAsJsonObject("comment").getAsJsonObject("created_by").get("id").getAsString();
                }
                // Owners may edit or delete; everyone else may only report.
                if (currentUserId.equals(ownerId)) {
                    reportItem.setVisible(false);
                    editItem.setVisible(true);
                    deleteItem.setVisible(true);
                    stopCommentsItem.setVisible(true);
                } else {
                    reportItem.setVisible(true);
                    editItem.setVisible(false);
                    deleteItem.setVisible(false);
                    stopCommentsItem.setVisible(false);
                }
                // Menu choices go to menuItemClickListener, which reads postNode again at click
                // time, not the values worked out here.
                popup.setOnMenuItemClickListener(menuItemClickListener);
                popup.show();
                break;
        }
    }


    /**
     * Starts the screen with the view's own context, so the hosting activity's task and back stack
     * apply.
     */
    private void launchIntent(Intent i) {
        getContext().startActivity(i);
    }

    /**
     * Undoes an optimistic like after a failed request. It first reports the restored state to the
     * listener, then redraws the count and icon from the given values.
     */
    private void restoreLike(JsonObject node, boolean liked, int count) {
        if (postsListener != null) postsListener.onToggled(liked);
        // The reference check stops a late response from redrawing a card that has since been
        // bound to another item; only the listener is told in that case.
        if (postNode != node) return;
        likesCountView.setText(Integer.toString(count));
        likeButton.setImageResource(liked ? R.drawable.like_comment_pink : R.drawable.like_comment);
    }

    /**
     * Call this before bind, since bind reads cardType for its header. The similarity type hides
     * the menu here, and bind shows it again for any other type.
     */
    public void setCardType(String type) {
        cardType = type;
        if (SIMILARITY_CARD_TYPE.equals(type)) { //Hide the menu.
            if (menuView != null) menuView.setVisibility(View.GONE);
        }
    }

    /**
     * Receives post-level events: like toggles, edit, delete and report of posts. The menu
     * handlers call it without a null check, so it must be set before a post menu choice is made.
     */
    public void setPostsListAdapterListener(CommentListAdapter.PostsListAdapterListener postsListAdapterListener) {
        postsListener = postsListAdapterListener;
    }


    /**
     * Receives edit, delete and report of comments from the popup menu. Those calls have no null
     * check, so it must be set before a comment menu choice is made.
     */
    public void setCommentActionListener(CommentListAdapter.CommentActionListener commentActionListener) {
        this.commentActionListener = commentActionListener;
    }

    /**
     * Fills the card from one feed item. It needs "activity_type" and a "post" object with id,
     * type, topic, people_to_meet, created_by and image, plus the text, preview and like fields on
     * the post or comment being shown.
     */
    public void bind(final JsonObject item, int position) {
        meetupId = null;
        postNode = item;
        this.position = position;
        final String activityType = item.get("activity_type").getAsString();
        JsonObject itemForEdit = new JsonObject();
        boolean isPost = false;
        final Context context = getContext();

        // itemForEdit is the object whose text, likes and preview the card shows: the post for
        // post events, the comment for comment events. isPost is true only in the first case.
        if (PostEventType.createPost.equals(activityType) || PostEventType.likePost.equals(activityType)) {
            itemForEdit = item.getAsJsonObject("post");
            isPost = true;
        } else if (PostEventType.commentPost.equals(activityType) || PostEventType.likePostComment.equals(activityType)) {
            itemForEdit = item.getAsJsonObject("comment");
            commentNode = itemForEdit;
        }

        // Header data always comes from the post, even for comment events, so a comment card still
        // names the post's author and topic.
        postDetails = item.getAsJsonObject("post");
        postAuthor = postDetails.getAsJsonObject("created_by");
        postId = postDetails.get("id").getAsString();

        final String eventType = postNode.get("activity_type").getAsString();
        String topicName;
        JsonObject topic = postDetails.getAsJsonObject("topic");
        JsonArray peopleToMeet = postDetails.getAsJsonArray("people_to_meet");
        // With exactly one person to meet, that person's name stands in for the topic. With zero
        // or two or more, the topic's "topic" string is used.
        if (peopleToMeet.size() == 1) {
            topicName = peopleToMeet.get(0).getAsJsonObject().get("name").getAsString();
        } else {
            topicName = topic.get("topic").getAsString();
        }
        String postType = postDetails.get("type").getAsString();
        // On a user's own card the header is a verb phrase plus the topic. A created discussion
        // shows the discuss string resource followed by a space and the topic name.
        if (MYPOST_CARD_TYPE.equals(cardType)) {
            String preposition = "posted in";
            if (PostEventType.createPost.equals(eventType)) {
                if (postType.equals(PostType.discuss)) {
                    preposition = getContext().getString(R.string.c_fragment_feed_activity_post_type_discuss);
                    iconView.setImageResource(R.drawable.post_detail_started_discussion);
                } else if (postType.equals(PostType.question)) {
                    preposition = getContext().getString(R.string.asked_reco_in);
                    iconView.setImageResource(R.drawable.post_detail_question);
                } else if (postType.equals(PostType.recommend)) {
                    preposition = getContext().getString(R.string.c_fragment_feed_activity_post_type_recommend);
                    iconView.setImageResource(R.drawable.post_detail_recommended);
                } else if (postType.equals(PostType.share)) {
                    preposition = getContext().getString(R.string.c_fragment_feed_activity_post_type_share);
                    iconView.setImageResource(R.drawable.post_detail_opinion);
                } else if (postType.equals(PostType.lookingToMeet)) {
                    preposition = getContext().getString(R.string.c_fragment_feed_activity_post_type_looking_to_meet);
                    iconView.setImageResource(R.drawable.post_detail_meetlikeminded);
                }
                topicView.setText(preposition + " " + topicName);
            } else if (PostEventType.likePost.equals(eventType)) {

                // A liked question reads "followed the question in"; any other liked type reads
                // "liked the post in".
                if (PostType.question.equals(postType)) {
                    preposition = "followed the question in";
                } else preposition = "liked the post in";
                iconView.setImageResource(R.drawable.post_detail_liked);
                topicView.setText(preposition + " " + topicName);
            } else if (PostEventType.commentPost.equals(eventType)) {
                iconView.setImageResource(R.drawable.post_detail_commented);
                commentLayout.setVisibility(View.GONE);
                // entityName starts as "posted in" and stays that way for a post type none of the
                // branches below match.
                String entityName = preposition;
                if (postType.equals(PostType.discuss)) {
                    entityName = "discussion";
                } else if (postType.equals(PostType.question)) {
                    entityName = "question";
                } else if (postType.equals(PostType.recommend)) {
                    entityName = "post";
                } else if (postType.equals(PostType.share)) {
                    entityName = "opinion";
                } else if (postType.equals(PostType.lookingToMeet)) {
                    entityName = "post";
                }

                // The name is the post author's first name, giving text like "Commented on
                // <name>'s question in <topic>".
                String authorName = postAuthor.get("first_name").getAsString();
                topicView.setText("Commented on " + authorName + "'s " + entityName + " in " + topicName);
            }

        } else if (SIMILARITY_CARD_TYPE.equals(cardType)) { //Card is of type similarity
            iconView.setImageResource(R.drawable.post_detail_liked);
            // The item's own "created_by" is the person who did the activity, while the post's or
            // comment's "created_by" is the author of the content. The three branches below
            // compare these with the current user.
            JsonObject postOwner = postNode.getAsJsonObject("created_by");
            String postOwnerId = postOwner.get("id").getAsString();
            String postOwnerName = postOwner.get("first_name").getAsString();
            String similarityMessage = "";
            if (PostEventType.createPost.equals(eventType) || PostEventType.likePost.equals(eventType)) {
                String originalOwnerId = postDetails.getAsJsonObject("created_by").get("id").getAsString();
                String originalPostType = postDetails.get("type").getAsString();
                // If the current user wrote the post, the actor's name leads the message; if the
                // actor wrote it, the message starts with "You". Otherwise both liked someone
                // else's post.
                if (UserPreferences.getUserId().equals(originalOwnerId)) {
                    if (PostType.question.equals(originalPostType)) {
                        similarityMessage = postOwnerName + " followed your question";
                    } else similarityMessage = postOwnerName + " liked your post";

                } else if (postOwnerId.equals(originalOwnerId)) {
                    if (PostType.question.equals(originalPostType)) {
                        similarityMessage = "You followed " + postOwnerName + "'s question";
                    } else similarityMessage = "You liked " + postOwnerName + "'s post";
                } else {
                    if (PostType.question.equals(originalPostType)) {
                        similarityMessage = "You both want to know the answer to";
                    } else similarityMessage = "You both liked this post";
                }
                topicView.setText(similarityMessage);
            } else if (PostEventType.commentPost.equals(eventType) || PostEventType.likePostComment.equals(eventType)) {
                // For comment events the comparison uses the comment's author. Questions use
                // "thanked" wording and switch to the recommended icon.
                String originalCommentOwnerId = commentNode.getAsJsonObject("created_by").get("id").getAsString();
                String originalPostType = postDetails.get("type").getAsString();
                if (UserPreferences.getUserId().equals(originalCommentOwnerId)) {
                    if (PostType.question.equals(originalPostType)) {
                        iconView.setImageResource(R.drawable.post_detail_recommended);
                        similarityMessage = postOwnerName + " thanked you";
                    } else similarityMessage = postOwnerName + " liked your comment";
                    topicView.setText(similarityMessage);

                } else if (postOwnerId.equals(originalCommentOwnerId)) {
                    if (PostType.question.equals(originalPostType)) {
                        iconView.setImageResource(R.drawable.post_detail_recommended);
                        similarityMessage = "You thanked " + postOwnerName;
                    } else similarityMessage = "You liked " + postOwnerName + "'s comment";
                    topicView.setText(similarityMessage);

                } else {
                    if (PostType.question.equals(originalPostType)) {
                        similarityMessage = "You both found this answer useful";
                    } else similarityMessage = "You both liked this comment";
                    topicView.setText(similarityMessage);
                }
            }
        }
        // The trimmed "urlized_text" is formatted once here; textWithoutTags and the spannable
        // string format it a second time, so hashtag offsets and span targets come from the same
        // twice-formatted text.
        String text = itemForEdit.get("urlized_text").getAsString().trim();
        text = TextFormatter.formatText(text);
        String textWithoutTags = TextFormatter.formatText(text).toString();
        // Each entry holds a start and end offset into the formatted text, and a HashtagSpan is
        // attached over that range.
        ArrayList<int[]> hastagPositions = HashtagSpan.findHashtags(textWithoutTags);
        SpannableString spannableString = new SpannableString(TextFormatter.formatText(text));
        for (int i = 0; i < hastagPositions.size(); i++) {
            int positions[] = hastagPositions.get(i);
            int start = positions[0];
            int end = positions[1];

            spannableString.setSpan(new HashtagSpan(context), start, end, 0);
        }
        SpannableString spannableMentions;
        // Mentions get the post id when the item is a post and the comment id otherwise, together
        // with a label string matching that kind.
        if (isPost) {
            spannableMentions = MentionSpanBuilder.build(getContext(), spannableString, " post comment ", postId, itemForEdit.getAsJsonArray("user_mentions"));
        } else {
            spannableMentions = MentionSpanBuilder.build(getContext(), spannableString, " post ", commentNode.get("id").getAsString(), itemForEdit.getAsJsonArray("user_mentions"));
        }
        // The body shows only when the text is not blank; an empty post or comment hides the text
        // view.
        if (!text.trim().equals("")) {
            ViewUtils.setSpannedText(context, textView, spannableMentions);
            textView.setVisibility(View.VISIBLE);
        } else {
            textView.setVisibility(View.GONE);
        }
        String title = "";
        // The title is optional: a missing or blank "title" hides the view, and a present one gets
        // the same hashtag spans as the body.
        if (itemForEdit.get("title") != null) {
            title = itemForEdit.get("title").getAsString();
            if (title.trim().length() > 0) {
                ArrayList<int[]> hastagPositionsTitle = HashtagSpan.findHashtags(title);
                SpannableString spannableStringTitle = new SpannableString(title);
                for (int i = 0; i < hastagPositionsTitle.size(); i++) {
                    int positions[] = hastagPositionsTitle.get(i);
                    int start = positions[0];
                    int end = positions[1];
                    spannableStringTitle.setSpan(new HashtagSpan(getContext()), start, end, 0);
                }
                // LinkMovementMethod makes the clickable hashtag spans in the title respond to
                // taps.
                titleView.setMovementMethod(LinkMovementMethod.getInstance());
                titleView.setText(spannableStringTitle);
                titleView.setVisibility(View.VISIBLE);
            } else {
                titleView.setVisibility(View.GONE);
            }
        } else {
            titleView.setVisibility(View.GONE);
        }

        // Time, likes and the like icon come from itemForEdit, so a comment card shows the
        // comment's own counts rather than the post's.
        timestampView.setText(DateTimeUtils.formatTimeAgo(itemForEdit.get("timestamp").getAsString()));
        likesCountView.setText(itemForEdit.get("num_likes").getAsString());

        // The comment count row shows only for post events; comment events hide it.
        if (PostEventType.createPost.equals(activityType) || PostEventType.likePost.equals(activityType)) {
            commentsCountView.setText(itemForEdit.get("num_comments").getAsString());
            commentLayout.setVisibility(View.VISIBLE);
        } else {
            commentLayout.setVisibility(View.GONE);
        }

        // All preview fields are read as strings or a boolean, so the item must carry them even
        // when there is no preview to show.
        previewLink = itemForEdit.get("preview_link").getAsString();
        String previewImage = itemForEdit.get("preview_image").getAsString();
        String previewTitle = itemForEdit.get("preview_title").getAsString();
        String previewSource = itemForEdit.get("preview_source").getAsString();
        boolean isVideo = itemForEdit.get("is_video").getAsBoolean();

        // The preview shows only when both title and link are non-empty; an image or video flag
        // alone is not enough.
        if (previewTitle.isEmpty() || previewLink.isEmpty()) {
            linkPreviewView.setVisibility(View.GONE);
        } else {
            linkPreviewView.setVisibility(View.VISIBLE);
            if (!previewImage.isEmpty()) {
                // Clearing to transparent first stops a reused card from showing the last item's
                // preview while the new image loads.
                previewImageView.setImageResource(android.R.color.transparent);
                previewImageView.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(context, previewImage, previewImageView);
            } else {
                previewImageView.setVisibility(View.GONE);
            }

            if (isVideo) {
                previewVideoIcon.setVisibility(View.VISIBLE);
            } else {
                previewVideoIcon.setVisibility(View.GONE);
            }

            previewTitleView.setText(previewTitle);
            previewSourceView.setText(previewSource);
        }

        // The icon is set from the stored flag on every bind, so a reused card never keeps the
        // last item's like state.
        if (itemForEdit.get("liked_by_user").getAsBoolean()) {
            likeButton.setImageResource(R.drawable.like_comment_pink);
        } else {
            likeButton.setImageResource(R.drawable.like_comment);
        }
        likeButton.setOnClickListener(this);

        // Menu visibility is set only for non-similarity cards; for similarity cards the GONE
        // state set by setCardType is left as it is.
        if (!SIMILARITY_CARD_TYPE.equals(cardType)) {
            menuView.setVisibility(View.VISIBLE);
        }

        // The post's image loads even for comment events; the thumbnail suffix is stripped first
        // so the full-size image is shown.
        if (!postDetails.get("image").getAsString().isEmpty()) {
            postImageView.setVisibility(View.VISIBLE);
            String normalImage = ImageLoader.stripThumbnailSuffix(postDetails.get("image").getAsString());
            ImageLoader.loadImage(getContext(), normalImage, postImageView);
        } else {
            postImageView.setVisibility(View.GONE);
        }

    }

    /**
     * Handles popup choices for the bound item by its activity type: post actions go to
     * postsListener and comment actions to commentActionListener. It returns false whichever item
     * is chosen.
     */
    private PopupMenu.OnMenuItemClickListener menuItemClickListener = new PopupMenu.OnMenuItemClickListener() {
        @Override
        public boolean onMenuItemClick(MenuItem item) {
            // The comment id and text are only filled for comment events; for posts commentId
            // stays empty.
            final String postType = postNode.get("activity_type").getAsString();
            String commentId = "";
            String postText = "";
            if (PostEventType.createPost.equals(postType)) {
                postText = postNode.getAsJsonObject("post").get("text").getAsString();
            } else if (PostEventType.commentPost.equals(postType)) {
                postText = postNode.getAsJsonObject("comment").get("text").getAsString();
                commentId = postNode.getAsJsonObject("comment").get("id").getAsString();
            }
            switch (item.getItemId()) {
                case R.id.edit_post:
                    if ("CREATE_POST".equals(postType)) {
                        String idType = postNode.getAsJsonObject("post").get("type").getAsString();
                        // Post editing passes the post id and post type to the listener, while
                        // comment editing passes both ids and the comment's current text.
                        postsListener.onTextSelected(postId, idType);
                    } else if ("COMMENT_POST".equals(postType)) {
                        String editText = postNode.getAsJsonObject("comment").get("text").getAsString();
                        commentActionListener.onEdit(postId, commentId, editText);
                    }
                    break;
                case R.id.delete_post:
                    if ("CREATE_POST".equals(postType)) {
                        // Delete passes the bound position so the listener can remove that row
                        // from its list.
                        postsListener.onItemSelected(postId, position);
                    } else if ("COMMENT_POST".equals(postType)) {
                        commentActionListener.onDelete(commentId, position);
                    }
                    break;
                case R.id.report_post:
                    if ("CREATE_POST".equals(postType)) {
                        postsListener.onUserSelected(postId);
                    } else if ("COMMENT_POST".equals(postType)) {
                        commentActionListener.onReport(commentId);
                    }
                    break;
                default:
            }
            return false;
        }
    };
}
