/*
 * Renders one comment as a card inside a post's comment list and routes its taps to PostCallbacks,
 * dialogs and profile screens. The constructor inflates the layout and wires the fixed click
 * handlers once. bind then fills the card from a comment JsonObject and a list position, and can
 * be called again to rebind. setPostType, setSearchQuery and setPostTopicObj should be called
 * before bind, because bindContent and getMatchDetails read their fields. The bound JsonObject is
 * kept in comment and changed in place by like taps. The small listener classes in this package
 * read commentId, position, mentions and listener back from the card when they fire.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.text.SpannableString;
import android.text.util.Linkify;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.fenroza.app.PostFeedAdapter.PostCallbacks;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

// Card showing a single comment with its author, likes, link preview and actions.
public final class CommentCardView extends LinearLayout implements View.OnClickListener {
    /**
     * Id of the bound comment, read by the helper listeners and by the likes-list intent; it is
     * null until bind runs.
     */
    String commentId;
    /**
     * Listener and reference for the author's realtime status node; both are replaced on each bind
     * and the listener is removed on detach, so a recycled card stops following the previous
     * author.
     */
    ValueEventListener statusListener;
    /**
     * Mention array taken from the bound comment in bindContent and handed to onMentionsChanged
     * when the comment is edited.
     */
    JsonArray mentions;
    /**
     * Host callbacks for like changes, user taps, edits and delete or remove actions.
     */
    PostCallbacks listener;
    private JsonObject comment;
    public TextView commentText;
    private TextView timestampText;
    private CircularImageView userPicture;
    public LinearLayout menuButton;
    private LinearLayout userLayout;
    private TextView userNameText;
    private LinearLayout userNameLayout;
    private ImageView adminIcon;
    /**
     * List position given to bind; it is forwarded with edit, delete and remove callbacks so the
     * host can find the row.
     */
    int position;
    private TextView matchText;
    private View linkPreviewLayout;
    private ImageView linkPreviewImage;
    private TextView linkPreviewTitle;
    private TextView linkPreviewSource;
    private TextView likeText;
    private ImageView linkPreviewVideoIcon;
    private ImageView likeButton;
    public LinearLayout likeLayout;
    private TextView likesText;
    /**
     * Text that marks a hashtag for the highlighted HashtagSpan, compared ignoring case; it must
     * not be null when bindContent runs, because equalsIgnoreCase is called on it.
     */
    private String searchQuery;
    public LinearLayout reportButton;
    private ImageView deleteButton;
    private ImageView editButton;
    DatabaseReference statusRef;
    ImageView onlineIndicator;
    public View bottomLine;
    /**
     * Author of the post this comment belongs to; it decides the blue name badge and whether the
     * viewer may delete or remove other people's comments.
     */
    public String postOwnerId;
    /**
     * Compared with PostType.question to switch the like wording and icons to "thank".
     */
    String postType;
    public String postId;
    public LinearLayout replyLayout;
    /**
     * Topic object with id and topic fields; only getMatchDetails reads it.
     */
    JsonObject postTopic;
    private String getSearchQuery() {
        return this.searchQuery;
    }

    public final void setSearchQuery(String query) {
        this.searchQuery = query;
    }

    /**
     * Inflates cardview_comment_layout into this LinearLayout and caches the child views.
     * Listeners that do not depend on the comment are set here once, while the edit, report and
     * delete handlers are set again on each bind.
     */
    public CommentCardView(Context context, PostCallbacks listener, String postId, String postOwnerId) {
        super(context);
        this.listener = listener;
        this.postId = postId;
        this.postOwnerId = postOwnerId;
        View cv = LayoutInflater.from(getContext()).inflate(R.layout.cardview_comment_layout, this);
        this.commentText = (TextView) cv.findViewById(R.id.activity_post_detail_comment_text);
        this.likeButton = (ImageView) cv.findViewById(R.id.activity_post_detail_comment_like_button);
        this.likeLayout = (LinearLayout) cv.findViewById(R.id.activity_post_detail_comment_like);
        this.likesText = (TextView) cv.findViewById(R.id.activity_post_detail_comment_likes);
        // Tapping the like count opens the list of users who liked this comment; commentId is read
        // at tap time, so the list follows the most recent bind.
        this.likesText.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                Intent intent = new Intent(CommentCardView.this.getContext(), ListUserFollowingPostActivity.class);
                intent.putExtra("launchedFromPostDetial", true);
                intent.putExtra("KEY_COMMENT_ID", CommentCardView.this.commentId);
                intent.putExtra("KEY_LIST_TYPE", "KEY_COMMENT_LIKE");
                CommentCardView.this.getContext().startActivity(intent);
            }
        });
        // Starts empty so that bindContent always has a non-null receiver for equalsIgnoreCase.
        this.searchQuery = "";
        this.replyLayout = (LinearLayout) cv.findViewById(R.id.activity_post_detail_comment_reply);
        this.timestampText = (TextView) cv.findViewById(R.id.activity_post_detail_comment_ts);
        this.userPicture = (CircularImageView) cv.findViewById(R.id.activity_post_detail_comment_user_picture);
        this.menuButton = (LinearLayout) cv.findViewById(R.id.comment_menu);
        this.userNameText = (TextView) cv.findViewById(R.id.activity_post_detail_comment_user_name);
        this.userNameLayout = (LinearLayout) cv.findViewById(R.id.ll_username);
        this.adminIcon = (ImageView) cv.findViewById(R.id.iv_admin_icon);
        this.matchText = (TextView) cv.findViewById(R.id.activity_post_detail_comment_user_match);
        this.linkPreviewLayout = cv.findViewById(R.id.comment_link_preview);
        this.linkPreviewImage = (ImageView) cv.findViewById(R.id.comment_link_preview_image);
        this.linkPreviewTitle = (TextView) cv.findViewById(R.id.comment_link_preview_title);
        this.linkPreviewSource = (TextView) cv.findViewById(R.id.comment_link_preview_source);
        this.linkPreviewVideoIcon = (ImageView) cv.findViewById(R.id.comment_link_preview_is_video);
        this.reportButton = (LinearLayout) cv.findViewById(R.id.linearlayout_report_comment);
        this.deleteButton = (ImageView) cv.findViewById(R.id.imageview_comment_delete);
        this.editButton = (ImageView) cv.findViewById(R.id.imageview_comment_edit);
        // Calls findViewById on this rather than on cv; both search the same hierarchy, because
        // inflate with a non-null root attaches the layout and returns that root.
        this.likeText = (TextView) findViewById(R.id.activity_post_detail_comment_like_text);
        this.onlineIndicator = (ImageView) cv.findViewById(R.id.user_online_status_indicator);
        this.userLayout = (LinearLayout) cv.findViewById(R.id.activity_post_detail_comment_user_layout);
        this.userPicture.setBorderWidth(1);
        this.bottomLine = cv.findViewById(R.id.bottom_line);
        // The card itself handles these six views in onClick, which switches on the view id.
        this.linkPreviewLayout.setOnClickListener(this);
        this.menuButton.setOnClickListener(this);
        this.likeLayout.setOnClickListener(this);
        this.replyLayout.setOnClickListener(this);
        this.userPicture.setOnClickListener(this);
        this.userLayout.setOnClickListener(this);
    }

    /**
     * Stops listening for the author's status when the card leaves the window; statusRef stays
     * null if no bind ever enabled status tracking.
     */
    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        if (this.statusRef != null) {
            this.statusRef.removeEventListener(this.statusListener);
        }
    }

    /**
     * Builds the comment body from urlized_text: the HTML is normalised and parsed, hashtag ranges
     * are found on the plain text and styled, then mentions are added. The hashtag indices come
     * from the same fromHtml output that backs the SpannableString, so the ranges line up with its
     * characters. It then sets the timestamp and the like state.
     */
    private void bindContent() {
        String normalizedText = TextFormatter.normalizeText(this.comment.get("urlized_text").getAsString().trim());
        ArrayList hashtagIndices = HashtagSpan.findHashtags(TextFormatter.fromHtml(normalizedText).toString());
        SpannableString spannableString = new SpannableString(TextFormatter.fromHtml(normalizedText));
        for (int i = 0; i < hashtagIndices.size(); i++) {
            int[] indices = (int[]) hashtagIndices.get(i);
            // A hashtag equal to the search query, ignoring case and surrounding spaces, gets the
            // highlighted span variant; for example, the query "Trek" matches the slice "trek".
            if (getSearchQuery().equalsIgnoreCase(spannableString.toString().substring(indices[0], indices[1]).trim())) {
                spannableString.setSpan(new HashtagSpan(getContext(), Boolean.valueOf(true)), indices[0], indices[1], 0);
            } else {
                spannableString.setSpan(new HashtagSpan(getContext()), indices[0], indices[1], 0);
            }
        }
        this.mentions = this.comment.getAsJsonArray("user_mentions");
        // MentionSpanBuilder takes the spannable that already has its hashtag spans and returns
        // the string used from here on, so this reassignment has to come before setSpannedText.
        spannableString = MentionSpanBuilder.build(getContext(), spannableString, " post comment ", this.comment.get("id").getAsString(), this.mentions);
        ViewUtils.setSpannedText(getContext(), this.commentText, spannableString);
        // Only web addresses are linked, after hashtags and
        // mentions are in place.
        Linkify.addLinks(this.commentText, Linkify.WEB_URLS);
        String timestamp = this.comment.get("timestamp").getAsString();
        this.timestampText.setText(DateTimeUtils.formatTimeAgo(timestamp));
        // num_likes is read as a string here only for display; onClick reads it as an int when it
        // toggles the like.
        String numLikesStr = this.comment.get("num_likes").getAsString();
        boolean likedByUser = this.comment.get("liked_by_user").getAsBoolean();
        this.likesText.setText(numLikesStr);
        // Question posts use thank wording and icons; every other type, including a null postType,
        // uses like.
        if (PostType.question.equals(this.postType)) {
            this.likeButton.setImageResource(likedByUser ? R.drawable.thank_pink : R.drawable.thank_grey);
            this.likeText.setText(likedByUser ? "Thanked" : "Thank");
            return;
        }
        this.likeButton.setImageResource(likedByUser ? R.drawable.like_comment_pink : R.drawable.like_comment);
        this.likeText.setText(likedByUser ? "Liked" : "Like");
    }

    /**
     * For another user's comment, clears matchText and asks the server for the author's match on
     * postTopic; the asynchronous success callback fills the label in or hides it. For the
     * viewer's own comment it shows the logged-in label instead. postTopic must be set before this
     * runs.
     */
    private void getMatchDetails() {
        String uid = this.comment.getAsJsonObject("created_by").get("id").getAsString();
        if (!UserPreferences.getUserId().equals(uid)) {
            this.matchText.setText("");
            String topicId = this.postTopic.get("id").getAsString();
            ApiClient.getMainService().getUserTopicMatch(uid, topicId, new Callback() {
                @Override
                public final void success(Object result, Response response) {
                    JsonElement r = (JsonElement) result;
                    JsonObject data = r.getAsJsonObject();
                    if (ApiClient.checkStatusPass(r, response)) {
                        float percentage_match = data.get("percentage_match").getAsFloat();
                        // Zero counts as a match here and is shown as 0%; only a negative value
                        // hides the label. For example, 0.756 gives (int) 75.6 = 75, so the label
                        // reads "(75% similar in " plus the topic name and ")".
                        if (percentage_match >= 0.0f) {
                            StringBuilder stringBuilder = new StringBuilder();
                            stringBuilder.append(String.valueOf((int) (percentage_match * 100.0f)));
                            stringBuilder.append("% similar in ");
                            stringBuilder.append(CommentCardView.this.postTopic.get("topic").getAsString());
                            String matchLabel = stringBuilder.toString();
                            TextView matchView = CommentCardView.this.matchText;
                            StringBuilder stringBuilder2 = new StringBuilder();
                            stringBuilder2.append("(");
                            stringBuilder2.append(matchLabel);
                            stringBuilder2.append(")");
                            matchView.setText(stringBuilder2.toString());
                            CommentCardView.this.matchText.setVisibility(View.VISIBLE);
                            return;
                        }
                        CommentCardView.this.matchText.setVisibility(View.GONE);
                    }
                }

                // On failure matchText stays empty, as it was cleared above.
                @Override
                public final void failure(RetrofitError error) {
                }
            });
            return;
        }
        String loggedInLabel = this.getContext().getString(R.string.activity_post_detail_loggedin_user_text);
        TextView matchView = this.matchText;
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("(");
        stringBuilder.append(loggedInLabel);
        stringBuilder.append(")");
        matchView.setText(stringBuilder.toString());
    }

    /**
     * Fills the whole card from one comment object: author name and badge, avatar, match label,
     * body and like state through bindContent, link preview, role-dependent action buttons and, if
     * enabled, the author's live status. Fields are read with get(...).getAs..., so a missing key
     * throws; only is_admin and percentage_match_in_topic are allowed to be missing or malformed.
     */
    public final void bind(JsonObject comment, int position) {
        boolean is_admin;
        String profile_picture;
        JsonObject match_on_topic;
        TextView matchView;
        StringBuilder stringBuilder;
        this.position = position;
        this.comment = comment;
        this.commentId = this.comment.get("id").getAsString();
        JsonObject user = this.comment.getAsJsonObject("created_by");
        String first_name = user.get("first_name").getAsString();
        user.get("last_name").getAsString();
        String uid = user.get("id").getAsString();
        String current_user_id = UserPreferences.getUserInfo().get("id").toString();
        profile_picture = user.get("profile_picture").getAsString();
        // A missing or non-boolean is_admin is logged to Crashlytics and treated as false.
        try {
            is_admin = user.get("is_admin").getAsBoolean();
        } catch (Exception e) {
            Crashlytics.logException(e);
            is_admin = false;
        }
        this.userNameText.setText(first_name);
        // Name styling is reset on every bind because the card can be rebound. Admins get a purple
        // pill, the post owner a blue pill and everyone else plain dark text; admin wins when both
        // apply.
        this.adminIcon.setVisibility(View.GONE);
        if (is_admin) {
            this.adminIcon.setVisibility(View.VISIBLE);
            this.userNameLayout.setBackgroundResource(R.drawable.oval_bg_purple);
            this.userNameLayout.setPadding(8, 0, 8, 0);
            this.userNameText.setTextColor(Color.parseColor("#ffffff"));
        } else if (uid.equals(this.postOwnerId)) {
            this.userNameLayout.setBackgroundResource(R.drawable.circular_bg_blue_00b7d8);
            this.userNameLayout.setPadding(16, 0, 16, 0);
            this.userNameText.setTextColor(Color.parseColor("#ffffff"));
        } else {
            this.userNameLayout.setBackground(null);
            this.userNameLayout.setPadding(4, 0, 0, 0);
            this.userNameText.setTextColor(Color.parseColor("#4a434e"));
        }
        match_on_topic = null;
        // Shows the blank placeholder first, so a recycled card does not show the previous
        // author's avatar while the new one loads.
        this.userPicture.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        ImageLoader.loadImage(getContext(), profile_picture, this.userPicture);
        try {
            match_on_topic = this.comment.getAsJsonObject("percentage_match_in_topic");
        } catch (ClassCastException e) {
            // the topic match is not always an object
        }
        // Label priority is admin, then the viewer's own comment, then topic match. If none
        // applies, matchText is hidden.
        if (is_admin) {
            this.matchText.setText("(Admin)");
            this.matchText.setVisibility(View.VISIBLE);
        } else if (current_user_id.equals(uid)) {
            profile_picture = this.getContext().getString(R.string.activity_post_detail_loggedin_user_text);
            matchView = this.matchText;
            stringBuilder = new StringBuilder();
            stringBuilder.append("(");
            stringBuilder.append(profile_picture);
            stringBuilder.append(")");
            matchView.setText(stringBuilder.toString());
            this.matchText.setVisibility(View.VISIBLE);
        } else if (match_on_topic != null) {
            // The fraction comes from percentage_match on the comment itself, while the topic name
            // comes from percentage_match_in_topic. Only a strictly positive value is shown, for
            // example 0.5 gives "(50% similar in <topic>)"; 0 hides the label.
            float match = this.comment.get("percentage_match").getAsFloat();
            if (match > 0.0f) {
                profile_picture = match_on_topic.get("topic").getAsString();
                profile_picture = Integer.toString((int) (100.0f * match)) + "% similar in " + profile_picture;
                matchView = this.matchText;
                stringBuilder = new StringBuilder();
                stringBuilder.append("(");
                stringBuilder.append(profile_picture);
                stringBuilder.append(")");
                matchView.setText(stringBuilder.toString());
                this.matchText.setVisibility(View.VISIBLE);
            } else {
                this.matchText.setVisibility(View.GONE);
            }
        } else {
            this.matchText.setVisibility(View.GONE);
        }
        bindContent();
        // The preview fields are read as strings and tested with isEmpty, so the server is
        // expected to send empty strings rather than leave them out. The preview shows only when
        // both title and link are non-empty; the image and the video badge are then shown or
        // hidden separately.
        String preview_link = this.comment.get("preview_link").getAsString();
        String preview_image = this.comment.get("preview_image").getAsString();
        String preview_title = this.comment.get("preview_title").getAsString();
        String preview_source = this.comment.get("preview_source").getAsString();
        boolean preview_is_video = this.comment.get("is_video").getAsBoolean();
        if (preview_title.isEmpty() || preview_link.isEmpty()) {
            this.linkPreviewLayout.setVisibility(View.GONE);
        } else {
            this.linkPreviewLayout.setVisibility(View.VISIBLE);
            this.linkPreviewTitle.setText(preview_title);
            this.linkPreviewSource.setText(preview_source);
            if (preview_image.isEmpty()) {
                this.linkPreviewImage.setVisibility(View.GONE);
            } else {
                this.linkPreviewImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(getContext(), preview_image, this.linkPreviewImage);
            }
            this.linkPreviewVideoIcon.setVisibility(preview_is_video ? View.VISIBLE : View.GONE);
        }
        // preview_title and profile_picture are reused here to hold the author id and the trimmed
        // plain text; the text is passed to the edit handler.
        preview_title = this.comment.getAsJsonObject("created_by").get("id").getAsString();
        profile_picture = this.comment.get("text").getAsString().trim();
        // All three actions are hidden first and then one role's set is shown: the author gets
        // edit and delete, the post owner gets delete on other people's comments, and everyone
        // else gets report.
        this.reportButton.setVisibility(View.GONE);
        this.editButton.setVisibility(View.GONE);
        this.deleteButton.setVisibility(View.GONE);
        if (UserPreferences.getUserId().equals(preview_title)) {
            this.editButton.setVisibility(View.VISIBLE);
            this.deleteButton.setVisibility(View.VISIBLE);
        } else if (UserPreferences.getUserId().equals(this.postOwnerId)) {
            this.deleteButton.setVisibility(View.VISIBLE);
        } else {
            this.reportButton.setVisibility(View.VISIBLE);
        }
        // These handlers are replaced on each bind so that they carry the current text; commentId,
        // position and mentions are read from the card when a handler is clicked.
        this.editButton.setOnClickListener(new EditCommentClickListener(this, profile_picture));
        this.reportButton.setOnClickListener(new ReportCommentClickListener(this));
        this.deleteButton.setOnClickListener(new DeleteCommentClickListener(this));
        // Any listener from an earlier bind is removed before a new one is attached to the current
        // author's status node, so the card follows only one author at a time.
        if (UserPreferences.isShowOnlineStatus()) {
            if (this.statusRef != null) {
                this.statusRef.removeEventListener(this.statusListener);
            }
            this.statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://realtime-db.example/users/" + this.comment.getAsJsonObject("created_by").get("id").getAsString() + "/status");
            this.statusListener = new ValueEventListener() {
                @Override
                public final void onDataChange(DataSnapshot dataSnapshot) {
                    // Snapshots are ignored unless they come from the current statusRef, so a late
                    // event for a previous author cannot change this card; the value is turned
                    // into a string and only "Online" shows the indicator.
                    if (dataSnapshot.getValue() != null && CommentCardView.this.statusRef.getRef().equals(dataSnapshot.getRef())) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append(dataSnapshot.getValue());
                        String status = stringBuilder.toString();
                        CommentCardView cardView = CommentCardView.this;
                        cardView.setOnlieStatus("Online".equals(status));
                    }
                }

                @Override
                public final void onCancelled(DatabaseError databaseError) {
                    // A cancelled listener hides the indicator.
                    CommentCardView.this.setOnlieStatus(false);
                }
            };
            this.statusRef.addValueEventListener(this.statusListener);
            return;
        }
        this.onlineIndicator.setVisibility(View.GONE);
    }

    public final void setPostType(String postType) {
        this.postType = postType;
    }

    public final void setPostTopicObj(JsonObject topicObj) {
        this.postTopic = topicObj;
    }

    public final void setOnlieStatus(boolean onlieStatus) {
        this.onlineIndicator.setVisibility(onlieStatus ? View.VISIBLE : View.GONE);
    }

    /**
     * Dispatches clicks from the views registered in the constructor, by view id. It casts the
     * context to ParentActivity and reads comment before switching, so it needs that host and a
     * completed bind.
     */
    @Override
    public final void onClick(View view) {
        User user;
        ParentActivity postDetailActivity = (ParentActivity) getContext();
        JsonObject author = this.comment.getAsJsonObject("created_by");
        String uid = author.get("id").getAsString();
        switch (view.getId()) {
            case R.id.activity_post_detail_comment_like:
                boolean isQuestion = PostType.question.equals(this.postType);
                // Toggling updates the stored JSON, the count text and the icon straight away,
                // then notifies the listener without waiting for any response. Unliking stops at
                // zero: 3 becomes 2, while 0 stays 0.
                if (this.comment.get("liked_by_user").getAsBoolean()) {
                    int num_likes = this.comment.get("num_likes").getAsInt();
                    int newLikeCount = num_likes > 0 ? num_likes - 1 : num_likes;
                    this.comment.addProperty("num_likes", Integer.valueOf(newLikeCount));
                    this.comment.addProperty("liked_by_user", Boolean.valueOf(false));
                    this.likesText.setText(Integer.toString(newLikeCount));
                    this.likeButton.setImageResource(isQuestion ? R.drawable.thank_grey : R.drawable.like_comment);
                    this.likeButton.setSoundEffectsEnabled(false);
                    this.listener.onLikeChanged(this.commentId, false);
                    this.likeText.setText(isQuestion ? "Thank" : "Like");
                } else {
                    int newLikeCount = this.comment.get("num_likes").getAsInt() + 1;
                    this.comment.addProperty("num_likes", Integer.valueOf(newLikeCount));
                    this.comment.addProperty("liked_by_user", Boolean.valueOf(true));
                    this.likesText.setText(Integer.toString(newLikeCount));
                    this.likeButton.setSoundEffectsEnabled(false);
                    this.likeButton.setImageResource(isQuestion ? R.drawable.thank_pink : R.drawable.like_comment_pink);
                    this.likeText.setText(isQuestion ? "Thanked" : "Liked");
                    this.listener.onLikeChanged(this.commentId, true);
                }
                // The pulse animation runs for both like and unlike.
                ViewUtils.pulseView(this.likeButton);
                return;
            case R.id.activity_post_detail_comment_reply:
                // Reply converts the author JSON into a User with Gson and hands it to
                // onUserClicked.
                user = new GsonBuilder().create().fromJson(author, User.class);
                this.listener.onUserClicked(user);
                return;
            case R.id.activity_post_detail_comment_user_layout:
            case R.id.activity_post_detail_comment_user_picture:
                // The viewer's own avatar or name opens the account screen; anyone else's opens
                // the profile screen with argUserID.
                if (UserPreferences.isCurrentUserId(uid)) {
                    postDetailActivity.startActivity(new Intent(postDetailActivity, UserAccountActivity.class));
                    return;
                }
                Intent intent = new Intent(postDetailActivity, UserProfileActivity.class);
                intent.putExtra("argUserID", uid);
                postDetailActivity.startActivity(intent);
                return;
            case R.id.comment_link_preview:
                ViewUtils.openLink(postDetailActivity, this.comment.get("preview_link").getAsString(), this.postId);
                return;
            case R.id.comment_menu:
                // Menu items are hidden by role: the author loses view profile, remove and report;
                // the post owner loses report, edit and delete; everyone else loses edit, delete
                // and remove.
                String text = this.comment.get("text").getAsString().trim();
                String createdBy = this.comment.getAsJsonObject("created_by").get("id").getAsString();
                String current_user_id = UserPreferences.getUserInfo().get("id").toString();
                // The popup gets its look by wrapping the context in the MenuStyle theme.
                Context contextThemeWrapper = new ContextThemeWrapper(this.getContext(), R.style.MenuStyle);
                PopupMenu popupMenu = new PopupMenu(contextThemeWrapper, view);
                popupMenu.inflate(R.menu.menu_comments_options_menu);
                Menu menu = popupMenu.getMenu();
                final MenuItem editCommentItem = menu.findItem(R.id.edit);
                final MenuItem deleteCommentItem = menu.findItem(R.id.delete);
                final MenuItem removeCommentItem = menu.findItem(R.id.remove_comment);
                final MenuItem viewProfileItem = menu.findItem(R.id.view_profile);
                final MenuItem reportMenuItem = menu.findItem(R.id.report);
                if (current_user_id.equals(createdBy)) {
                    viewProfileItem.setVisible(false);
                    removeCommentItem.setVisible(false);
                    reportMenuItem.setVisible(false);
                } else if (current_user_id.equals(this.postOwnerId)) {
                    reportMenuItem.setVisible(false);
                    editCommentItem.setVisible(false);
                    deleteCommentItem.setVisible(false);
                } else {
                    editCommentItem.setVisible(false);
                    deleteCommentItem.setVisible(false);
                    removeCommentItem.setVisible(false);
                }
                popupMenu.setOnMenuItemClickListener(new CommentMenuItemClickListener(this, text, createdBy));
                popupMenu.show();
                return;
            default:
                return;
        }
    }

    /**
     * Asks for confirmation in a dialog without a title; Yes reports commentId through
     * reportComment and then closes, and No just closes.
     */
    public final void showReportDialog(final String commentId) {
        final Dialog confirmDialog = new Dialog(this.getContext());
        // Window.FEATURE_NO_TITLE has to be requested before setContentView.
        confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        confirmDialog.setContentView(R.layout.popup_comment_report);
        ((Button) confirmDialog.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                CommentCardView.reportComment(CommentCardView.this, commentId);
                confirmDialog.dismiss();
            }
        });
        ((Button) confirmDialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                confirmDialog.dismiss();
            }
        });
        confirmDialog.show();
    }

    /**
     * Shared by the delete icon and the options menu for both the DELETE (author) and REMOVE (post
     * owner) actions. action only picks the title and message, so any other value keeps the
     * layout's defaults. Confirming passes commentId, position and action to onPostAction.
     */
    static void showDeleteDialog(Context context, String commentId, int position, String action, PostCallbacks listener) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.popup_comment_delete);
        TextView messageText = (TextView) dialog.findViewById(R.id.p_comment_delete_popup_message);
        TextView titleText = (TextView) dialog.findViewById(R.id.p_comment_delete_popup_title);
        if ("DELETE".equals(action)) {
            messageText.setText(R.string.p_comment_delete_popup_delete_comment);
            titleText.setText(R.string.p_comment_delete_popup_delete_comment_title);
        } else if ("REMOVE".equals(action)) {
            messageText.setText(R.string.p_comment_delete_popup_remove_comment);
            titleText.setText(R.string.p_comment_delete_popup_remove_comment_title);
        }
        ((Button) dialog.findViewById(R.id.btnYes)).setOnClickListener(new DeleteCommentConfirmListener(listener, commentId, position, action, dialog));
        ((Button) dialog.findViewById(R.id.btnNo)).setOnClickListener(new DismissDialogClickListener(dialog));
        dialog.show();
    }

    /**
     * The toast is shown before the request is sent, so the user sees it whatever the outcome of
     * the request.
     */
    static void reportComment(CommentCardView cardView, String commentId) {
        FenrozaApp.showToast(cardView.getContext(), "Comment reported for moderation");
        ApiClient.getMainService().reportComment(commentId, new ReportCommentCallback(cardView));
    }

    // Messaging from the comment menu does nothing.
    public static void noop() {}
}
