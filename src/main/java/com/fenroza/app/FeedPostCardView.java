/*
 * A feed card that shows one post held as a Gson JsonObject: its author, topic capsule, text with
 * hashtag and mention spans, image or link preview, latest comment, likes, saved state, how well
 * the author matches the viewer, and an inline comment box. setPostData stores the object and
 * bindData fills every view from it. Like, save and comment send a request through ApiClient and
 * write the new state straight back into that same object, so a later rebind shows it. The comment
 * box is an EmojiconEditText built on demand and removed again when typing ends empty, while an
 * unsent draft waits in postData under cached_comment. Match lookups capture the object they were
 * made for and refresh the views only if the card is still bound to it.
 */
package com.fenroza.app;

import android.animation.ArgbEvaluator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.os.Build;
import android.support.transition.AutoTransition;
import android.support.transition.TransitionManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.text.style.ForegroundColorSpan;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.facebook.FacebookSdk;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.common.activity.ImageViewerActivity;
import com.fenroza.app.common.activity.YouTubePlayerActivity;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.custom.widgets.CircularImageView;
import com.fenroza.app.custom.widgets.ProportionalLayout;
import com.fenroza.app.custom.widgets.TopCropImageView;
import com.fenroza.app.datamodel.Place;
import com.fenroza.app.datamodel.SuggestionToMeet;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.account.UserAccountActivity;
import com.fenroza.app.features.posts.details.ListUserFollowingPostActivity;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.fenroza.app.features.userprofile.ReportUserActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.rove.travel.app.R;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnClickListener for the id-based onClick at the end; the constructor wires its own
 * views with separate anonymous listeners instead.
 */
public final class FeedPostCardView extends LinearLayout implements View.OnClickListener {
    
    /**
     * The bound post. Every action reads and writes this object in place (is_saved, num_likes,
     * liked_by_user, cached_comment, saved_percentage_match), so the changes stay with the
     * JsonObject passed to setPostData and appear again when that object is rebound to any card.
     */
    public JsonObject postData;

    private int cardPosition;
    /**
     * True while the edit text holds a draft restored from cached_comment. It is set by
     * restoreCommentDraft and cleared after a send. While it is true, setCommentTypingMode neither
     * builds a new edit text nor runs the expand transition, because the draft view is already on
     * screen.
     */
    private boolean cardHasCachedComment;
    /**
     * Records which step last set cardHasCachedComment (1 after a send, 2 for a restored draft, 3
     * for no draft). It is read only to build the text of the NullPointerException reported to
     * Crashlytics.
     */
    private int cachedCommentSetBy = -1;
    // 1 = created when typing starts / 2 = removed when typing ends
    // 3 = showComment lookup / 4 = showComment remove view / 5 = showComment load cache
    // 6 = showComment cached add view
    private int commentEditTextSetBy = -1;
    /**
     * Looked up in bindData, not in the constructor. getCommentEditText, setCommentMessage and
     * both typing transitions use it, so they need a bind to have run first.
     */
    private TextView commentHint;
    /**
     * Null while no comment box exists. Otherwise it is the edit text from getCommentEditText,
     * placed at index 0 of comment_container with id 505.
     */
    private EmojiconEditText commentEditText;
    private ImageView likeIcon;
    /**
     * Optional; setFeedCardListener ignores null. It hears of item clicks when typing starts,
     * refreshes when typing ends, likes of recommend posts, and taps on a single-suggestion
     * capsule.
     */
    FeedActionListener feedListener;
    private TextView likeCountView;
    private TextView commentCountView;
    ImageView reportMenuButton;
    private View playIcon;
    private ImageView sendCommentButton;

    private TextView locationView;
    private TextView matchView;

    private ImageView writeCommentPic;

    private ImageView saveIcon;
    private TextView titleView;
    private View locationLayout;
    private String userId;
    /**
     * The click listeners read this when tapped, not when wired, so they always act on the post of
     * the latest bind.
     */
    String postId;
    /**
     * Starts from num_comments on each bind. A send raises it by one at once, before the server
     * answers.
     */
    int commentCount;
    private View headerLayout;
    private ImageView typeIcon;
    private TextView topicView;
    private String postType;
    private CircularImageView userPicView;
    private TextView userNameView;
    
    /**
     * Hidden until playLikeAnimation makes it visible and shakes it.
     */
    public ImageView highlightArrow;
    private View noPreviewLayout;
    private View previewLayout;
    private ProportionalLayout imageContainer;
    ImageView previewImage;
    private TopCropImageView topCropImage;

    private TextView previewSourceView;
    private ImageView sourceLogo;
    private CircularImageView commentUserPic;
    private EmojiconTextView commentTextView;

    private TextView timestampView;
    ImageView onlineIndicator;
    private View postLayout;
    TextView postTextView;
    
    private View commentsLayout;
    private KeyBoardSwitchButton keyboardSwitch;

    /**
     * Topic string of the bound post. trackEvent sends it with every analytics event, and a
     * comment's analytics use it when there is no single suggestion.
     */
    String topicName;
    /**
     * Position of this card as the listener knows it; passed back in onItemClick and onItemAction.
     */
    public int itemIndex;
    public String commentDraft;
    /**
     * If set before a bind, bindData shows it as the card's comment line. If it is null, bindData
     * restores or clears the draft instead.
     */
    public JsonObject latestComment;
    /**
     * After a send succeeds, the server's comment object is stored here under "comment"; the
     * object itself comes from the caller.
     */
    public JsonObject commentStore;
    /**
     * Set when the post names exactly one people_to_meet suggestion, and reset to null otherwise.
     * The capsule tap passes it to the listener, and a comment's analytics use its name as the
     * topic.
     */
    private SuggestionToMeet peopleToMeet;
    public String videoId;
    /**
     * Guards setCommentTypingMode, so entering and leaving typing mode each run once per switch
     * even when focus and clicks call it again.
     */
    private boolean commentTypingActive;
    private int commentCharLimit;
    JsonObject creator;

    String videoUrl;
    String urlizedText;
    /**
     * Read once when the card is built, so the user info must already be stored in UserPreferences
     * before any card is created.
     */
    private String currentUserId = UserPreferences.getUserInfo().get("id").toString();
    /**
     * 3 selects the book layout and shows book_author in place of a location. Every other value, 2
     * included, selects the standard post layout.
     */
    private int layoutType;
    public boolean isActive = false;

    /**
     * imageUrl, previewLink and previewImageUrl are copied from postData on each bind, so the
     * preview click listeners open the current post's targets.
     */
    String imageUrl;
    String previewLink;
    String previewImageUrl;
    String searchQuery;

    /**
     * Inflates the layout for layoutType and wires every listener once. The listeners read postId,
     * userId and postData when they fire, so one card can be rebound to many posts without being
     * wired again.
     */
    public FeedPostCardView(final Context context, int layoutType) {
        super(context);

        this.layoutType = layoutType;
        if (layoutType == 2) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.cardview_feed_post, this);
        } else if(layoutType == 3) {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.cardview_feed_post_books, this);
        } else {
            LayoutInflater inflater = LayoutInflater.from(context);
            inflater.inflate(R.layout.cardview_feed_post, this);
        }

        // Initialises the Facebook SDK so that FacebookSdk.getApplicationContext, used for the
        // report toast and the like sound, returns a context.
        FacebookSdk.sdkInitialize(context.getApplicationContext());

        postLayout = findViewById(R.id.linearlayout_feed_post_layout);

        userNameView = (TextView) findViewById(R.id.textview_feed_post_user_name);
        matchView = (TextView) findViewById(R.id.textview_feed_post_user_match);

        // The match view may be absent from a layout, so it is styled only if found.
        if (matchView != null) {
            matchView.setTypeface(null, Typeface.BOLD);
        }

        topicView = (TextView) findViewById(R.id.textview_feed_post_topic);
        timestampView = (TextView) findViewById(R.id.textview_feed_post_timestamp);
        searchQuery = "";

        likeIcon = (ImageView) findViewById(R.id.imageview_feed_post_like_icon);
        likeCountView = (TextView) findViewById(R.id.textview_feed_post_like_count);
        commentCountView = (TextView) findViewById(R.id.textview_feed_post_comment_count);

        postTextView = (TextView) findViewById(R.id.textview_feed_post_text);
        saveIcon = (ImageView) findViewById(R.id.imageview_feed_post_save);

        headerLayout = findViewById(R.id.linearlayout_feed_post_header);
        typeIcon = (ImageView) findViewById(R.id.imageview_feed_post_type_icon);
        titleView = (TextView) findViewById(R.id.textview_feed_post_title);

        if (titleView != null) {
            titleView.setTypeface(null, Typeface.BOLD);
        }
        userPicView = (CircularImageView) findViewById(R.id.imageview_feed_post_userpic);
        highlightArrow = (ImageView) findViewById(R.id.highlight_arrow);
        noPreviewLayout = findViewById(R.id.linearlayout_no_preview_image_layout);
        previewLayout = findViewById(R.id.framelayout_feed_post_preview_layout);
        imageContainer = (ProportionalLayout) findViewById(R.id.proportion_layout_feed_post_image_container);

        // Height limits of the image container, set once. bindData then sets the ratio for each
        // post; in its cases that ratio is height over width.
        imageContainer.setMinHeight(160);
        imageContainer.setMaxHeight(240);

        topCropImage = (TopCropImageView) findViewById(R.id.topcrop_imageview_feed_post_image);
        previewImage = (ImageView) findViewById(R.id.imageview_feed_post_image);
        previewSourceView = (TextView) findViewById(R.id.textview_feed_post_preview_source);
        sourceLogo = (ImageView) findViewById(R.id.source_logo);

        playIcon = findViewById(R.id.imageview_feed_post_play_icon);
        sendCommentButton = (ImageView) findViewById(R.id.send_comment);
        keyboardSwitch = (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action);

        // Opens the post's preview_link, the video page when the play icon shows, and records two
        // analytics events.
        playIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                FenrozaApp.trackEvent("FEED_CARD", "VIDEO_PLAY_ICON");
                trackEvent("Feed_Video_Play_Icon");
                String url = postData.get("preview_link").getAsString();
                ViewUtils.openLink(context, url, postId);
            }
        });

        onlineIndicator = (ImageView) findViewById(R.id.user_online_status_indicator);

        commentsLayout = findViewById(R.id.linearlayout_feed_post_comments_layout);
        commentUserPic = (CircularImageView) findViewById(R.id.imageview_feed_post_comment_userpic);
        commentTextView = (EmojiconTextView) findViewById(R.id.emojitextview_feed_post_comment_text);

        locationLayout = findViewById(R.id.linearlayout_feed_post_location);
        locationView = (TextView) findViewById(R.id.textview_feed_post_location);

        // The view's own click sound is turned off; toggleLike plays a like sound of its own when
        // a post gets liked.
        likeIcon.setSoundEffectsEnabled(false);
        likeIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                FeedPostCardView.this.toggleLike();
            }
        });

        // Tapping the like count opens the list of users who liked this post.
        likeCountView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(getContext(), ListUserFollowingPostActivity.class);
                intent.putExtra("postId", postId);
                intent.putExtra("KEY_LIST_TYPE", "KEY_POST_LIKE");
                getContext().startActivity(intent);
            }
        });

        // Both the picture and the name open the author's profile, or the viewer's own account
        // page when the author is the viewer.
        userPicView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(getContext(), userId);
            }
        });

        userNameView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(getContext(), userId);
            }
        });

        // The post body, the title and the text each open the post's detail screen with the same
        // extra.
        postLayout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("Feed_Open_Post");
                Intent intent = new Intent(getContext(), PostDetailActivity.class);
                intent.putExtra("argPostId", postId);
                getContext().startActivity(intent);
            }
        });

        titleView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("Feed_Open_Post");
                Intent intent = new Intent(getContext(), PostDetailActivity.class);
                intent.putExtra("argPostId", postId);
                getContext().startActivity(intent);
            }
        });

        postTextView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                trackEvent("Feed_Open_Post");
                Intent intent = new Intent(getContext(), PostDetailActivity.class);
                intent.putExtra("argPostId", postId);
                getContext().startActivity(intent);
            }
        });

        // Save works optimistically: the icon and is_saved flip at once while the request runs in
        // the background. A failed request only shows an error toast and leaves the new state in
        // place.
        saveIcon.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                boolean newSaveStatus;
                // Requires is_saved in postData; the toggle is decided from the stored value, not
                // from the icon.
                boolean currentSaveStatus = postData.get("is_saved").getAsBoolean();

                if (!currentSaveStatus) {
                    FenrozaApp.showToastResource(getContext(), R.string.toast_save_post);
                    ApiClient.getMainService().savePost(postId, new Callback() {
                        @Override
                        public void success(Object data, Response response) { }

                        @Override
                        public void failure(RetrofitError error) {
                            FenrozaApp.showToastResource(getContext(), R.string.error_occured);
                        }
                    });
                    newSaveStatus = true;
                    saveIcon.setImageResource(R.drawable.bookmarks_recommendation_selected);
                } else {
                    FenrozaApp.showToastResource(getContext(), R.string.toast_unsave_post);
                    ApiClient.getMainService().unsavePost(postId, new Callback() {
                        @Override
                        public void success(Object data, Response response) { }

                        @Override
                        public void failure(RetrofitError error) {
                            FenrozaApp.showToastResource(getContext(), R.string.error_occured);
                        }
                    });
                    newSaveStatus = false;
                    saveIcon.setImageResource(R.drawable.bookmarks_recommendation_default);
                }

                // Writing the state back lets a later bind of this same object show the right
                // bookmark icon.
                postData.addProperty("is_saved", Boolean.valueOf(newSaveStatus));
                ViewUtils.pulseView(saveIcon);
                FenrozaApp.trackEvent("FEED_CARD", "SAVE_ICON");
                trackEvent("Save_Post");
            }
        });

        commentDraft = "";
        commentCharLimit = UserPreferences.getSharedPreferences().getInt("character_limit_post_comment", 300);

        View layoutMatch = findViewById(R.id.linearlayout_feed_post_match_layout);

        layoutMatch.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(getContext(), userId);
            }
        });

        writeCommentPic = (ImageView) findViewById(R.id.imageview_write_comment_userpic);
        // The viewer's own picture sits beside the write-comment row, and tapping it opens the
        // viewer's account page.
        String profilePic = UserPreferences.getSharedPreferences().getString("profile_picture", "");

        ImageLoader.loadImage(getContext(), profilePic, writeCommentPic);

        writeCommentPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                openUserProfile(getContext(), UserPreferences.getUserId());
            }
        });

        View layoutComment = findViewById(R.id.linearlayout_write_comment_section);

        // A tap anywhere on the write-comment row enters typing mode and builds the comment box if
        // none exists.
        layoutComment.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                setCommentTypingMode(true);
            }
        });

        commentUserPic.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {
                // commentUserId is set only by showComment, so a tap before any comment has been
                // shown does nothing.
                if (commentUserId != null) {
                    openUserProfile(getContext(), commentUserId);
                }
            }
        });

        reportMenuButton = (ImageView) findViewById(R.id.imageview_feed_post_report_menu);
        ContextThemeWrapper ctw = new ContextThemeWrapper(getContext(), R.style.MenuStyle);

        // Built once per card with the MenuStyle theme and anchored to the report button; each tap
        // only shows it again.
        final PopupMenu menu = new PopupMenu(ctw, reportMenuButton);
        menu.inflate(R.menu.menu_report_options);

        Menu items = menu.getMenu();
        MenuItem reportPostItem = items.findItem(R.id.report_post);
        MenuItem reportUserItem = items.findItem(R.id.report_user);

        reportMenuButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                menu.show();
            }
        });

        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu menu) { }
        });

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                switch (item.getItemId()) {

                    // Passes the post's creator object, wrapped as a User, to the report screen.
                    case R.id.report_user:
                        Intent intent = new Intent(getContext(), ReportUserActivity.class);
                        intent.putExtra("user_obj", new User(creator));
                        getContext().startActivity(intent);
                        break;

                    // Reporting a post first asks for confirmation in a dialog without a title.
                    case R.id.report_post:
                        menu.dismiss();
                        final Dialog dialog = new Dialog(getContext());
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

                        dialog.setContentView(R.layout.popup_report_post);

                        Button yes = (Button) dialog.findViewById(R.id.btnYes);
                        yes.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                // postId is read at the moment of confirmation, so the report
                                // targets the post bound at that time.
                                final String postId = FeedPostCardView.this.postId;
                                trackEvent("Report_Post");
                                ApiClient.getMainService().reportPost(postId, new Callback() {
                                    @Override
                                    public void success(Object o, Response response) {
                                        if (ApiClient.checkStatusPass((JsonElement) o, response)) {
                                            // Builds the toast on the SDK's application context,
                                            // not on this card's context.
                                            Toast toast = Toast.makeText(FacebookSdk.getApplicationContext(), "Post reported for moderation", Toast.LENGTH_LONG);
                                            toast.show();
                                        }
                                    }
                                    @Override
                                    public void failure(RetrofitError retrofitError) {
                                        FenrozaApp.showToastResource(getContext(), R.string.error_occured);
                                    }
                                });

                                dialog.dismiss();
                            }
                        });

                        Button no = (Button) dialog.findViewById(R.id.btnNo);
                        no.setOnClickListener(new OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        });

                        dialog.show();
                        break;
                }
                return false;
            }
        });

        // The capsule acts only when the post has a single suggestion and a listener is set;
        // otherwise a tap is ignored.
        findViewById(R.id.fl_preference_capsule).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (peopleToMeet != null) {
                    if (feedListener != null) {
                        feedListener.onSuggestionSelected(peopleToMeet);
                        trackEvent("Feed_Interest_Capsule_Click");
                        FenrozaApp.trackEvent("Feed_Interest_Capsule_Click");
                    }
                }
            }
        });

    }

    /**
     * Registers on the app event bus while attached. Any exception from register is logged to
     * Crashlytics rather than thrown.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        try {
            FenrozaApp.eventBus.register(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    /**
     * Unregisters on detach, mirroring the register above; exceptions are logged the same way.
     */
    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        try {
            FenrozaApp.eventBus.unregister(this);
        } catch (Exception e) {
            Crashlytics.logException(e);
        }
    }

    @Override
    public boolean isShown() {
        return super.isShown();
    }

    /**
     * The query set through setSearchQuery. The text runnable in bindData reads it when it runs,
     * and a hashtag equal to it, ignoring case, gets a highlighted span. Set it before
     * setPostData.
     */
    final String getSearchQuery() {
        return this.searchQuery;
    }

    public final void setSearchQuery(String searchQuery) {
        this.searchQuery = searchQuery;
    }

    /**
     * Switches the comment row between hint and input. true enters typing mode only if it is not
     * already active; false leaves it only if it is active. Any other call does nothing, so the
     * extra calls from focus changes are harmless.
     */
    private void setCommentTypingMode(boolean enableTypingMode) {

        if (!commentTypingActive && enableTypingMode) {

            // ------------------------------------------------------------------------------------
            // Enable Comment or Activate from Inactive Mode
            // ------------------------------------------------------------------------------------

            commentTypingActive = true;
            FenrozaApp.trackUserAction(getContext().getApplicationContext(), "Start Write Comment");
            FenrozaApp.trackEvent("FEED_CARD", "WRITE_COMMENT");
            trackEvent("Feed_Write_Comment");

            // The write section is the row the transition animates; comment_container is the row
            // that holds the edit text.
            LinearLayout commentContainer =
                    (LinearLayout) findViewById(R.id.linearlayout_write_comment_section);
            LinearLayout inflaterCommentContainer = (LinearLayout) findViewById(R.id.comment_container);

            // A new edit text is built only if no draft is showing and none exists yet. A restored
            // draft already brings its own box and listeners.
            if (!cardHasCachedComment && commentEditText == null) {
                commentEditText = getCommentEditText();
                commentEditTextSetBy = 1;

                // Must run after commentEditText is assigned, since it puts a focus listener on
                // that view.
                setupCommentListeners();

                // The root view of the host Activity; the card's context must be an Activity here.
                View mainView = ((Activity) getContext()).getWindow().getDecorView().getRootView();

                EmojiKeyboardHelper skeyboard = new EmojiKeyboardHelper(getContext(), mainView);
                skeyboard.setup();
                skeyboard.attach(commentEditText, keyboardSwitch);

                // Index 0 places the box ahead of the send button and the keyboard switch in the
                // row.
                inflaterCommentContainer.addView(commentEditText, 0);
            }

            // Lets the listener react to the card at itemIndex when typing starts.
            if (feedListener != null) {
                feedListener.onItemClick(this, itemIndex);
            }

            // Only a LocationHeaderActivity can show the keyboard. In any other context the cast
            // fails and the box opens without a keyboard.
            try {
                ((LocationHeaderActivity) getContext()).showKeyboard(commentEditText);
            } catch (ClassCastException e) {
                // Unable to show keyboard for some reason
            }

            // The hint-to-input transition runs only for a fresh box; a restored draft is already
            // shown in input form.
            if (!cardHasCachedComment) {

                // --------------------------------------------------------------------------------
                // Animate from Comment to Input
                // --------------------------------------------------------------------------------
                AutoTransition transition = new AutoTransition();
                // Excluding the edit text and the hint makes them switch at once, while the other
                // views of the row animate into place.
                transition.excludeTarget(commentEditText, true);
                transition.excludeTarget(commentHint, true);

                TransitionManager.beginDelayedTransition(commentContainer, transition);

                try {
                    commentHint.setVisibility(View.GONE);

                    writeCommentPic.setVisibility(View.GONE);
                    keyboardSwitch.setVisibility(View.VISIBLE);
                    sendCommentButton.setVisibility(View.VISIBLE);
                    commentEditText.setVisibility(View.VISIBLE);
                } catch (NullPointerException npe) {
                    // Logs the message together with the comment-box state fields, so the report
                    // shows which step last set them.
                    String e = npe.getMessage() +
                            " cardHasCachedComment = " + cardHasCachedComment +
                            " commentEditText null = " + (commentEditText == null) +
                            " commentEditTextLastSetBy = " + commentEditTextSetBy +
                            " cardHasCachedCommetSetBy = " + cachedCommentSetBy;
                    Crashlytics.logException(new NullPointerException(e));
                }

            }

        } else if (commentTypingActive && !enableTypingMode) {

            // --------------------------------------------------------------------------------
            // Hide Keyboard
            // --------------------------------------------------------------------------------

            commentTypingActive = false;

            // The keyboard is hidden only when the focused view is the comment box.
            View view = findFocus();

            if (view instanceof EmojiconEditText) {

                Context context = getContext();
                if (context instanceof LocationHeaderActivity) {
                    ((LocationHeaderActivity) context).hideKeyboard();
                    // Moving focus to the box's parent takes it off the edit text. The focus-lost
                    // call this triggers finds commentTypingActive already false and does nothing.
                    ViewGroup commentContainer = (ViewGroup) view.getParent();
                    if (commentContainer != null) {
                        commentContainer.requestFocus();
                    }
                } else {
                    // Leaving typing mode with the box focused inside any context other than
                    // LocationHeaderActivity throws.
                    throw new UnsupportedOperationException("Unable to hide keyboard");
                }
            }

            // ------------------------------------------------------------------------------------
            // Disable Comment or Inactivate it
            // ------------------------------------------------------------------------------------

            LinearLayout commentContainer =
                    (LinearLayout) findViewById(R.id.linearlayout_write_comment_section);
            LinearLayout inflaterCommentContainer = (LinearLayout) findViewById(R.id.comment_container);

            if (commentEditText != null) {
                String text = commentEditText.getText().toString();
                // An empty box is removed and the hint comes back. A box with text stays and its
                // text is kept in postData as a draft, so rebinding this post restores it.
                if (text.isEmpty()) {

                    inflaterCommentContainer.removeView(commentEditText);
                    commentEditText = null;
                    commentEditTextSetBy = 2;
                    // Refreshes the hint text for the current count before the hint is shown
                    // again.
                    setCommentMessage(commentCount);
                    TransitionManager.beginDelayedTransition(commentContainer);

                    sendCommentButton.setVisibility(View.GONE);
                    keyboardSwitch.setVisibility(View.GONE);
                    commentHint.setVisibility(View.VISIBLE);
                    writeCommentPic.setVisibility(View.VISIBLE);
                } else {
                    postData.addProperty("cached_comment", text);
                    // The cursor position is stored alongside the draft text.
                    postData.addProperty("cursor_pos", Integer.valueOf(commentEditText.getSelectionStart()));
                }
            }

            // Tells the listener that the card's layout changed when typing ends.
            if (feedListener != null) {
                feedListener.onRefresh();
            }

        }

    }

    /**
     * Runs each time a box is built or restored. It wires the send button and the box's focus
     * listener, replacing the send handler set earlier.
     */
    private void setupCommentListeners() {
        
        sendCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View view) {

                try {

                    String comment = commentEditText.getText().toString();

                    SharedPreferences pref = UserPreferences.getSharedPreferences();
                    // The limit is read again at send time, default 300. A comment is sent when
                    // its length is between 3 and that limit, both included: 2 characters or 301
                    // characters get a toast instead.
                    int maxLength = pref.getInt("character_limit_post_comment", 300);

                    if (comment.length() >= 3) {
                        if (comment.length() <= maxLength) {

                            Map<String, String> analyticsMap = new HashMap();
                            analyticsMap.put("post_type", postType);
                            // The topic is the single suggestion's name if there is one, else the
                            // post's topic; the viewer's gender is lowercased, the author's is
                            // sent as stored.
                            analyticsMap.put("topic", peopleToMeet != null ? peopleToMeet.name : topicName);
                            analyticsMap.put("from_gender", UserPreferences.getSharedPreferences().getString("gender","").toLowerCase());
                            analyticsMap.put("to_gender", creator.get("gender").getAsString());
                            analyticsMap.put("screen", "Feed_Tabs");

                            FenrozaApp.trackEvent("Add_Comment",analyticsMap);

                            FenrozaApp.trackEvent("FEED_CARD", "CREATED_COMMENT");
                            List<String> currentlyActivUsersIds = Collections.emptyList();
                            // Gson turns the empty list into the JSON text "[]", sent as the ids
                            // argument.
                            String ids = new GsonBuilder().create().toJson(currentlyActivUsersIds);

                            // Counted up before the request so the card can show the new number at
                            // once.
                            commentCount++;
                            // Captures the post, store and count as they are at send time, so a
                            // success that arrives after the card is rebound updates the post the
                            // comment was sent for.
                            final JsonObject sentPostData = postData;
                            final JsonObject sentCommentStore = commentStore;
                            final int sentCommentCount = commentCount;

                            ApiClient.getMainService().createPostComment(postId, comment, "COMMENTED_FROM_FEED", ids, new Callback() {
                                @Override
                                public void success(Object o, Response response) {
                                    JsonElement result = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(result, response)) {
                                        JsonObject commentObj = result.getAsJsonObject().get("comment").getAsJsonObject();
                                        sentPostData.addProperty("num_comments", Integer.valueOf(sentCommentCount));
                                        sentCommentStore.add("comment", commentObj);
                                    }
                                }

                                @Override
                                public void failure(RetrofitError retrofitError) {
                                    Toast.makeText(getContext(), "Posting comment failed", Toast.LENGTH_SHORT).show();
                                }
                            });

                            // The draft is gone once sent, so a rebind shows the hint instead of
                            // the old text.
                            postData.remove("cached_comment");
                            postData.remove("cursor_pos");

                            // Shows the new comment as the card's comment line under the viewer's
                            // own name. forceCached true skips restoreCommentDraft, which would
                            // otherwise act on the draft keys just removed.
                            showComment(OnboardingState.currentUser.id, OnboardingState.currentUser.firstName.concat(" "), comment, OnboardingState.currentUser.profilePicture, true);

                            cardHasCachedComment = false;
                            cachedCommentSetBy = 1;
                            // Setting commentTypingActive to true and emptying the box makes the
                            // next call take the leave branch and remove the now-empty edit text.
                            commentTypingActive = true;
                            commentEditText.setText("");
                            setCommentTypingMode(false);
                            commentCountView.setText(Integer.toString(commentCount));
                        } else {
                            Toast toast = Toast.makeText(getContext(),
                                    "Comment exceeds " + maxLength + " character limit",
                                    Toast.LENGTH_SHORT);
                            toast.show();
                        }
                    } else {
                        Toast toast = Toast.makeText(getContext(), "Enter at least 3 character", Toast.LENGTH_SHORT);
                        toast.show();
                    }
                } catch (NullPointerException npe) {
                    String e = npe.getMessage() +
                            " cardHasCachedComment = " + cardHasCachedComment +
                            " commentEditText null = " + (commentEditText == null) +
                            " commentEditTextLastSetBy = " + commentEditTextSetBy +
                            " cardHasCachedCommetSetBy = " + cachedCommentSetBy;
                    Crashlytics.logException(new NullPointerException(e));
                }

            }
        });

        // Gaining focus enters typing mode and losing it leaves, so tapping elsewhere ends typing
        // and keeps any text as a draft.
        commentEditText.setOnFocusChangeListener(new OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                setCommentTypingMode(hasFocus);
            }
        });
    }

    /**
     * Builds a new, unattached comment box styled to match the row; its hint is copied from
     * commentHint, so a bind must have run first.
     */
    private EmojiconEditText getCommentEditText() {
        EmojiconEditText editText = new EmojiconEditText(getContext());

        int leftDp = ViewUtils.dpToPx(getResources(), 12);
        int rightDp = ViewUtils.dpToPx(getResources(), 12);
        int colorHint = Color.parseColor("#b1b1b1");
        int colorText = Color.parseColor("#4a434e");
        int iconSize = ViewUtils.dpToPx(getResources(), 24);

        CharSequence hintText = commentHint.getText();

        // 505 is the id restoreCommentDraft passes to findViewById to find a box left in the
        // layout by an earlier bind.
        editText.setId(505);
        editText.setBackground(null);
        editText.setClickable(false);
        editText.setMinimumHeight(ViewUtils.dpToPx(getResources(), 36));
        editText.setPadding(rightDp, editText.getPaddingTop(), leftDp, editText.getPaddingBottom());
        editText.setHint(hintText);
        editText.setHintTextColor(colorHint);
        editText.setTextColor(colorText);
        editText.setTextSize(14);
        editText.setEmojiconSize(iconSize);

        // Sets the cursor drawable through TextView's private mCursorDrawableRes field by
        // reflection. If the field is missing or not accessible, the stack trace is printed and
        // the default cursor stays.
        try {
            Field field = TextView.class.getDeclaredField("mCursorDrawableRes");
            field.setAccessible(true);
            field.set(editText, R.drawable.cursor_drawable_pink);
        } catch (IllegalAccessException iae) {
            iae.printStackTrace();
        } catch (NoSuchFieldException nsfe) {
            nsfe.printStackTrace();
        }

        // Width 0 with weight 1 lets the box take whatever width the row leaves after its other
        // children.
        LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT);
        lparams.gravity = Gravity.CENTER_VERTICAL;
        lparams.weight = 1.0f;
        editText.setLayoutParams(lparams);
        return editText;
    }

    /**
     * Fills the comment line: the name in dark grey followed by the text. userName must carry its
     * own trailing space, as both callers append one.
     */
    private void showComment(String userId, String userName, String commentText, String picture, boolean forceCached) {
        View commentSection = findViewById(R.id.linearlayout_comment_section);

        // The blank placeholder replaces the previous bind's picture while the new one loads.
        commentUserPic.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        ImageLoader.loadImage(getContext(), picture, commentUserPic);
        this.commentUserId = userId;

        SpannableString ss = new SpannableString(userName + commentText);
        ForegroundColorSpan fcsGrey = new ForegroundColorSpan(Color.parseColor("#4a434e"));

        ss.setSpan(fcsGrey, 0, userName.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        commentTextView.setText(ss);
        commentTextView.setVisibility(VISIBLE);
        commentSection.setVisibility(VISIBLE);
        // The line count is known only after layout, so the picture's margins are set in a posted
        // runnable: 8dp above and below for a one-line comment, 12dp for more lines.
        commentTextView.post(new Runnable() {
            @Override
            public void run() {
                if (commentTextView.getLineCount() == 1) {
                    int dpv = ViewUtils.dpToPx(getResources(), 8);
                    LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) commentUserPic.getLayoutParams();
                    p1.setMargins(p1.leftMargin, dpv, p1.rightMargin, dpv);
                } else {
                    int dpv = ViewUtils.dpToPx(getResources(), 12);
                    LinearLayout.LayoutParams p1 = (LinearLayout.LayoutParams) commentUserPic.getLayoutParams();
                    p1.setMargins(p1.leftMargin, dpv, p1.rightMargin, dpv);
                }
            }
        });

        // Only a comment shown from latestComment, which passes false, goes on to restore or clear
        // the draft.
        if (!forceCached) {
            restoreCommentDraft();
        }
    }

    /**
     * Brings the comment box in line with postData. If there is a cached_comment, the box is found
     * or rebuilt and filled with the draft. If there is none, any box left in the layout by an
     * earlier bind is removed and the hint is shown.
     */
    private void restoreCommentDraft() {
        if (postData.has("cached_comment")) {
            // Show cached comment

            cardHasCachedComment = true;
            cachedCommentSetBy = 2;
            // A recycled card can still hold the box of the post it showed before; it is reused
            // here.
            commentEditText = (EmojiconEditText) findViewById(505);
            commentEditTextSetBy = 5;

            if (commentEditText == null) {
                // Need to create a view again
                LinearLayout inflaterCommentContainer = (LinearLayout) findViewById(R.id.comment_container);
                commentEditText = getCommentEditText();
                commentEditTextSetBy = 6;
                inflaterCommentContainer.addView(commentEditText, 0);
            }

            String dratfComment = postData.get("cached_comment").getAsString();
            commentEditText.setText(dratfComment);
            commentHint.setVisibility(GONE);
            sendCommentButton.setVisibility(VISIBLE);
            commentHint.setVisibility(GONE);
            writeCommentPic.setVisibility(GONE);
            // A reused or rebuilt box gets its send and focus listeners again.
            setupCommentListeners();

        } else {
            // Remove remaining comment edit text
            // and show comment hint
            cardHasCachedComment = false;
            cachedCommentSetBy = 3;
            // Looks for a leftover box to remove, so the draft of another post never appears on
            // this one.
            commentEditText = (EmojiconEditText) findViewById(505);
            commentEditTextSetBy = 3;

            if (commentEditText != null) {
                LinearLayout inflaterCommentContainer = (LinearLayout) findViewById(R.id.comment_container);
                inflaterCommentContainer.removeView(commentEditText);
                commentEditText = null;
                commentEditTextSetBy = 4;
            }

            sendCommentButton.setVisibility(GONE);

            commentHint.setVisibility(VISIBLE);
            writeCommentPic.setVisibility(VISIBLE);
        }
    }

    private String commentUserId;

    /**
     * The viewer's own id opens the account screen without an analytics event; any other id opens
     * that user's profile and records Feed_View_User.
     */
    private void openUserProfile(Context context, String userId) {
        if (UserPreferences.isCurrentUserId(userId)) {
            context.startActivity(new Intent(context, UserAccountActivity.class));
        } else {
            trackEvent("Feed_View_User");
            Intent i = new Intent(context, UserProfileActivity.class);
            i.putExtra("argUserID", userId);
            context.startActivity(i);
        }
    }

    /**
     * The book layout shows the author under the title. Other layouts show "Posted in <city>" only
     * when the post's privacy is not "ALL" and its city id equals the viewer's city. For example,
     * a post with privacy "ALL" from the viewer's own city shows no location.
     */
    private void bindLocation() {
        locationLayout.setVisibility(GONE);
        locationView.setText("");

        if (3 == layoutType) {
            String author = postData.get("book_author").getAsString();
            if (author.trim().length() > 0) {
                locationView.setText("by " + author);
                locationLayout.setVisibility(VISIBLE);
            }
        } else {
            JsonArray jsonArray = postData.getAsJsonArray("locations");

            String userPrefCityId = UserPreferences.getCityPlaceId();
            String postCountry = "";
            String postCity = "";
            String postArea = "";
            String postCityId = "";

            // Reads the area, city and country from locations; when a type appears more than once,
            // the last entry wins.
            for (int i = 0; i < jsonArray.size(); i++) {
                Place place = new Place((JsonObject) jsonArray.get(i));
                if ("AREA".equals(place.getType())) {
                    postArea = place.getName();
                }

                if ("CITY".equals(place.getType())) {
                    postCityId = place.getId();
                    postCity = place.getName();
                }

                if ("COUNTRY".equals(place.getType())) {
                    postCountry = place.getName();
                }
            }

            String privacy = postData.get("privacy").getAsString();

            // Needs a privacy string in postData and a non-null city id from UserPreferences.
            if (!"ALL".equals(privacy) && userPrefCityId.equals(postCityId)) {
                locationLayout.setVisibility(VISIBLE);
                locationView.setText(TextFormatter.fromHtml("Posted in <b>" + postCity + "</b>"));
            } else {
                locationLayout.setVisibility(GONE);
                locationView.setText("");
            }
        }
    }

    String title;

    private void setLikeIcon(boolean selected) {
        int id = selected ?
                R.drawable.feedcard_postreco_like_selected :
                R.drawable.feedcard_postreco_like_default;

        likeIcon.setImageResource(id);
    }

    /**
     * Shown when a link has no usable image. The no-preview layout may be absent from a layout, in
     * which case nothing changes. Tapping it opens preview_link.
     */
    final void showNoPreview() {
        if (noPreviewLayout != null) {
            noPreviewLayout.setVisibility(VISIBLE);
            previewLayout.setVisibility(GONE);

            TextView sourceTv = (TextView) findViewById(R.id.textview_no_preview_source);

            sourceTv.setText(postData.get("preview_source").getAsString());

            noPreviewLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    String url = postData.get("preview_link").getAsString();
                    ViewUtils.openLink(getContext(), url, postId);
                    FenrozaApp.trackEvent("FEED_CARD", "READ_FULL_ARTICLE");
                    trackEvent("Feed_Read_Full_Article");
                }
            });
        }
    }

    /**
     * Picks one of four hints: question posts ask for an answer and other posts for a comment,
     * each with a first-to-reply text when the count is 0 and a string resource otherwise.
     */
    private void setCommentMessage(int commentCount) {
        commentHint.setTypeface(null, Typeface.BOLD);
        if (PostType.question.equals(postType)) {
            if (commentCount == 0) {
                commentHint.setText("Be the first to answer");
            } else {
                String adjective = getContext().getString(R.string.ask_reco_comment_hint);
                commentHint.setText(adjective);
            }
        } else {
            if (commentCount == 0) {
                commentHint.setText("Be the first to comment");
            } else {
                String adjective = getContext().getString(R.string.reco_comment_hint);
                commentHint.setText(adjective);
            }
        }
    }

    /**
     * Fills every view from postData in order: text, title, author, topic, preview, comment line,
     * location, saved state, typing reset, timestamp, likes, match and book author. It reads many
     * keys with get(...).getAsString and the like, so each key used here must be present in the
     * JSON.
     */
    public final void bindData() {
        this.postId = postData.get("id").getAsString();
        this.postType = postData.get("type").getAsString();

        urlizedText = postData.get("urlized_text").getAsString().trim();

        if (!urlizedText.trim().equals("")) {
            // Posted to run after layout, so that postTextView.getLayout reports real line counts
            // for the truncation below.
            postTextView.post(new Runnable() {
                @Override
                public void run() {

                    // Strips trailing spaces from each line, collapses three or more line breaks
                    // into two, then turns every pair into one. For example, "a\n\n\nb" becomes
                    // "a\n\nb" and then "a\nb".
                    urlizedText = urlizedText.trim().replaceAll("(?m) +$", "").replaceAll("(\r?\n){3,}", "\n\n").replaceAll("\n\n", "\n");
                    urlizedText = TextFormatter.normalizeText(urlizedText);

                    postTextView.setText(TextFormatter.fromHtml(urlizedText));

                    int postLineLimit = getContext().getResources().getInteger(R.integer.feed_post_text_truncate_length);

                    String outputString = "";

                    // Truncation is considered only for text longer than the resource limit in
                    // characters, and happens only when the laid-out text runs past four lines.
                    if (urlizedText.length() > postLineLimit) {
                        outputString = urlizedText;
                        // Cut the text to its first four lines, leaving room for the "... more" suffix
                        if (postTextView.getLayout() != null && postTextView.getLayout().getLineCount() > 4) {
                            int lineStartIndex = postTextView.getLayout().getLineStart(0);
                            // getLineEnd(3) is the end of the fourth line, so the kept text is
                            // lines one to four.
                            int lineEndIndex = postTextView.getLayout().getLineEnd(3);

                            String thirdLineString = postTextView.getText().toString().substring(lineStartIndex, lineEndIndex).trim();
                            thirdLineString = TextFormatter.normalizeText(thirdLineString);

                            // The first width is measured once, for the four lines as one string.
                            // The loop drops trailing words until the kept text plus " ... more  "
                            // is no wider than that, or no space is left. If the suffix adds 60
                            // px, words are removed until at least 60 px is freed.
                            int thirdLineTextWidth = measureTextWidth(thirdLineString, postTextView.getTextSize());
                            int textViewWidthLimit = measureTextWidth(thirdLineString + " ... more  ", postTextView.getTextSize());

                            while (textViewWidthLimit > thirdLineTextWidth && thirdLineString.lastIndexOf(" ") >= 0) {
                                thirdLineString = thirdLineString.substring(0, thirdLineString.lastIndexOf(" ")).trim();
                                textViewWidthLimit = measureTextWidth(thirdLineString + " ... more  ", postTextView.getTextSize());
                            }

                            // The kept text is followed by a grey "... more" in a font tag, and
                            // the result is rendered as HTML below.
                            outputString = thirdLineString + "<font color=" + "\"" + "#ababab" + "\"" + " size=" + "\"" + "14" + "\"" + ">" + "... more" + "</font>";

                        }
                    } else {
                        outputString = urlizedText;
                    }

                    // Hashtags are found in the rendered text, and the spans go on a
                    // SpannableString of the same rendering, so the ranges line up.
                    ArrayList<int[]> ranges = HashtagSpan.findHashtags(TextFormatter.fromHtml(outputString).toString());

                    SpannableString ss1 = new SpannableString(TextFormatter.fromHtml(outputString));

                    for (int i = 0; i < ranges.size(); i++) {

                        int[] pair = ranges.get(i);
                        String string = ss1.toString().substring(pair[0], pair[1]).trim();

                        if (getSearchQuery().equalsIgnoreCase(string)) {
                            ss1.setSpan(new HashtagSpan(getContext(), true), pair[0], pair[1], 0);
                        } else {
                            ss1.setSpan(new HashtagSpan(getContext()), pair[0], pair[1], 0);
                        }
                    }

                    ss1 = MentionSpanBuilder.build(getContext(), ss1, " post ", postData.get("id").getAsString(), postData.getAsJsonArray("user_mentions"));

                    ViewUtils.setSpannedText(getContext(), postTextView, ss1);
                }
            });

            // Visibility is set at once; the text itself arrives when the posted runnable runs.
            postTextView.setVisibility(VISIBLE);
        } else {
            postTextView.setVisibility(GONE);
        }

        titleView.setVisibility(GONE);

        // For questions the title view stays hidden, though its text is set to the single
        // suggestion's name or the topic.
        if (PostType.question.equals(postType)) {
            titleView.setVisibility(View.GONE);
            String topicName = postData.getAsJsonObject("topic").get("topic").getAsString();
            JsonArray placesToMeetJsonObjects = postData.getAsJsonArray("people_to_meet");

            if (placesToMeetJsonObjects.size() == 1) {
                peopleToMeet = new SuggestionToMeet(placesToMeetJsonObjects.get(0).getAsJsonObject());
                titleView.setText(peopleToMeet.name);
            } else {
                titleView.setText(topicName);
            }

        } else {
             
            // Other posts show the title with hashtag spans. The view is made visible even when
            // the title is blank and its text stays empty.
            title = postData.get("title").getAsString();
            titleView.setText("");

            if (titleView != null) {
                if (!title.trim().isEmpty()) {

                    ArrayList<int[]> ranges = HashtagSpan.findHashtags(title);

                    SpannableString ss1 = new SpannableString(title);

                    for (int i = 0; i < ranges.size(); i++) {
                        int[] pair = ranges.get(i);
                        ss1.setSpan(new HashtagSpan(getContext()), pair[0], pair[1], 0);
                    }

                    titleView.setText(ss1);
                }

                titleView.setVisibility(VISIBLE);
            }
        }

        // Lets clickable spans in the title react to taps.
        titleView.setMovementMethod(LinkMovementMethod.getInstance());

        creator = postData.getAsJsonObject("created_by");
        this.userId = creator.get("id").getAsString();

        String userFirstName = creator.get("first_name").getAsString();
        userNameView.setText(userFirstName);

        userPicView.setImageResource(R.drawable.com_facebook_profile_picture_blank_square);
        userPicView.setBorderWidth(1);
        userPicView.setBorderColor(Color.parseColor("#ffffff"));

        String userPic = creator.get("profile_picture").getAsString();
        ImageLoader.loadImage(getContext(), userPic, userPicView);

        boolean isOnline = creator.get("is_online").getAsBoolean();
        setOnlieStatus(isOnline);

        TextView feedPostReason = (TextView) this.findViewById(R.id.textview_feed_post_reason);
        topicName = postData.getAsJsonObject("topic").get("topic").getAsString();

        JsonArray placesToMeetJsonObjects = postData.getAsJsonArray("people_to_meet");

        // The capsule shows the single suggestion's name, or the topic otherwise. peopleToMeet is
        // reset to null in that case, so a recycled card drops the suggestion of its earlier post.
        if (placesToMeetJsonObjects.size() == 1) {
            peopleToMeet = new SuggestionToMeet(placesToMeetJsonObjects.get(0).getAsJsonObject());
            topicView.setText(peopleToMeet.name);
        } else {
            topicView.setText(topicName);
            peopleToMeet = null;
        }

        feedPostReason.setVisibility(GONE);
        topicView.setVisibility(VISIBLE);

        // Question posts get the ask icon and amber capsule; all other types get the recommend
        // icon and blue capsule.
        if (postType.equals(PostType.question)) {
            typeIcon.setImageResource(R.drawable.create_post_flyout_askreco_colored);
            topicView.setTextColor(Color.parseColor("#d89c12"));
            topicView.setBackgroundResource(R.drawable.custom_button_round_corner_ask_reco);
        } else {
            typeIcon.setImageResource(R.drawable.feedcard_postreco_header_thumb);
            topicView.setTextColor(Color.parseColor("#1fa7e1"));
            topicView.setBackgroundResource(R.drawable.custom_button_round_corner_reco);
        }


        // All four preview keys must be present, even when their values are empty.
        this.imageUrl = postData.get("image").getAsString();
        previewLink = postData.get("preview_link").getAsString();
        previewImageUrl = postData.get("preview_image").getAsString();
        String activityTag = postData.getAsJsonObject("topic").get("topic").getAsString();
        
        // Hides every preview view first; the branch below then shows at most one kind of preview.
        previewLayout.setVisibility(GONE);
        playIcon.setVisibility(GONE);
        if (noPreviewLayout != null) {
            noPreviewLayout.setVisibility(GONE);
        }

        String source = postData.get("preview_source").getAsString();
        previewSourceView.setText(source);

        if (sourceLogo != null) {
            String srcIconUrl = postData.get("preview_source_icon").getAsString();
            if (!TextUtils.isEmpty(srcIconUrl)) {
                sourceLogo.setVisibility(VISIBLE);
                ImageLoader.loadImage(getContext(), srcIconUrl, sourceLogo);
            } else {
                sourceLogo.setVisibility(GONE);
            }
        }

        previewImage.setImageResource(android.R.color.transparent);
        previewImage.setScaleType(ImageView.ScaleType.CENTER_CROP);

        if (topCropImage != null) {
            topCropImage.setImageResource(android.R.color.transparent);
            topCropImage.setVisibility(GONE);
        }

        // Chooses the preview in priority order: the post's own image, then a link preview image,
        // then a link with no image, and otherwise nothing.
        if (!this.imageUrl.isEmpty()) {

            float imgHeight = postData.get("image_height").getAsFloat();
            float imgWidth = postData.get("image_width").getAsFloat();

            // Picks a height-to-width ratio from the image's width over height. 1200x600 gives 2,
            // so 0.5. 4000x1000 gives 4, capped to 1/3. 600x900 gives 0.67, above 4/9, so 1.1.
            // 400x1000 gives 0.4, so 1.25. A missing size also gives 1.25.
            if (imgHeight != 0f && imgWidth != 0f) {
                float imgRatio = (imgWidth / imgHeight);

                if (imgRatio > 3) {
                    imageContainer.setRatio((float) 1 / 3);
                } else if (imgRatio > 1) {
                    imageContainer.setRatio((float) 1 / imgRatio);
                } else if (imgRatio > (float) 4 / 9) {
                    imageContainer.setRatio(1.1f);
                } else {
                    imageContainer.setRatio(1.25f);
                }
            } else {
                imageContainer.setRatio(1.25f);
            }

            imageContainer.requestLayout();

            ImageLoader.loadImage(getContext(), this.imageUrl, previewImage);
            previewImage.setTag(this.imageUrl);

            // Opens the full image. From Lollipop on it uses a shared-element transition named
            // "image", which needs an Activity context.
            previewLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                    intent.putExtra("image_url", imageUrl);

                    if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                        ActivityOptions activityOptions =
                                ActivityOptions.makeSceneTransitionAnimation((Activity) getContext(), previewImage, "image");
                        getContext().startActivity(intent, activityOptions.toBundle());
                    } else {
                        getContext().startActivity(intent);
                    }
                }
            });

            previewLayout.setVisibility(VISIBLE);
        } else if (!this.previewImageUrl.isEmpty()) {
            // 0.5625 is 9/16, the height of a 16:9 frame as a fraction of its width.
            imageContainer.setRatio(0.5625f);
            imageContainer.requestLayout();

            // Movie previews are shown in the top-crop image view
            if ("MOVIES".equals(activityTag.toUpperCase())) {
                if (topCropImage != null) {
                    ImageLoader.loadImage(getContext(), this.previewImageUrl, topCropImage, new ImageLoadCallback() {
                        @Override
                        public void onSuccess() { }

                        @Override
                        public void onError() {
                            showNoPreview();
                        }
                    });
                    topCropImage.setVisibility(VISIBLE);
                }
            } else {
                ImageLoader.loadImage(getContext(), this.previewImageUrl, previewImage, new ImageLoadCallback() {
                    @Override
                    public void onSuccess() { }

                    @Override
                    public void onError() {
                        showNoPreview();
                    }
                });
            }

            previewImage.setTag(this.previewImageUrl);

            previewLayout.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    // With a link, a tap opens it; without one, a tap opens the preview image
                    // full-screen.
                    if (!previewLink.isEmpty()) {
                        ViewUtils.openLink(getContext(), previewLink, postId);
                    } else {
                        Intent intent = new Intent(getContext(), ImageViewerActivity.class);
                        intent.putExtra("image_url", previewImageUrl);

                        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                            ActivityOptions options =
                                    ActivityOptions.makeSceneTransitionAnimation((Activity) getContext(), previewImage, "image");
                            getContext().startActivity(intent, options.toBundle());
                        } else {
                            getContext().startActivity(intent);
                        }
                    }
                }
            });

            // A video post keeps preview_link as its video URL, extracts the YouTube id from it
            // and shows the play icon.
            if (postData.get("is_video").getAsBoolean()) {
                videoUrl = postData.get("preview_link").getAsString();
                videoId = YouTubePlayerActivity.extractVideoId(videoUrl);
                playIcon.setVisibility(VISIBLE);
            }

            previewLayout.setVisibility(VISIBLE);
        } else if (!previewLink.isEmpty()) {
            showNoPreview();
        }

        // The comment line is cleared before this bind decides what to show, so a recycled card
        // keeps nothing from its earlier post.
        View commentSection = findViewById(R.id.linearlayout_comment_section);
        commentSection.setVisibility(GONE);
        commentTextView.setText("");
        commentUserPic.setImageResource(R.color.transparent);
        commentHint = (TextView) findViewById(R.id.feed_post_write_comment);
        commentCount = postData.get("num_comments").getAsInt();

        // A latest comment takes the line and then restores any draft; without one, only the draft
        // step runs.
        if (latestComment != null) {
            JsonObject user = latestComment.getAsJsonObject("created_by");
            String picture = user.get("profile_picture").getAsString();
            String name = user.get("first_name").getAsString();
            String text = latestComment.get("text").getAsString();
            String userId_ = user.get("id").getAsString();

            showComment(userId_, name + " ", text, picture, false);
        } else {
            restoreCommentDraft();
        }

        setCommentMessage(commentCount);

        bindLocation();

        this.saveIcon.setVisibility(VISIBLE);
        boolean isSaved = postData.get("is_saved").getAsBoolean();

        if (isSaved) {
            saveIcon.setImageResource(R.drawable.bookmarks_recommendation_selected);
        } else {
            saveIcon.setImageResource(R.drawable.bookmarks_recommendation_default);
        }

        // Leaves typing mode if an earlier bind left it active; otherwise it does nothing.
        setCommentTypingMode(false);

        // The time label shows only for posts under 24 hours old: "Just now" under 60 seconds,
        // "<time> ago" on a highlight under 60 minutes, else plain grey text. A 90-second-old post
        // shows the ago label; a 5-hour-old one the plain text. A timestamp in the future counts
        // as under 60 seconds.
        String dateString = postData.get("timestamp").getAsString();

        String timeAgoToDisplay;

        Date dateObj = DateTimeUtils.parseServerDate(dateString);

        Date localTime = new Date();

        boolean is24hours = false;

        if (dateObj != null) {
            long timeAgoSeconds = (int) ((localTime.getTime() - dateObj.getTime()) / 1000);

            int timeAgoHours = (int) ((timeAgoSeconds / 60) / 60);

            // Integer division rounds down, so a post 23 hours 59 minutes old still counts as
            // under 24 hours.
            if (timeAgoHours < 24) {
                is24hours = true;
            }
        }

        if (is24hours) {

            this.timestampView.setVisibility(VISIBLE);

            timeAgoToDisplay = DateTimeUtils.formatTimeAgo(dateString);

            Date dateObj2 = DateTimeUtils.parseServerDate(dateString);

            Date localTime2 = new Date();

            boolean is60seconds = false;

            if (dateObj2 != null) {
                long timeAgoSeconds2 = (int) ((localTime2.getTime() - dateObj2.getTime()) / 1000);

                if (timeAgoSeconds2 < 60) {
                    is60seconds = true;
                }
            }

            if (is60seconds) {

                timestampView.setText("Just now");
                timestampView.setBackgroundResource(R.drawable.rounded_corner_2dp_recent_timestamp);
                timestampView.setTextColor(Color.parseColor("#ffffff"));
            } else {

                Date dateObj3 = DateTimeUtils.parseServerDate(dateString);

                Date localTime3 = new Date();

                boolean is60minutes = false;

                if (dateObj3 != null) {
                    long timeAgoSeconds3 = (int) ((localTime3.getTime() - dateObj3.getTime()) / 1000);

                    int timeAgoMinutes = (int) (timeAgoSeconds3 / 60);

                    if (timeAgoMinutes < 60) {
                        is60minutes = true;
                    }
                }

                if (is60minutes) {

                    timestampView.setText(timeAgoToDisplay + " ago");
                    timestampView.setBackgroundResource(R.drawable.rounded_corner_2dp_recent_timestamp);
                    timestampView.setTextColor(Color.parseColor("#ffffff"));
                } else {

                    timestampView.setText(timeAgoToDisplay);
                    timestampView.setBackground(null);
                    timestampView.setTextColor(Color.parseColor("#999999"));
                }
            }

        } else {
            this.timestampView.setVisibility(GONE);
        }

        // num_likes is shown as stored; toggleLike later parses it as an int.
        String likeCountStr = postData.get("num_likes").getAsString();
        likeCountView.setText(likeCountStr);

        boolean is_liked = postData.get("liked_by_user").getAsBoolean();
        setLikeIcon(is_liked);

        String commentCount = postData.get("num_comments").getAsString();
        commentCountView.setText(commentCount);

        // --------------------------------------------------------------------------------
        // Display Match
        // --------------------------------------------------------------------------------

        getMatchDetails();

        // On the book layout the author line is filled too, if the layout has that view.
        if (3 == layoutType) {
            String author = postData.get("book_author").getAsString();

            if (findViewById(R.id.feed_post_book_author) != null) {
                TextView authorView = (TextView) findViewById(R.id.feed_post_book_author);
                if (author.trim().length() > 0) {
                    authorView.setText("by " + author);
                    authorView.setVisibility(VISIBLE);
                } else {
                    authorView.setVisibility(GONE);
                }
            }
        }
    }

    /**
     * For another user's post it uses the match cached in postData, or clears the match views and
     * asks the server. The answer is stored in the post that was bound at request time and shown
     * only if the card still holds that post. For the viewer's own post it draws a full ring and
     * labels the post as theirs.
     */
    private void getMatchDetails() {
        if (!UserPreferences.getUserId().equals(userId)) {
            if (postData.has("saved_percentage_match")) {
                updateMatchView();
            } else {
                matchView.setText("");
                userPicView.setCircumferenceParameters(0f);

                String topicId = this.postData.getAsJsonObject("topic").get("id").getAsString();

                final JsonObject matchPostData = this.postData;
                ApiClient.getMainService().getTopicMatch(this.userId, topicId, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement result = (JsonElement) o;
                        JsonObject data = result.getAsJsonObject();
                        if (ApiClient.checkStatusPass(result, response)) {
                            boolean isFriends = data.get("is_fenroza_friend").getAsBoolean();
                            float percentageMatch = data.get("percentage_match").getAsFloat();

                            int numCommonPreference = data.get("num_common_pref").getAsInt();
                            boolean isFollowing = data.get("notify_me").getAsBoolean();

                            matchPostData.addProperty("saved_percentage_match", Float.valueOf(percentageMatch));
                            matchPostData.addProperty("is_fenroza_friend", Boolean.valueOf(isFriends));
                            matchPostData.addProperty("num_common_pref", Integer.valueOf(numCommonPreference));
                            matchPostData.addProperty("notify_me", Boolean.valueOf(isFollowing));

                            // A reference check: after a rebind the answer is kept in the old post
                            // but no longer drawn on this card.
                            if (postData == matchPostData) {
                                updateMatchView();
                            }
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) { }
                });
            }
        } else {
            matchView.setText("");
            userPicView.setCircumferenceParameters(1f);

            TextView matchText = (TextView) findViewById(R.id.textview_similar_to_you);

            if (PostType.recommend.equals(postType)) {
                matchText.setText(R.string.recommended_by_you);
            } else {
                matchText.setText(R.string.asked_by_you);
            }
        }
    }

    /**
     * Labels the match in priority order: friend, then followed, then a similarity of at least
     * 50%, then common interests. For example, 0.734 shows "73% similar to you", and 0.4 with 2
     * common interests shows "2 common interests". Every case sizes the picture's ring by the
     * percentage.
     */
    private void updateMatchView() {
        float percentage = postData.get("saved_percentage_match").getAsFloat();
        boolean isFriends = postData.get("is_fenroza_friend").getAsBoolean();

        int numCommonPreference = postData.get("num_common_pref").getAsInt();
        boolean isFollowing = postData.get("notify_me").getAsBoolean();

        TextView matchText = (TextView) findViewById(R.id.textview_similar_to_you);

        // The cast drops the fraction, so 0.739 shows as 73.
        String matchingValue = ((int) (percentage * 100)) + "";

        if (isFriends) {

            userPicView.setCircumferenceParameters(percentage);
            matchView.setText("");
            matchText.setText(getResources().getString(R.string.text_your_fenroza_friend));
        } else if (isFollowing == true) {
            matchView.setText("");
            matchText.setText("You follow");

            userPicView.setCircumferenceParameters(percentage);
        } else if (percentage >= 0.5) {
            userPicView.setCircumferenceParameters(percentage);
            matchView.setText(matchingValue);
            matchText.setText("% similar to you");

            
        } else {

            if (numCommonPreference > 0) {
                matchView.setText(String.valueOf(numCommonPreference));
                matchText.setText(" common interests");
            } else {
                matchView.setText("");
                matchText.setText("");
            }

            userPicView.setCircumferenceParameters(percentage);
        }
    }

    /**
     * Flips the like at once from postData's liked_by_user and num_likes, and sends the like or
     * unlike request. A failure only shows a toast; the count and icon keep the new state.
     */
    private void toggleLike() {
        boolean isLiked = postData.get("liked_by_user").getAsBoolean();
        String likeCountStr = postData.get("num_likes").getAsString();

        String postType = postData.get("type").getAsString();

        int likeCount = Integer.parseInt(likeCountStr);

        if (!isLiked) {
            // Liking a recommend post rewrites its type in postData before handing it to the
            // listener; the local postType still holds the old type.
            if (feedListener != null && postType.equals(PostType.recommend)) {
                postData.addProperty("type", "TYPE_RECOMMEND_LIKED_POST");
                feedListener.onItemAction(itemIndex, postData);
            }

            MediaPlayer mediaPlayer = MediaPlayer.create(FacebookSdk.getApplicationContext(), R.raw.like_sound);

            // MediaPlayer.create returns null when the sound cannot be prepared; otherwise the
            // player releases itself when playback ends.
            if (mediaPlayer != null) {
                mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                mediaPlayer.start();
            }

            FenrozaApp.trackEvent("FEED_CARD", "LIKE_POST"); 
            trackEvent("Like_Post");

            int minComments = UserPreferences.getSharedPreferences().getInt("KEY_NUM_COMMENTS", 3);
            boolean showLikesPopup = UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_LIKES_POPUP", false);
            int minLikes = UserPreferences.getSharedPreferences().getInt("KEY_MIN_LIKES_FOR_LIKES_POPUP", 6);

            // The likers popup is built only when enabled in preferences and the count before this
            // like is above the minimum (default 6). With 7 likes and the default, the popup is
            // built; otherwise the arrow animation plays.
            if (showLikesPopup) {
                if ((likeCount > minLikes)) {
                    PostLikersPopup popup = new PostLikersPopup(getContext(), postId) {
                        @Override
                        public void showMultipleLikers() { 
                            // From KitKat on, and only when the like icon's rect top is above 200,
                            // the popup drops above the icon, 125dp up and 14dp to the left.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                int dpVal1 = (int) (125 * FeedPostCardView.this.getContext().getResources().getDisplayMetrics().density);
                                int dpVal2 = (int) (14 * FeedPostCardView.this.getContext().getResources().getDisplayMetrics().density);

                                Rect rect = ViewUtils.getViewRect(likeIcon);
                                int yOffset = rect.top;

                                if (yOffset > 200) {
                                    showAsDropDown(likeIcon, -dpVal2, -dpVal1, Gravity.TOP);
                                }
                            }
                        }

                        @Override
                        public void showSingleLiker() { 
                            playLikeAnimation();
                        }
                    };
                } else { 
                    playLikeAnimation();
                }
            } else { 
                playLikeAnimation();
            }

            FenrozaApp.trackUserAction(getContext().getApplicationContext(), "Liked Post on Feed");

            ApiClient.getMainService().likePost(postId, new Callback() {
                @Override
                public void success(Object o, Response response) {
                    
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                    FenrozaApp.showToastResource(getContext(), R.string.error_occured);
                }
            });

            // The count changes only after the request has been sent; the server's reply does not
            // change it.
            likeCount += 1;
            isLiked = true;
            setLikeIcon(isLiked);
        } else {

            ApiClient.getMainService().unlikePost(postId, new Callback() {
                @Override
                public void success(Object o, Response response) { }

                @Override
                public void failure(RetrofitError retrofitError) {
                    FenrozaApp.showToastResource(getContext(), R.string.error_occured);
                }
            });

            likeCount -= 1;
            isLiked = false;
            setLikeIcon(isLiked);
        }

        likeCountStr = String.valueOf(likeCount);
        this.likeCountView.setText(likeCountStr);

        // Stored back so that a rebind of this object shows the new count and icon.
        postData.addProperty("num_likes", Integer.valueOf(likeCount));
        postData.addProperty("liked_by_user", Boolean.valueOf(isLiked));

        ViewUtils.pulseView(this.likeIcon);
    }

    /**
     * Width in pixels of the text's drawn bounds, measured with a fresh Paint of the given size
     * and the default typeface.
     */
    private static int measureTextWidth(String text, float textSize) {
        Rect bounds = new Rect();
        Paint textPaint = new Paint();
        textPaint.setTextSize(textSize);
        textPaint.getTextBounds(text, 0, text.length(), bounds);
        return (int) Math.ceil(bounds.width());
    }

    /**
     * Shakes the highlight arrow between -5 and 2 px, and pulses the write-comment hint between
     * two greys. Each runs 600 ms and repeats 9 times in reverse, so 10 passes take 6 seconds; the
     * arrow then fades out.
     */
    private void playLikeAnimation() {
        highlightArrow.setVisibility(VISIBLE);
        highlightArrow.setAlpha(1f);

        TranslateAnimation animate = new TranslateAnimation(
                Animation.ABSOLUTE, -5.0f,
                Animation.ABSOLUTE, 2.0f,
                Animation.ABSOLUTE, 0.0f,
                Animation.ABSOLUTE, 0.0f);

        animate.setDuration(600);
        animate.setRepeatCount(9);
        animate.setRepeatMode(TranslateAnimation.REVERSE);
        animate.setInterpolator(new AccelerateInterpolator());
        animate.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }

            @Override
            public void onAnimationEnd(Animation animation) {
                highlightArrow.animate().alpha(0f).start();
            }

            @Override
            public void onAnimationRepeat(Animation animation) { }
        });

        // Clears any earlier animation before starting the new one.
        highlightArrow.setAnimation(null);
        highlightArrow.startAnimation(animate);

        ObjectAnimator colorFade = ObjectAnimator.ofInt(findViewById(R.id.feed_post_write_comment), "textColor",
                new int[]{
                        Color.parseColor("#b1b1b1"),
                        Color.parseColor("#666666")
                });

        colorFade.setEvaluator(new ArgbEvaluator());
        colorFade.setRepeatMode(ValueAnimator.REVERSE);
        colorFade.setRepeatCount(9);
        colorFade.setDuration(600);
        colorFade.start();
    }

    /**
     * Sends one analytics event with the topic, the author's gender, the session count and the
     * screen name. It needs created_by.gender in postData and reads topicName from the last bind.
     */
    final void trackEvent(String title) {
        String gender = postData.getAsJsonObject("created_by").get("gender").getAsString();

        Map<String, String> analyticsMap = new HashMap();
        analyticsMap.put("topic", topicName);
        analyticsMap.put("op_gender", gender);
        analyticsMap.put("num_session",UserPreferences.getSessionCount().toString());
        analyticsMap.put("screen","Feed");

        FenrozaApp.trackEvent(title, analyticsMap);
    }

    public final int getCardPosition() {
        return cardPosition;
    }

    public final void setCardPosition(int position) {
        this.cardPosition = position;
    }

    public final void setPlayerManger(FeedTabsAdapter playerManger) {

    }

    /**
     * A null listener is ignored, so the one set earlier stays in place.
     */
    public final void setFeedCardListener(FeedActionListener feedActionListener) {
        if (feedActionListener != null) {
            this.feedListener = feedActionListener;
        }
    }

    public final void setOnlieStatus(boolean isOnline) {
        // INVISIBLE keeps the indicator's space, so the layout does not shift when the status
        // changes.
        onlineIndicator.setVisibility(isOnline ? VISIBLE : View.INVISIBLE);
    }

    /**
     * Binding entry point: it stores the post and fills every view from it at once.
     */
    public final void setPostData(JsonObject postData) {
        this.postData = postData;
        bindData();
    }

    /**
     * Routes taps by view id. It runs only for views whose click listener is set to this card.
     */
    @Override
    public final void onClick(View v) {
        int id = v.getId();

        switch (id) {
            case R.id.feed_post_user_picture:
            case R.id.fragment_feed_user_name:
                if (UserPreferences.isCurrentUserId(userId)) {
                    Context context = getContext();
                    context.startActivity(new Intent(context, UserAccountActivity.class));
                } else {

                    trackEvent("Feed_View_User");

                    Intent intent = new Intent(getContext(), UserProfileActivity.class);
                    intent.putExtra("argUserID", userId);
                    getContext().startActivity(intent);
                }
                return;
            case R.id.fragment_feed_num_like:
                Intent intent = new Intent(getContext(), ListUserFollowingPostActivity.class);
                intent.putExtra("postId", postId);
                intent.putExtra("KEY_LIST_TYPE", "KEY_POST_LIKE");
                getContext().startActivity(intent);
                return;
            // A tap on follow_action toggles the like, as the like icon does.
            case R.id.follow_action:
                toggleLike();
                return;
            case R.id.fragment_feed_post_text:
            case R.id.fragment_feed_activity_layout:
                getContext().startActivity(new Intent(getContext(), PostDetailActivity.class).putExtra("argPostId", postId));
                trackEvent("Feed_Open_Post");
                return;
        }
    }

}
