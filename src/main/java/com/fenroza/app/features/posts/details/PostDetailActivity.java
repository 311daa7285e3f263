/*
 * Shows one post with its comments and a comment box. It takes the post id from a deep link's data
 * Uri or from the intent extras, fetches the post with Retrofit, and binds it into a header card
 * at the top of a RecyclerView. Comments arrive in pages of 10, and minLoadedIndex and
 * maxLoadedIndex record which pages are loaded; loadComments, updateLoadedRange and
 * updatePagination must run in that order so the merged list, the range and the footer agree.
 * Firebase listeners track new comments, users typing, users viewing the post and the creator's
 * online status, and onDestroy detaches them. The draft comment is saved to shared preferences for
 * each post on pause and restored on resume.
 */
package com.fenroza.app.features.posts.details;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.share.widget.ShareDialog;
import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.AppPreferences;
import com.fenroza.app.AuthPassEvent;
import com.fenroza.app.CardFooterView;
import com.fenroza.app.CommunityRulesDialog;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.EmojiKeyboardHelper;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.fenroza.app.HashtagSpan;
import com.fenroza.app.ImageLoader;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.Mention;
import com.fenroza.app.MentionSpanBuilder;
import com.fenroza.app.MoreCommentsFooterView;
import com.fenroza.app.NewSharePopup;
import com.google.android.gms.tasks.OnCompleteListener;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.PostDetailsCardView;
import com.fenroza.app.PostFeedAdapter;
import com.fenroza.app.PostType;
import com.fenroza.app.RepostPopup;
import com.fenroza.app.SwipeBackActivity;
import org.greenrobot.eventbus.Subscribe;
import com.google.android.gms.tasks.Task;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.custom.mention.MentionEditText;
import com.fenroza.app.custom.widgets.ProportionalLayout;
import com.fenroza.app.custom.widgets.TopCropImageView;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.PostData;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.feed.cardview.FeedRateUsCardView;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class PostDetailActivity extends SwipeBackActivity implements View.OnClickListener  {

    private final int requestCodeOther = 31;
    /**
     * onActivityResult reloads the post, and resets the loaded comment range, only when a result
     * comes back OK under this request code.
     */
    final int requestCodeComment = 32;

    /**
     * Author id of the loaded post, set in onPostLoaded. It is compared with currentUserId to pick
     * the owner-only menu items, the repost button and the repost intro.
     */
    public String creatorId;

    /**
     * The post object from the most recent load. It stays null until onPostLoaded runs, so the
     * click handlers and helpers that read it need a load to have finished first. The save and
     * like handlers change its flags in place.
     */
    JsonObject postJson;
    String logTag = "PostDetailActivity";
    /**
     * Node of this post's live comments, set in listenComments. Its two listeners are removed and
     * replaced whenever the comment listener is restarted.
     */
    DatabaseReference commentsRef;
    /**
     * Node of users typing on this post, rebuilt in onPostLoaded. This user's own entry, under
     * typingUserKey, is removed when the keyboard hides and when the activity pauses.
     */
    DatabaseReference typingRef;
    /**
     * Replaced with an empty map on each post load; showTypingIndicator shows the typing banner
     * only while this map holds at least one user.
     */
    HashMap<String, User> typingUsers;
    String commentSuggestionText = "";
    private ValueEventListener typingListener;
    DatabaseReference creatorStatusRef;
    private ValueEventListener creatorStatusListener;
    ChildEventListener typingChildListener;
    ChildEventListener commentsChildListener;
    ValueEventListener commentsValueListener;
    /**
     * With replyCommentIndex, this marks an edit in progress; postComment sends an edit for this
     * id instead of creating a new comment.
     */
    String replyToCommentId;
    /**
     * -1 means no comment is being edited; an edit needs both this and replyToCommentId.
     */
    int replyCommentIndex = -1;
    /**
     * Key of this user's entry under typingRef. onPause clears it to null once removing the entry
     * completes.
     */
    String typingUserKey;

    //region Components
    RecyclerView commentsList;
    /**
     * Comment input; onPause and onResume treat it as a MentionEditText to save and restore its
     * text, cursor and mention spans.
     */
    EmojiconEditText commentEditText;
    ImageView sendButton;
    PostDetailsCardView postDetailHeader;
    MoreCommentsFooterView paginationLoader;
    CardFooterView postShareFooter;
    //endregion

    //region comment counts
    int lastPageCount;
    /**
     * Total comments on the post, first read from num_comments and raised by
     * showNewCommentsIndicator. updatePagination derives the page count from it.
     */
    int commentsCount;
    /**
     * Maximum length of a comment, read from preferences with 300 as the default when none is
     * stored.
     */
    int characterLimit = UserPreferences.getSharedPreferences().getInt("character_limit_post_comment", 300);
    //endregion

    private DatabaseReference viewingRef;
    /**
     * The value listener counts distinct viewers; the child listener adds each new viewer to the
     * header and the top bar. Both hang off viewingRef and are removed in onDestroy.
     */
    private ValueEventListener viewersValueListener;
    private ChildEventListener viewersChildListener;
    /**
     * Push key of this user's own viewer entry. It is set together with viewingRef, and onDestroy
     * removes the entry under it.
     */
    private String viewerKey;
    /**
     * True while the top bar's slide animation runs; animateOnlineBar drops calls made during that
     * time instead of stacking animations.
     */
    private boolean animatingOnlineBar;
    PostFeedAdapter commentsAdapter;
    View newCommentsLayout;
    View typingLayout;
    /**
     * Hides both the new-comments and typing banners. It is posted with a 10 second delay on
     * whichever banner fades in, so it removes itself from both views.
     */
    Runnable hideIndicatorsRunnable;
    View footerView;
    View topLinkView;
    int suggestionsLimit = 60;
    private String genderText = "";
    String postId;
    private String topicName;
    /**
     * Set whenever the intent has a data Uri. When it is non-null, loadPost fetches the post by
     * this path segment instead of by postId.
     */
    private String postIdFromPath = null;
    String postType;
    private boolean showKeyboardOnOpen = false;
    /**
     * Tag sent with a new comment to say where its text came from. postComment resets it to empty
     * once the request is sent, so later comments go untagged.
     */
    String commentSource = "";
    private String creatorFirstName;
    /**
     * When false, sendTypingStatus skips the request entirely.
     */
    boolean typingEnabled = true;

    /**
     * Highest and lowest comment pages loaded so far. Higher page numbers hold older comments, and
     * both at 0 mean nothing is loaded, which updateLoadedRange treats as the first page.
     */
    int maxLoadedIndex = 0;
    int minLoadedIndex = 0;

    /**
     * Read once, when the activity object is constructed, from the stored user info's id.
     */
    private String currentUserId = UserPreferences.getUserInfo().get("id").toString();
    private int likeCount;
    private Toast toast;

    private ImageView followPostIcon;
    private TextView likedStateText;
    private ImageView saveIcon;
    private OnlineUsersTopBar onlineUsersTopBar;
    private ImageView shareButton;

    private ShareDialog shareDialog;
    private FeedRateUsCardView rateUsCard;
    boolean pendingReload = false;
    CommentSuggestionsLayout commentSuggestions;
    /**
     * Text cut to characterLimit when the box overflows. The keyboard-hidden callback writes it
     * back into the box and clears it.
     */
    CharSequence pendingSequence;
    CharSequence mentionQuery = "";
    /**
     * True while a create or edit request is out; postComment ignores further sends until a
     * callback or onReplyAdded clears it.
     */
    boolean commentInFlight = false;
    private LoadingPage loadingPage;
    boolean hasLoadedComments = false;
    boolean commentsSynced = false;
    /**
     * Count of live comments not yet scrolled to. Tapping the new-comments banner sets it back to
     * 0.
     */
    int newCommentsCount = 0;
    boolean isFirstLoad = true;

    public PostDetailActivity() {
    }

    /**
     * Builds the views and listeners, reads the post id, starts the first post load and sets up
     * the comment box. The post arrives asynchronously, so nothing here reads postJson.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FenrozaApp.trackEvent("Open PD");
        setContentView(R.layout.activity_post_detail);
        overridePendingTransition(R.anim.slide_in_bottom, 0);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A deep link carries the post id as the p_id query parameter and also in the path's last
        // segment. With no data Uri, getData returns null, and the resulting NullPointerException
        // moves control to the extras.
        try {
            Uri dataUri = getIntent().getData();
            postId = dataUri.getQueryParameter("p_id");
            postIdFromPath = dataUri.getLastPathSegment();
        } catch (NullPointerException ne) {
            Bundle extras = getIntent().getExtras();
            if (extras != null) {
                postId = extras.getString("argPostId");
                // The keyboard flag is only read when the key is present, so a missing key leaves
                // showKeyboardOnOpen false.
                if (extras.containsKey("ARG_SHOW_KEYBOARD")) {
                    showKeyboardOnOpen = extras.getBoolean("ARG_SHOW_KEYBOARD");
                }

                // A suggestion from the feed is put into the box further down, and its comments
                // are tagged as coming from a feed suggestion.
                if (extras.containsKey("ARG_COMMENT_SUGGESTION")) {
                    commentSuggestionText = extras.getString("ARG_COMMENT_SUGGESTION");
                    commentSource = "FEED_COMMENT_SUGGESTION";
                }
            }
        }

        commentsList = (RecyclerView) findViewById(R.id.postCommentsListView);
        LinearLayoutManager manager = new LinearLayoutManager(this);
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        commentsList.setLayoutManager(manager);

        // End-of-list footer. Its "Loading comments..." message is replaced by updatePagination
        // once a page of comments has loaded.
        postShareFooter = new CardFooterView(this);
        postShareFooter.setNoMoreCommentsMessage("Loading comments...");
        postShareFooter.setShareActionListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareSheet();
            }
        });

        onlineUsersTopBar = (OnlineUsersTopBar) findViewById(R.id.online_users_top_bar);
        // The top bar shows at most 9 viewers.
        onlineUsersTopBar.setMaxItemCount(9);
        onlineUsersTopBar.setClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(PostDetailActivity.this, ListUserViewingPostActivity.class);
                intent.putExtra("KEY_ARG_POST_ID", postId);
                startActivity(intent);
            }
        });

        commentsList.setBackgroundColor(Color.parseColor("#eaeaea"));
        // The header card is subclassed so its load-previous action fetches the page after
        // maxLoadedIndex, the next older page. The secondary list is cleared first.
        postDetailHeader = new PostDetailsCardView(this) {
            @Override
            public void loadPreviousComments() {
                commentsAdapter.clearSecondaryList();
                loadComments(maxLoadedIndex + 1, null, false);
            }
        };
        // The footer loader moves the other way: load-next fetches minLoadedIndex minus 1, a newer
        // page. Load-latest resets the range to empty and reloads page 1 as an initial load, which
        // restarts the live comment listener.
        paginationLoader = new MoreCommentsFooterView(this, new MoreCommentsFooterView.OnLoadMoreListener() {
            @Override
            public void onLoadNext() {
                commentsAdapter.clearSecondaryList();
                loadComments(minLoadedIndex - 1, null, false);
            }

            @Override
            public void onLoadLatest() {
                minLoadedIndex = 0;
                maxLoadedIndex = 0;
                commentsAdapter.clearSecondaryList();
                loadComments(1, null, true);
            }
        });

        // Starts with the viewer bar hidden; it only slides in once the list has scrolled past the
        // header.
        animateOnlineBar(false);
        setScrollView(commentsList);

        postDetailHeader.showRateUsCard(false);
        topLinkView = findViewById(R.id.post_details_top_link);
        followPostIcon = (ImageView) postDetailHeader.findViewById(R.id.imageview_acitivity_post_detail_follow_post);
        likedStateText = (TextView) postDetailHeader.findViewById(R.id.liked_state);
        followPostIcon.setSoundEffectsEnabled(false);
        footerView = findViewById(R.id.post_detail_footer);
        shareButton = (ImageView) findViewById(R.id.share_post);
        shareButton.setVisibility(View.GONE);
        shareButton.setOnClickListener(this);
        // The Facebook SDK is initialised before the ShareDialog is built from this activity.
        FacebookSdk.sdkInitialize(this.getApplicationContext());
        shareDialog = new ShareDialog(this);
        postDetailHeader.findViewById(R.id.linearlayout_activity_post_details_follow_post).setOnClickListener(this);

        postDetailHeader.findViewById(R.id.ll_share_post).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showShareSheet();
            }
        });

        postDetailHeader.findViewById(R.id.ll_repost).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reposting only applies to recommendation posts written by someone else; for
                // those, it opens the create screen in repost mode and closes this one.
                if (PostType.recommend.equals(postType) && !(currentUserId.equals(creatorId))) {
                    Intent intent = new Intent(PostDetailActivity.this, CreatePostRecoActivity.class);
                    intent.putExtra("argPostId", postId);
                    intent.putExtra("isRepost", true);
                    intent.putExtra("ARG_ENTRY_POINT", "PostDetailsRepost");
                    startActivity(intent);
                    finish();
                    // Analytics Stuff
                    FenrozaApp.trackEvent("POST_DETAILS", "REPOST_CLICK");
                    FenrozaApp.trackEvent("REPOST_CLICK");
                }
            }
        });
        topLinkView.setOnClickListener(this);

        // Shows the viewer bar once the first visible item is past position 1, so the header is
        // off screen, and at least one viewer is known. Otherwise it hides the bar.
        commentsList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                LinearLayoutManager layoutManager = (LinearLayoutManager) commentsList.getLayoutManager();
                int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                animateOnlineBar(firstVisibleItem > 1 && onlineUsersTopBar.getOnLineUserViewCount() > 0);
            }
        });

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        // When the loading page is dismissed, the range is reset and the post reloaded, and the
        // viewer listener is tried again in case it could not start earlier.
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public void onDismissed() {
                minLoadedIndex = 0;
                maxLoadedIndex = 0;
                loadPost(false);
                listenOnlineViewers();
            }
        });

        hideIndicatorsRunnable = new Runnable() {
            @Override
            public void run() {
                hideIndicators();
                newCommentsLayout.removeCallbacks(hideIndicatorsRunnable);
                typingLayout.removeCallbacks(hideIndicatorsRunnable);
            }
        };
        newCommentsLayout = findViewById(R.id.linearlayout_new_comments);
        typingLayout = findViewById(R.id.linearlayout_someone_typing);
        // Tapping the banner clears the unseen count and scrolls to the last adapter item. The
        // scroll is posted so it runs after any pending layout.
        newCommentsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (commentsList != null && commentsAdapter != null) {
                    newCommentsCount = 0;
                    commentsList.post(new Runnable() {
                        @Override
                        public void run() {
                            commentsList.scrollToPosition(commentsAdapter.getItemCount() - 1);
                            hideIndicators();
                            commentsList.removeCallbacks(this);
                        }
                    });
                }
            }
        });

        // Picking a suggestion tags the comment source and fills the box with the suggestion plus
        // a space, with the cursor at the end. For "Nice", the text becomes "Nice " and the
        // selection 5.
        commentSuggestions = (CommentSuggestionsLayout) findViewById(R.id.comment_suggestion_layout);
        commentSuggestions.setCommentSuggestionListener(new CommentSuggestionsLayout.CommentSuggestionListener() {
            @Override
            public void onSuggestionClicked(String suggestion) {
                commentSource = "POST_COMMENT_SUGGESTION";
                //Analytics
                FenrozaApp.trackEvent("POST_DETAILS", "SUGGESTED_COMMENT", suggestion);

                commentEditText.requestFocus();
                commentEditText.setText(suggestion + " ");
                commentEditText.setSelection(suggestion.length() + 1);

                showCommentSuggestions(false);
                showCommentSendButton();
            }

            @Override
            public void onCloseClicked() {
                showCommentSuggestions(false);
            }
        });

        saveIcon = (ImageView) findViewById(R.id.imageview_feed_post_save);

        loadPost(true);
        final View rootView = findViewById(R.id.root_view);
        commentEditText = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);

        EmojiKeyboardHelper emojiconsHandler = new EmojiKeyboardHelper(this, findViewById(R.id.root_view));
        emojiconsHandler.setup();

        emojiconsHandler.attach(commentEditText, ((KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action)));
        commentEditText.clearFocus();
        // The keyboard opens on entry only when the opening intent asked for it.
        if (showKeyboardOnOpen) {
            showKeyboard(commentEditText);
        }

        // Hides the viewer bar while a mention is being typed, so it does not cover the mention
        // list.
        commentEditText.setMentionDetectCallback(new CommentMentionCallback(this) {
            @Override
            public void onMentionQueryChanged(CharSequence seq) {
                super.onMentionQueryChanged(seq);
                animateOnlineBar(false);
            }
        });

        // Scrolling down with the box focused hides the viewer bar. Scrolling up shows it again
        // under the same rule as the list's scroll listener.
        commentEditText.setOnListScrollListener(new EmojiconEditText.OnListScrollListener() {
            @Override
            public void onListScroll(int direction) {
                if (commentEditText.isFocused()) {
                    if (direction == View.FOCUS_DOWN) {
                        animateOnlineBar(false);
                    } else if (direction == View.FOCUS_UP) {
                        LinearLayoutManager layoutManager = (LinearLayoutManager) commentsList.getLayoutManager();
                        int firstVisibleItem = layoutManager.findFirstVisibleItemPosition();
                        animateOnlineBar(firstVisibleItem > 1 && onlineUsersTopBar.getOnLineUserViewCount() > 0);
                    }
                }
            }
        });
        final TextView charLimitInfo = (TextView) findViewById(R.id.char_limit_info);
        final View activeFooter = findViewById(R.id.c_footer_active);
        final View normalFooter = findViewById(R.id.c_footer_normal);
        // Keyboard visibility drives the size of the mention list and, on hide, the overflow trim,
        // the footer layout and removal of this user's typing entry.
        observeKeyboardVisibility(rootView, new KeyboardChangeListener() {
            @Override
            public void onKeyboardShown() {
                // With the keyboard up, the mention list shows 2 rows; when it hides, it goes back
                // to 4.
                commentEditText.setMaxMentionsDisplayInList(2);
            }

            @Override
            public void onKeyboardHidden() {
                // Writes back text trimmed in afterTextChanged and puts the cursor at its end.
                if (pendingSequence != null) {
                    commentEditText.setText(pendingSequence);
                    commentEditText.setSelection(pendingSequence.length());
                    pendingSequence = null;
                }
                // With more than one adapter item the normal footer shows; otherwise the active
                // footer stays up.
                if (commentsAdapter != null && commentsAdapter.getItemCount() > 1) {
                    activeFooter.setVisibility(View.GONE);
                    normalFooter.setVisibility(View.VISIBLE);
                } else {
                    activeFooter.setVisibility(View.VISIBLE);
                    normalFooter.setVisibility(View.GONE);
                }
                // An empty box hides any leftover character-limit warning.
                if (0 == commentEditText.getText().length() && charLimitInfo.getVisibility() == View.VISIBLE) {
                    charLimitInfo.setVisibility(View.GONE);
                }
                commentEditText.getPopupWindow().dismiss();
                commentEditText.setMaxMentionsDisplayInList(4);

                // Removes this user's typing entry so others stop seeing them as typing; a
                // NullPointerException here is swallowed.
                try {
                    if (typingRef != null && typingUserKey != null) {
                        typingRef.child(typingUserKey).removeValue();
                    }
                } catch (NullPointerException ne) {

                }
            }
        });
        sendButton = (ImageView) findViewById(R.id.comment_action_send);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Any text enables the send button and shows the active footer; an empty box
                // disables the button.
                if (s.length() > 0) {
                    activeFooter.setVisibility(View.VISIBLE);
                    sendButton.setEnabled(true);
                    sendButton.setImageResource(R.drawable.footer_chat_send_normal);
                } else {
                    sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                    sendButton.setEnabled(false);
                }

                // The warning appears as soon as the length reaches the limit exactly, such as the
                // 300th character with the default limit. The "Oops" check keeps the text from
                // being set again on every keystroke.
                if (s.length() == characterLimit && !charLimitInfo.getText().toString().contains("Oops")) {
                    charLimitInfo.setVisibility(View.VISIBLE);
                    charLimitInfo.setText("Oops! you can type a maximum of " + characterLimit + " characters.");
                } else if (0 == s.length()) {
                    charLimitInfo.setVisibility(View.GONE);
                    activeFooter.setVisibility(View.GONE);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (s.length() > characterLimit) {
                    // Going past the limit stores the text cut to the limit; 301 or more
                    // characters against the default limit of 300 leave 300. The trimmed text is
                    // written back only when the keyboard hides, so the box can hold the extra
                    // characters until then.
                    pendingSequence = s.subSequence(0, characterLimit);
                    // The same warning is shown for overflow, again only when it is not already
                    // showing.
                    if (!charLimitInfo.getText().toString().contains("Oops")) {
                        charLimitInfo.setVisibility(View.VISIBLE);
                        charLimitInfo.setText("Oops! you can type a maximum of " + characterLimit + " characters.");
                    }
                }
            }
        });

        // Sending goes through postComment; setCommentsRestricted swaps this listener out while
        // comments are off.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                postComment();
            }
        });

        // Prefill the comment box with a suggestion passed from the feed
        if (!commentSuggestionText.equals("")) {
            // The cursor goes after the appended space, just as when a suggestion is tapped in
            // this screen.
            commentEditText.requestFocus();
            commentEditText.setText(commentSuggestionText + " ");
            commentEditText.setSelection(commentSuggestionText.length() + 1);
            showCommentSendButton();
        }

        // Popup width is the screen width less 2.7 times a 12dp padding. At density 2 the padding
        // is 24px, so on a 1080px screen the width is 1080 - 64.8, cast down to 1015.
        int horizontalPadding = ViewUtils.dpToPx(getResources(), 12);
        final int popupWidth = (int) (ViewUtils.getScreenWidth()
                - horizontalPadding * 2.7);

        // The mention popup is offset by the padding and anchored to the popup_anchor view.
        ListPopupWindow lw = commentEditText.getPopupWindow();
        commentEditText.setMaxMentionsDisplayInList(4);
        lw.setHorizontalOffset(horizontalPadding);
        lw.setWidth(popupWidth);
        lw.setAnchorView(findViewById(R.id.popup_anchor));

        refreshHeader();

        // The rate-us card is built here but only added to the list in onPostLoaded, for question
        // posts whose response sets show_rate_us.
        rateUsCard = new FeedRateUsCardView(this);
        rateUsCard.showRatingStep();
        // For a deep link that has only a path, postId may still be null, and this call returns
        // early; onPostLoaded calls it again once the id is known.
        listenOnlineViewers();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // viewerKey is set together with viewingRef, so this user's viewer entry can be removed
        // before the two viewer listeners are detached.
        if (viewingRef != null) {
            viewingRef.child(viewerKey).removeValue();
            if (viewersValueListener != null) {
                viewingRef.removeEventListener(viewersValueListener);
            }

            if (viewersChildListener != null) {
                viewingRef.removeEventListener(viewersChildListener);
            }
        }

        // Each listener is removed only if both it and its node were created; a load that never
        // finished leaves them null.
        if (creatorStatusRef != null) {
            if (creatorStatusListener != null) {
                creatorStatusRef.removeEventListener(creatorStatusListener);
            }
        }

        if (commentsRef != null) {
            if (commentsChildListener != null) {
                commentsRef.removeEventListener(commentsChildListener);
            }

            if (commentsValueListener != null) {
                commentsRef.removeEventListener(commentsValueListener);
            }
        }

        if (typingRef != null) {
            if (typingListener != null) {
                typingRef.removeEventListener(typingListener);
            }
            if (typingChildListener != null) {
                typingRef.removeEventListener(typingChildListener);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A returning comment screen that reports OK resets the range and reloads the post, which
        // also rebuilds the comment list.
        if (resultCode == RESULT_OK && requestCode == requestCodeComment) {
            minLoadedIndex = maxLoadedIndex = 0;
            loadPost(false);
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Replaces the exit animation with a slide down, matching the slide up used on entry.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    @Override
    protected void onPause() {
        super.onPause();
        SharedPreferences prefs = UserPreferences.getSharedPreferences();

        MentionEditText mentionEditText = commentEditText;
        String postId = this.postId;

        // Saves the draft under keys built from the post id: for post "42", the text goes under
        // ARG_COMMENT_42, along with the cursor, the mentions as JSON and the state of any mention
        // being typed.
        if (postId != null) {
            String message = mentionEditText.getText().toString();
            int cursorPosition = mentionEditText.getSelectionStart();
            Gson gson = new GsonBuilder().create();
            String mentionsJSON = gson.toJson(mentionEditText.getMentions());

            SharedPreferences.Editor edit = prefs.edit();
            edit.putString("ARG_COMMENT_" + postId, message);
            edit.putInt("ARG_CURSOR_POS_" + postId, cursorPosition);
            edit.putString("ARG_MENTION_" + postId, mentionsJSON);
            edit.putBoolean("ARG_IS_TYPING_MENTION_" + postId, mentionEditText.isMentioning);
            edit.putInt("ARG_MENTION_START_INDEX_" + postId, mentionEditText.mentionStart);
            // commit writes synchronously, so the draft is stored before onResume can read it.
            edit.commit();

            ListPopupWindow popupWindow = mentionEditText.popupWindow;
            // The mention popup is dismissed so it is not left showing over a paused screen.
            popupWindow.dismiss();

        }

        // This user's typing entry is removed on pause, and typingUserKey is cleared only after
        // the removal completes.
        if (typingRef != null && typingUserKey != null) {
            typingRef.child(typingUserKey).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(Task<Void> voidTask) {
                    typingUserKey = null;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        SharedPreferences prefs = UserPreferences.getSharedPreferences();
        MentionEditText mentionEditText = commentEditText;
        String postId = this.postId;

        // Only a non-empty saved draft is restored; the mention state is set before setText so the
        // text change sees it.
        if (postId != null) {
            String curMessage = prefs.getString("ARG_COMMENT_" + postId, "");
            if (!curMessage.isEmpty()) {
                int cursorPosition = prefs.getInt("ARG_CURSOR_POS_" + postId, 0);
                String mentionsJSON = prefs.getString("ARG_MENTION_" + postId, "[]");
                mentionEditText.isMentioning = prefs.getBoolean("ARG_IS_TYPING_MENTION_" + postId, false);
                mentionEditText.mentionStart = prefs.getInt("ARG_MENTION_START_INDEX_" + postId, -1);
                mentionEditText.setText(curMessage);

                // A saved cursor past the end is clamped: a stored position of 12 in text of
                // length 8 becomes 8.
                if (cursorPosition <= mentionEditText.length()) {
                    mentionEditText.setSelection(cursorPosition);
                } else {
                    mentionEditText.setSelection(mentionEditText.length());
                }

                JsonParser parser = new JsonParser();
                // The saved mentions are parsed back from JSON, and each one is laid over the
                // restored text as a span at its stored offset and length.
                JsonArray mentionsArray = parser.parse(mentionsJSON).getAsJsonArray();
                if (mentionsArray.size() > 0) {
                    Gson gson = new GsonBuilder().create();
                    Mention mention;
                    for (int i = 0; i < mentionsArray.size(); i++) {
                        mention = gson.fromJson(mentionsArray.get(i), Mention.class);
                        mentionEditText.insertMentionSpan(mention.id, mention.offset, mention.length);
                    }
                }
            }

        }
    }

    @Override
    public final void onSwipeBack() {
        onBackPressed();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Sets the like icon from liked_by_user and tags it with the post id. Recommendation posts
     * read Like or Liked; other types read Follow or Following.
     */
    private void updateLikeState() {
        String type = postJson.get("type").getAsString();
        String postId = postJson.get("id").getAsString();
        boolean isLiked = postJson.get("liked_by_user").getAsBoolean();

        followPostIcon.setTag(R.string.v_activity_post_detail_post_id, postId);
        followPostIcon.setImageResource(isLiked ? R.drawable.heart_new_pink
                : R.drawable.heart_new_grey);

        if (PostType.recommend.equals(type)) {
            likedStateText.setText(isLiked ? "Liked" : "Like");
        } else {
            likedStateText.setText(isLiked ? "Following" : "Follow");
        }
    }

    /**
     * Fetches the post by path when the deep link gave one, otherwise by id. On success the
     * loading page is dismissed first, and onPostLoaded runs only when ApiClient.checkStatusPass
     * passes; on failure the loading page shows the error.
     */
    private void loadPost(final boolean isReload) {
        if (postIdFromPath != null) {
            ApiClient.getMainService().getPostByPath(postIdFromPath, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    loadingPage.dismiss();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        onPostLoaded(apiResponse, isReload);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingPage.showError(PostDetailActivity.this.getClass().getSimpleName(), error);
                }
            });
        } else {
            ApiClient.getMainService().getSinglePost(postId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    loadingPage.dismiss();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        onPostLoaded(apiResponse, isReload);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    loadingPage.showError(PostDetailActivity.this.getClass().getSimpleName(), error);
                }
            });
        }
    }

    /**
     * Makes the bookmark icon visible and picks its image from is_saved, so it needs postJson to
     * be loaded.
     */
    private void updateSaveIcon() {
        saveIcon.setVisibility(View.VISIBLE);
        if (postJson.get("is_saved").getAsBoolean()) {
            saveIcon.setImageResource(R.drawable.bookmarks_recommendation_selected);
        } else {
            saveIcon.setImageResource(R.drawable.bookmarks_recommendation_default);
        }
    }

    /**
     * Cancels any pending hide, then fades each banner that is fully opaque from 1 to 0 over 200ms
     * and sets it GONE when the alpha reaches 0. A banner already faded, or part way through, is
     * left alone.
     */
    void hideIndicators() {
        if (hideIndicatorsRunnable != null) {
            newCommentsLayout.removeCallbacks(hideIndicatorsRunnable);
            typingLayout.removeCallbacks(hideIndicatorsRunnable);
        }

        if (1 == newCommentsLayout.getAlpha()) {
            ValueAnimator animation = ValueAnimator.ofFloat(0, 1).setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaValue = 1 - (float) animation.getAnimatedValue();
                    newCommentsLayout.setAlpha(alphaValue);
                    if (0 == alphaValue) {
                        newCommentsLayout.setVisibility(View.GONE);
                    }
                }
            });
            animation.start();
        }

        if (1 == typingLayout.getAlpha()) {
            ValueAnimator animation = ValueAnimator.ofFloat(0, 1).setDuration(200);
            animation.setInterpolator(new LinearInterpolator());
            animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float alphaValue = 1 - (float) animation.getAnimatedValue();
                    typingLayout.setAlpha(alphaValue);
                    if (0 == alphaValue) {
                        typingLayout.setVisibility(View.GONE);
                    }
                }
            });
            animation.start();
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // Saving is optimistic: is_saved is flipped locally right after the request is sent,
            // and neither callback changes it, so the icon follows the local flag.
            case R.id.imageview_feed_post_save:
                if (!postJson.get("is_saved").getAsBoolean()) {
                    FenrozaApp.showToastResource(getApplicationContext(), R.string.toast_save_post);
                    FenrozaApp.trackEvent("Saved");
                    logAnalyticsEvent("Save_Post");
                    ApiClient.getMainService().savePost(postId, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                    postJson.addProperty("is_saved", Boolean.valueOf(true));
                } else {
                    FenrozaApp.showToastResource(getApplicationContext(), R.string.toast_unsave_post);
                    ApiClient.getMainService().unsavePost(postId, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {

                        }
                    });
                    postJson.addProperty("is_saved", Boolean.valueOf(false));
                }
                updateSaveIcon();
                ViewUtils.pulseView(saveIcon);

                // Analytics - Save Post counts
                FenrozaApp.trackEvent("POST_DETAILS", "SAVE_ICON");
                break;

            // Liking is also optimistic: the flag and likeCount change at once and the request
            // result is ignored. With 5 likes, a like shows 6 and an unlike of that shows 5 again.
            case R.id.linearlayout_activity_post_details_follow_post:
                v.setSoundEffectsEnabled(false);

                String id = postJson.get("id").getAsString();
                String type = postJson.get("type").getAsString();

                if (postJson.get("liked_by_user").getAsBoolean()) {
                    FenrozaApp.trackEvent("POST_DETAILS", "UNLIKE_POST");
                    postJson.addProperty("liked_by_user", Boolean.valueOf(false));
                    likeCount -= 1;
                    postDetailHeader.setNumberOfLikes(likeCount);
                    PostType.question.equals(type);
                    ApiClient.getMainService().unlikePost(id, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                } else {
                    // MediaPlayer.create returns null when the sound cannot be loaded, so playback
                    // is skipped then; a started player releases itself on completion.
                    MediaPlayer mediaPlayer = MediaPlayer.create(getApplicationContext(), R.raw.like_sound);
                    if (mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(MediaPlayer::release);
                        mediaPlayer.start();
                    }
                    logAnalyticsEvent("Like_Post");
                    FenrozaApp.trackEvent("POST_DETAILS", "LIKE_POST");
                    postJson.addProperty("liked_by_user", Boolean.valueOf(true));

                    likeCount += 1;
                    postDetailHeader.setNumberOfLikes(likeCount);

                    // Liking a question shows a toast; any earlier toast is cancelled first so
                    // they do not queue up.
                    if (PostType.question.equals(type)) {
                        String reAskMessage = getString(R.string.toast_reask);
                        if (toast != null) {
                            toast.cancel();
                        }

                        toast = Toast.makeText(getApplicationContext(), reAskMessage, Toast.LENGTH_SHORT);
                        toast.show();
                    }
                    ApiClient.getMainService().likePost(id, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                        }

                        @Override
                        public void failure(RetrofitError error) {
                        }
                    });
                }
                // Update Like Post Button on Card
                updateLikeState();
                // The icon pulses after updateLikeState has redrawn it from the new flag.
                ViewUtils.pulseView(followPostIcon);
                break;

            // The top link hides itself and smooth-scrolls the list back to the header, posted so
            // it runs after pending layout.
            case R.id.post_details_top_link:
                topLinkView.setVisibility(View.GONE);
                commentsList.post(new Runnable() {
                    @Override
                    public void run() {
                        commentsList.smoothScrollToPosition(0);
                        commentsList.removeCallbacks(this);
                    }
                });
                break;

            case R.id.share_post:
                showShareSheet();
                break;

            default:
                break;
        }
    }

    /**
     * Starts the viewer listeners and writes this user's viewer entry. It needs a network
     * connection, a current user and a post id; the return without them leaves the state untouched
     * so a later call can retry.
     */
    private void listenOnlineViewers() {
        if (!ApiClient.isNetworkAvailable(getApplicationContext())) {
            return;
        }

        if (OnboardingState.currentUser == null) {
            return;
        }

        if (postId == null) {
            return;
        }

        // Runs once. The null checks stop a second set of listeners when onCreate, the loading
        // page, onPostLoaded and authPassEvent all call in. The early returns for no network, no
        // current user or no post id yet leave both null, so a later call can still set them up.
        if (viewingRef == null && viewerKey == null) {
            // A push key gives this device its own entry, so several viewers of the same post do
            // not overwrite one another.
            viewingRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/posts/" + postId + "/viewing");
            viewerKey = viewingRef.push().getKey();

            // A banned user still listens to viewers but writes no entry. The remove-on-disconnect
            // is registered before the value is set, so the entry is removed even if the
            // connection drops right after.
            if (!UserPreferences.isBanned()) {
                viewingRef.child(viewerKey).onDisconnect().removeValue();
                viewingRef.child(viewerKey).setValue(OnboardingState.currentUser);
            }

            // Counts distinct viewers by user id, so two entries for the same user id count once,
            // and the same count goes to the top bar and the header.
            viewersValueListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot != null) {
                        HashMap<String, User> userMap = new HashMap<String, User>();
                        User user;
                        for (DataSnapshot snapshot : dataSnapshot.getChildren()) {
                            user = new User();
                            HashMap<String, Object> value = (HashMap<String, Object>) snapshot.getValue();
                            user.bindHashMap(value);
                            userMap.put(user.id, user);
                        }
                        onlineUsersTopBar.setOnlineUserCount(userMap.size());
                        postDetailHeader.setOnlineUserCount(userMap.size());
                    }
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            viewingRef.addValueEventListener(viewersValueListener);
            // Adds each new viewer once to the header's queue, at the front, keyed by user id, and
            // passes every viewer to the top bar. Changes and removals are not handled.
            viewersChildListener = new ChildEventListener() {
                @Override
                public void onChildAdded(DataSnapshot dataSnapshot, String s) {
                    if (dataSnapshot != null) {
                        User user = new User();
                        HashMap<String, Object> value = (HashMap<String, Object>) dataSnapshot.getValue();
                        user.bindHashMap(value);
                        PostDetailsCardView card = postDetailHeader;
                        if (!card.usersById.containsKey(user.id)) {
                            card.usersById.put(user.id, user);
                            card.onlineUserLayout.setVisibility(View.VISIBLE);
                            card.onlineUsersQueue.addView(card.onlineUsersAdapter.getOrCreateView(card.context, user), 0);
                        }
                        onlineUsersTopBar.addOrUpdateUser(user);
                    }
                }

                @Override
                public void onChildChanged(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onChildRemoved(DataSnapshot dataSnapshot) {

                }

                @Override
                public void onChildMoved(DataSnapshot dataSnapshot, String s) {

                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };

            // Only the last 30 viewer entries feed the child listener, while the value listener
            // above counts every entry.
            viewingRef.limitToLast(30).addChildEventListener(viewersChildListener);
        }
    }

    /**
     * Slides the viewer bar vertically over 500ms. Showing runs translationY from minus its height
     * to 0, and hiding runs the reverse: with a height of 120, showing goes from -120 to 0. It
     * only acts when the bar's visibility differs from the requested state.
     */
    void animateOnlineBar(final boolean show) {
        if (!animatingOnlineBar) {
            if (show && onlineUsersTopBar.getVisibility() != View.VISIBLE
                    || !show && onlineUsersTopBar.getVisibility() == View.VISIBLE) {
                float distance = onlineUsersTopBar.getHeight();
                ObjectAnimator objectAnimator = ObjectAnimator.ofFloat(onlineUsersTopBar, "translationY", show ? -distance : 0, !show ? -distance : 0)
                        .setDuration(500);
                objectAnimator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {
                        // The bar becomes visible as the show animation starts, so it slides into
                        // view instead of appearing at the end.
                        animatingOnlineBar = true;
                        if (show) {
                            onlineUsersTopBar.setVisibility(View.VISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // A hidden bar is set INVISIBLE rather than GONE, so it keeps its height
                        // for the next animation's distance.
                        animatingOnlineBar = false;
                        if (!show) {
                            onlineUsersTopBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        // A cancelled animation only clears the flag, so the bar's visibility
                        // stays where it was when cancelled.
                        animatingOnlineBar = false;
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
                objectAnimator.start();
            }
        }
    }

    void showShareSheet() {
        //Analytics
        FenrozaApp.trackEvent("POST_DETAILS", "SHARE_ICON");

        // A backdrop dims everything but the footer while the share popup is open and goes away
        // when the popup is dismissed.
        final View backDrop = findViewById(R.id.post_details_backdrop_except_footer);
        backDrop.setVisibility(View.VISIBLE);

        final View finalFooterView = footerView;

        NewSharePopup sharePopup = new NewSharePopup(this, finalFooterView) {
            @Override
            public void onPopupDismissed() {
                backDrop.setVisibility(View.GONE);
            }
        };

        // The popup builds its data from the current post; question posts get an ask-for-answers
        // title, and every other type gets the share-with-friends title.
        sharePopup.postData = new PostData(postJson);
        if (PostType.question.equals(sharePopup.postData.postType)) {
            sharePopup.titleView.setText(R.string.fenroza_share_popup_ask_answer_from);
        } else {
            sharePopup.titleView.setText(R.string.fenroza_Share_Popup_share_post_with_friends);
        }

        sharePopup.showPopup();
    }

    /**
     * Restricting replaces the click handling of the footer, the comment box and the send button
     * with a toast naming the creator, and dims and disables input. Lifting it restores each one,
     * including the send action that calls postComment.
     */
    void setCommentsRestricted(boolean restrict) {
        if (restrict) {
            final View.OnClickListener commentsRestrictedClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FenrozaApp.showToast(getApplicationContext(), creatorFirstName + " has restricted comments on this post!");
                }
            };

            final View footerCardView = findViewById(R.id.post_detail_footer);
            footerCardView.setClickable(true);
            footerCardView.setOnClickListener(commentsRestrictedClickListener);

            findViewById(R.id.keyboard_switch_action).setEnabled(false);
            findViewById(R.id.keyboard_switch_action).setAlpha(0.5F);
            commentEditText.setOnClickListener(commentsRestrictedClickListener);
            commentEditText.setFocusableInTouchMode(false);
            commentEditText.clearFocus();
            commentEditText.setAlpha(0.5f);

            // The author sees a hint about their own setting; others see the creator's first name.
            if (UserPreferences.isCurrentUserId(creatorId)) {
                commentEditText.setHint("You have turned off comments");
            } else {
                commentEditText.setHint(creatorFirstName + " has turned off comments");
            }

            sendButton.setOnClickListener(commentsRestrictedClickListener);
        } else {

            final View footerCardView = findViewById(R.id.post_detail_footer);
            footerCardView.setClickable(false);
            footerCardView.setOnClickListener(null);

            findViewById(R.id.keyboard_switch_action).setAlpha(1.0F);
            findViewById(R.id.keyboard_switch_action).setEnabled(true);

            commentEditText.setOnClickListener(null);
            commentEditText.setFocusableInTouchMode(true);
            commentEditText.setAlpha(1.0f);
            commentEditText.setHint(R.string.reco_comment_hint);

            // The send listener is rebuilt here because restricting replaced it with the toast
            // listener.
            sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    postComment();
                }
            });
        }
    }

    void showCommentSendButton() {
        // The send button is looked up again by id, and the footers switch to their active state
        // with the button enabled.
        sendButton = (ImageView) findViewById(R.id.comment_action_send);

        final View activeFooter = findViewById(R.id.c_footer_active);
        final View normalFooter = findViewById(R.id.c_footer_normal);

        activeFooter.setVisibility(View.VISIBLE);
        normalFooter.setVisibility(View.GONE);
        sendButton.setEnabled(true);
        sendButton.setImageResource(R.drawable.footer_chat_send_normal);
    }

    void logAnalyticsEvent(String event) {
        //Analytics
        HashMap<String, String> extras = new HashMap<String, String>();

        // Every event carries the post type, topic, both genders and the screen name. The genders
        // are lowercased, and the creator's gender is empty until the post has loaded.
        extras.put("post_type", postType);
        extras.put("topic", topicName);
        String fromGender = UserPreferences.getSharedPreferences().getString("gender", "").toLowerCase();
        extras.put("from_gender", fromGender);
        String toGender = genderText.toLowerCase();
        extras.put("to_gender", toGender);

        String screen = "Post_Details";
        extras.put("screen", screen);
        FenrozaApp.trackEvent(event, extras);
    }

    /**
     * An EventBus subscriber; when this event arrives, starting the viewer listener is retried,
     * which covers a current user who was not ready earlier.
     */
    @Subscribe
    public void authPassEvent(AuthPassEvent authPassEvent) {
        listenOnlineViewers();
    }

    private void showRepostIntro() {
        Handler handler = new Handler();
        // Counts how often the repost intro showed this session; the sessions-shown counter goes
        // up only on the first showing in a session, when the count becomes 1.
        int sessionCount = AppPreferences.getPreferences().getInt("KEY_REPOST_PD_INTRO_COUNT_PER_SESSION", 0) + 1;
        AppPreferences.editor.putInt("KEY_REPOST_PD_INTRO_COUNT_PER_SESSION", sessionCount).commit();
        if (sessionCount == 1) {
            int sessionsShown = AppPreferences.getPreferences().getInt("KEY_REPOST_PD_INTRO_COUNT_NUM_SESSIONS_SHOWN", 0) + 1;
            AppPreferences.editor.putInt("KEY_REPOST_PD_INTRO_COUNT_NUM_SESSIONS_SHOWN", sessionsShown).commit();
        }
        // The intro is marked as shown, which onPostLoaded uses to skip it for users who have
        // posted.
        AppPreferences.editor.putBoolean("KEY_SHOWN_REPOST_PD_INTRO_POPUP", true).commit();
        final PostDetailActivity context = this;
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                PopupWindow repostPopup = new RepostPopup(context);
                // After one second, the popup is shown only on KitKat or later, where the gravity
                // form of showAsDropDown exists, and only if the activity is not finishing. At
                // density 2, the offsets are 30px across and 120px up.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && !isFinishing()) {
                    int yOffset = (int) (60.0F * context.getResources().getDisplayMetrics().density);
                    int xOffset = (int) (15.0F * context.getResources().getDisplayMetrics().density);
                    ViewUtils.pulseView(followPostIcon);
                    repostPopup.showAsDropDown(followPostIcon, xOffset, -yOffset, Gravity.TOP);
                }
            }
        }, 1000L);
    }

    /**
     * Fetches one page of comments and merges it by comparing the page with the loaded range. The
     * range is updated after the merge, then the pagination UI; a failed request changes nothing.
     * Only an initial load starts the live comment listener, so paging back and forth does not
     * attach it again.
     */
    public final void loadComments(final int page, final String commentId, final boolean isInitialLoad) {
        ApiClient.getMainService().getComments(postId, page, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    // The page's comments go after the loaded ones when older, before them when
                    // newer; a page already in the loaded range adds nothing.
                    JsonArray pageComments = apiResponse.getAsJsonObject().getAsJsonArray("post_comments");
                    // With nothing loaded, maxLoadedIndex is 0, so the first page of any number
                    // goes through appendPost.
                    if (page > maxLoadedIndex) {
                        for (int i = 0; i < pageComments.size(); i++) {
                            commentsAdapter.appendPost(pageComments.get(i).getAsJsonObject());
                        }
                    } else if (page < minLoadedIndex) {
                        commentsAdapter.primaryList.addAll(pageComments);
                        commentsAdapter.notifyDataSetChanged();
                    }
                    // Updating the range before updatePagination matters, since its footer choice
                    // reads minLoadedIndex.
                    updateLoadedRange(page);
                    updatePagination(apiResponse.getAsJsonObject(), page);
                    if (isInitialLoad) {
                        listenComments();
                    }
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Showing makes the container visible and slides the card up after a 1 second delay over
     * 300ms. Hiding slides the card down and hides the container only when that animation ends, so
     * it is visible during the slide.
     */
    void showCommentSuggestions(boolean show) {
        final View commentSuggestionCard = findViewById(R.id.comment_suggestion_ll);
        final View suggestionsContainer = findViewById(R.id.comment_suggestions_popup);
        if (show) {
            suggestionsContainer.setVisibility(View.VISIBLE);
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.layout_slide_up);
            animation.setStartOffset(1000L);
            animation.setDuration(300L);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            commentSuggestionCard.startAnimation(animation);
        } else {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.layout_slide_down);
            animation.setInterpolator(new AccelerateDecelerateInterpolator());
            commentSuggestionCard.startAnimation(animation);
            animation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    suggestionsContainer.setVisibility(View.GONE);
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
        }
    }

    /**
     * Reports typing status to the server for this post only while typingEnabled is true; the
     * reply is ignored either way.
     */
    private void sendTypingStatus(int status, CharSequence text) {
        if (typingEnabled) {
            ApiClient.getMainService().updateTypingStatus(postId, status, "POST", text, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {

                }

                @Override
                public void failure(RetrofitError error) {

                }
            });
        }
    }

    /**
     * Sends the box's text as an edit or a new comment. A request already in flight or text that
     * is only whitespace does nothing. The flag and progress spinner are set here and cleared by
     * the callbacks.
     */
    void postComment() {
        if (!commentInFlight) {
            String content = commentEditText.getText().toString();
            if (content.trim().length() != 0) {
                // Editing a comment needs both its id and its index; the index lets onReplyAdded
                // scroll to that comment.
                if (replyToCommentId != null && replyCommentIndex != -1) {
                    // The id and index are copied before the request, so the success callback
                    // scrolls to the comment that was edited even if the fields change meanwhile.
                    String replyTo = replyToCommentId;
                    final int tagIndex = replyCommentIndex;

                    List<Mention> mentions = commentEditText.getMentions();
                    Gson gson = new GsonBuilder().create();
                    String mentionJson = gson.toJson(mentions);

                    ApiClient.getMainService().editPostComment(replyTo, content, mentionJson, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            // On success the box is cleared and onReplyAdded resets the edit state
                            // and the in-flight flag; a failing status only restores the send
                            // button.
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                commentEditText.getText().clear();
                                Toast.makeText(getApplicationContext(), "Reply added to comment.", Toast.LENGTH_SHORT).show();
                                onReplyAdded(tagIndex);
                            } else {
                                commentInFlight = false;
                                findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                                findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            commentInFlight = false;
                            findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                            findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                        }
                    });
                    // Set after the request is queued; the block at the end of the method then
                    // swaps the send button for the spinner.
                    commentInFlight = true;
                } else {
                    // The community rules are shown once, when the user posts their second comment
                    boolean shownRules = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_COMMUNITY_RULES", false);
                    // The comment count key defaults to 0 here; a count of exactly 1 means this is
                    // the user's second comment.
                    int numComments = UserPreferences.getSharedPreferences().getInt("KEY_NUM_COMMENTS", 0);
                    if (!shownRules && numComments == 1) {
                        // The dialog is shown instead of sending. Agreeing calls postComment
                        // again, and by then the shown flag is saved, so that call sends the
                        // comment; declining sends nothing.
                        CommunityRulesDialog rulesDialog = new CommunityRulesDialog(this, new CommunityRulesDialog.CommunityRulesListener() {
                            @Override
                            public void onAgree() {
                                postComment();
                            }

                            public void onNegativeAction() {

                            }
                        });
                        rulesDialog.show();
                        AppPreferences.editor.putBoolean("KEY_SHOWN_COMMUNITY_RULES", true);
                        AppPreferences.editor.commit();

                    } else {
                        FenrozaApp.trackEvent("POST_DETAILS", "CREATED_COMMENT");
                        FenrozaApp.trackEvent("Write Comment");
                        logAnalyticsEvent("Add_Comment");

                        List<Mention> mentions = commentEditText.getMentions();
                        Gson gson = new GsonBuilder().create();
                        String mentionJson = gson.toJson(mentions);

                        // A passing response is handed to NewCommentCallback; every response,
                        // including a failing one, clears the in-flight flag and restores the send
                        // button.
                        ApiClient.getMainService().createPostComment(postId, content, commentSource, mentionJson, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                if (ApiClient.checkStatusPass(apiResponse, response)) {
                                    new NewCommentCallback(PostDetailActivity.this).success(apiResponse, response);
                                }
                                commentInFlight = false;
                                findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                                findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                commentInFlight = false;
                                findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                                findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                            }
                        });
                        // The source tag is cleared once its comment is sent, so it applies to
                        // this comment only.
                        commentSource = "";
                        commentInFlight = true;
                    }
                }

                // Only a path that sent a request turns on the spinner; the rules dialog path
                // leaves the send button as it is.
                if (commentInFlight) {
                    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.done_progress_bar);
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.animate().alpha(1.0f);
                    sendButton.setVisibility(View.GONE);
                }
            }
        }
    }

    /**
     * Reads the loaded post into the fields and the header card, sets up the options menu and the
     * creator-status and typing listeners, and builds a fresh comments adapter before loading the
     * first page. A reload goes through the same steps, replacing the adapter and listeners.
     */
    private void onPostLoaded(JsonElement apiResponse, boolean isReload) {
        JsonObject data = apiResponse.getAsJsonObject();
        // The post is the first element of the posts array in the response.
        postJson = data.getAsJsonArray("posts").get(0).getAsJsonObject();
        postId = postJson.get("id").getAsString();
        // postId is now known, so the viewer listener can start even when the screen opened from a
        // path-only link.
        listenOnlineViewers();
        postType = postJson.get("type").getAsString();
        boolean showRateUs = data.get("show_rate_us").getAsBoolean();
        JsonObject creator = postJson.getAsJsonObject("created_by");
        creatorFirstName = creator.get("first_name").getAsString();
        genderText = creator.get("gender").getAsString();
        creatorId = creator.get("id").getAsString();
        // Counts arrive as longs and are cast to int.
        likeCount = (int) postJson.get("num_likes").getAsLong();
        commentsCount = (int) postJson.get("num_comments").getAsLong();

        // Question posts get ask-style hints and an ASK NOW footer; other types get the rate-us
        // card on the header, the recommendation hint and a SHARE footer.
        if (PostType.question.equals(postType)) {
            commentEditText.setHint(R.string.ask_reco_comment_hint);
            postShareFooter.setInviteMessage(getString(R.string.share_ask_reco_invite_messsage));
            postShareFooter.setShareActionMessage("ASK NOW");
        } else {
            postDetailHeader.showRateUsCard(showRateUs);
            commentEditText.setHint(R.string.reco_comment_hint);
            postShareFooter.setInviteMessage(getString(R.string.share_post_reco_invite_messsage));
            postShareFooter.setShareActionMessage("SHARE");
        }

        boolean commentsEnabled = postJson.get("comments_enabled").getAsBoolean();
        // Comments are restricted when anyone has blocked them or they are turned off. This step
        // only restricts; it never lifts a restriction.
        if (postJson.get("blocked_by").getAsString().length() > 0 || !commentsEnabled) {
            setCommentsRestricted(true);
        }

        // Work out which page of 10 comments holds the comment to open
        Bundle extras = getIntent().getExtras();
        // Only the first load, with commentIndex and commentId extras, looks for a page; all other
        // loads open page 1.
        int page;
        String commentId;
        if (isReload && extras != null && extras.containsKey("commentIndex") && extras.containsKey("commentId")) {
            int commentIndex = extras.getInt("commentIndex");
            int upperBound = commentsCount;
            page = 1;
            if (commentIndex <= upperBound) {
                // Page 1 holds indices commentsCount minus 9 through commentsCount, and each later
                // page the 10 below. With 35 comments and index 12, pages cover 26 to 35, 16 to
                // 25, then 6 to 15, so page is 3. An index above the count stays on page 1.
                while (!(commentIndex > upperBound - 10 && commentIndex <= upperBound)) {
                    page++;
                    upperBound -= 10;
                }
            }
            commentId = extras.getString("commentId");
        } else {
            page = 1;
            commentId = null;
        }

        // The topic's name is kept for analytics; recommendation posts show a single person's name
        // in its place.
        topicName = postJson.getAsJsonObject("topic").get("topic").getAsString();
        String type = postJson.get("type").getAsString();
        TextView typeTitleView = (TextView) findViewById(R.id.textview_post_detail_type_title);
        LinearLayout headerLayout = (LinearLayout) findViewById(R.id.linearlayout_post_detail_header);
        ImageView typeIconView = (ImageView) findViewById(R.id.imageview_post_detail_type_icon);
        TextView topicView = (TextView) findViewById(R.id.textview_post_detail_topic);
        topicView.setTypeface(null, Typeface.BOLD);
        if (type.equals(PostType.recommend)) {
            JsonArray peopleToMeet = postJson.getAsJsonArray("people_to_meet");
            if (peopleToMeet.size() == 1) {
                topicView.setText(peopleToMeet.get(0).getAsJsonObject().get("name").getAsString());
            } else {
                topicView.setText(topicName);
            }
        } else {
            topicView.setText("");
        }

        // Question posts get the ask header style, and their creator sees a separate title. Every
        // other type gets the recommendation style.
        if (type.equals(PostType.question)) {
            typeIconView.setImageResource(R.drawable.feedcard_seekreco_header_ask);
            typeTitleView.setText(UserPreferences.isCurrentUserId(creatorId)
                    ? R.string.c_fragment_feed_activity_post_type_question_by_op
                    : R.string.c_fragment_feed_activity_post_type_question);
            headerLayout.setBackgroundResource(R.drawable.rounded_corner_feedcard_header_ask_top_4);
        } else {
            type.equals(PostType.recommend);
            typeIconView.setImageResource(R.drawable.feedcard_postreco_header_thumb);
            typeTitleView.setText(getString(R.string.c_fragment_feed_activity_post_type_recommend));
            headerLayout.setBackgroundResource(R.drawable.rounded_corner_feedcard_header_reco_top_4);
        }
        ((TextView) findViewById(R.id.textview_post_detail_timestamp))
                .setText(DateTimeUtils.formatTimeAgo(postJson.get("timestamp").getAsString()));

        // Bind the post to the header card
        final PostDetailsCardView card = postDetailHeader;
        // The card keeps the post and its id, type, topic and creator fields for its own handlers.
        JsonObject cardPost = postJson;
        // Read from the intent with false as the default.
        boolean isNewPost = getIntent().getBooleanExtra("isNewPost", false);
        card.postData = cardPost;
        card.isNewPost = isNewPost;
        card.postId = cardPost.get("id").getAsString();
        card.postType = cardPost.get("type").getAsString();
        card.postCategory = cardPost.getAsJsonObject("topic").get("topic").getAsString();
        JsonObject cardCreator = cardPost.getAsJsonObject("created_by");
        card.matchedUserId = cardCreator.get("id").getAsString();
        card.creatorGender = cardCreator.get("gender").getAsString();

        String title = card.postData.get("title").getAsString();
        String text = TextFormatter.normalizeText(card.postData.get("urlized_text").getAsString().trim());
        // Hashtags are found in the plain text of the rendered HTML and spanned at the same
        // offsets of that same rendered text, so the ranges line up.
        ArrayList hashtagRanges = HashtagSpan.findHashtags(TextFormatter.fromHtml(text).toString());
        SpannableString spannableText = new SpannableString(TextFormatter.fromHtml(text));
        for (int i = 0; i < hashtagRanges.size(); i++) {
            int[] range = (int[]) hashtagRanges.get(i);
            spannableText.setSpan(new HashtagSpan(card.context), range[0], range[1], 0);
        }
        // Mention spans are built over the hashtag spans using the post id and the user_mentions
        // array.
        SpannableString mentionText = MentionSpanBuilder.build(card.getContext(), spannableText, " post ",
                card.postData.get("id").getAsString(), card.postData.getAsJsonArray("user_mentions"));
        // The detail text only shows when the post text is not blank.
        if (!text.trim().equals("")) {
            ViewUtils.setSpannedText(card.context, card.detailText, mentionText);
            card.detailText.setVisibility(View.VISIBLE);
        } else {
            card.detailText.setVisibility(View.GONE);
        }

        // Question posts title the card with a single named person or else the topic. Other types
        // show their own title with clickable hashtag spans, and the title view is visible even
        // when the title is blank.
        card.titleText.setVisibility(View.GONE);
        if (PostType.question.equals(card.postType)) {
            card.titleText.setVisibility(View.VISIBLE);
            String cardTopic = card.postData.getAsJsonObject("topic").get("topic").getAsString();
            JsonArray cardPeople = card.postData.getAsJsonArray("people_to_meet");
            if (cardPeople.size() == 1) {
                String personName = cardPeople.get(0).getAsJsonObject().get("name").getAsString();
                card.titleText.setText(personName);
            } else {
                card.titleText.setText(cardTopic);
            }
        } else {
            if (title.trim().length() > 0) {
                ArrayList titleRanges = HashtagSpan.findHashtags(title);
                SpannableString spannableTitle = new SpannableString(title);
                for (int i = 0; i < titleRanges.size(); i++) {
                    int[] range = (int[]) titleRanges.get(i);
                    spannableTitle.setSpan(new HashtagSpan(card.getContext()), range[0], range[1], 0);
                }
                // LinkMovementMethod is what lets taps on the hashtag spans reach them.
                card.titleText.setMovementMethod(LinkMovementMethod.getInstance());
                card.titleText.setText(spannableTitle);
            }
            card.titleText.setVisibility(View.VISIBLE);
        }

        card.postData.getAsJsonObject("created_by").get("id").getAsString();
        if (PostType.question.equals(card.postType)) {
            // Question posts count followers; other types count likes.
            card.likeText.setText("Followers");
        } else {
            card.likeText.setText("Likes");
        }
        Long numLikes = card.postData.get("num_likes").getAsLong();
        card.likesText.setText(numLikes.toString());
        Long.valueOf(card.postData.get("num_comments").getAsLong());

        // Only one media block is shown: an uploaded image first, else a preview image, else the
        // card's no-preview view when there is only a link.
        String imageUrl = card.postData.get("image").getAsString();
        String previewLink = card.postData.get("preview_link").getAsString();
        String previewImage = card.postData.get("preview_image").getAsString();
        View largeImageLayout = card.findViewById(R.id.framelayout_post_details_post_image_layout_large);
        View imageLayout = card.findViewById(R.id.framelayout_post_details_psot_image_layout);
        // Both image blocks start hidden and route clicks to the card, so a block left over from
        // an earlier load does not show.
        imageLayout.setVisibility(View.GONE);
        largeImageLayout.setVisibility(View.GONE);
        imageLayout.setOnClickListener(card);
        largeImageLayout.setOnClickListener(card);

        // Book posts use the smaller preview layout; all other categories use the large one below.
        if ("BOOKS".equals(card.postCategory.toUpperCase())) {
            ProportionalLayout imageContainer = (ProportionalLayout) card.findViewById(R.id.proportion_layout_post_image_container);
            imageContainer.setMinHeight(160);
            imageContainer.setMaxHeight(240);
            ((TextView) card.findViewById(R.id.post_details_link_preview_source_large))
                    .setVisibility(View.GONE);
            ImageView largeImage = (ImageView) card.findViewById(R.id.imageview_post_details_post_image_large);
            TopCropImageView topCropImage = (TopCropImageView) card.findViewById(R.id.topcrop_imageview_post_details_post_image_large);
            largeImage.setVisibility(View.GONE);
            topCropImage.setVisibility(View.GONE);
            final ImageView previewImageView = (ImageView) card.findViewById(R.id.imageview_post_details_post_image);
            ImageView playIcon = (ImageView) card.findViewById(R.id.imageview_post_details_video_play_icon);
            playIcon.setOnClickListener(card);
            TextView previewSourceView = (TextView) card.findViewById(R.id.post_details_link_preview_source);
            ImageView largePlayIcon = (ImageView) card.findViewById(R.id.imageview_post_details_video_play_icon_large);
            largePlayIcon.setOnClickListener(card);
            largePlayIcon.setVisibility(View.GONE);
            playIcon.setVisibility(View.GONE);
            previewSourceView.setText("");
            previewImageView.setImageResource(android.R.color.transparent);
            previewSourceView.setVisibility(View.GONE);
            if (!imageUrl.isEmpty()) {
                float imageHeight = card.postData.get("image_height").getAsFloat();
                float imageWidth = card.postData.get("image_width").getAsFloat();
                // The container ratio comes from width over height. Wider than 3:1 gives 0; wider
                // than square gives height over width, so 1200 by 800 gives 1.5 and a ratio of
                // about 0.667; square or taller gives 1.25. A zero dimension also gives 1.25.
                if (imageHeight != 0.0F && imageWidth != 0.0F) {
                    float aspectRatio = imageWidth / imageHeight;
                    if (aspectRatio > 3.0F) {
                        imageContainer.setRatio(0.0F);
                    } else if (aspectRatio > 1.0F) {
                        imageContainer.setRatio(1.0F / aspectRatio);
                    } else if (aspectRatio > 3.0F) {
                        imageContainer.setRatio(1.1F);
                    } else {
                        imageContainer.setRatio(1.25F);
                    }
                } else {
                    imageContainer.setRatio(1.25F);
                }
                imageContainer.requestLayout();
                largeImageLayout.setVisibility(View.VISIBLE);
                largeImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(card.getContext(), imageUrl, largeImage);
                // The image is loaded into both the large view and the preview view, and a tap on
                // the large one is passed to the card as a tap on the preview.
                ImageLoader.loadImage(card.getContext(), imageUrl, previewImageView);
                largeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        card.onClick(previewImageView);
                    }
                });
            } else if (!previewImage.isEmpty()) {
                imageLayout.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(card.getContext(), previewImage, previewImageView);
                String previewSource = card.postData.get("preview_source").getAsString();
                // The preview's source label shows only when the source is not empty, and the play
                // icon only for videos.
                if (previewSource.length() > 0) {
                    previewSourceView.setText(previewSource);
                    previewSourceView.setVisibility(View.VISIBLE);
                }
                if (card.postData.get("is_video").getAsBoolean()) {
                    playIcon.setVisibility(View.VISIBLE);
                }
            } else if (!previewLink.isEmpty()) {
                card.showNoPreview();
            }
        } else {
            ProportionalLayout imageContainer = (ProportionalLayout) card.findViewById(R.id.proportion_layout_post_image_container);
            imageContainer.setMinHeight(160);
            imageContainer.setMaxHeight(240);
            final ImageView largeImage = (ImageView) card.findViewById(R.id.imageview_post_details_post_image_large);
            TopCropImageView topCropImage = (TopCropImageView) card.findViewById(R.id.topcrop_imageview_post_details_post_image_large);
            largeImage.setVisibility(View.GONE);
            topCropImage.setVisibility(View.GONE);
            ImageView largePlayIcon = (ImageView) card.findViewById(R.id.imageview_post_details_video_play_icon_large);
            largePlayIcon.setOnClickListener(card);
            TextView largePreviewSourceView = (TextView) card.findViewById(R.id.post_details_link_preview_source_large);
            largePlayIcon.setVisibility(View.GONE);
            largePreviewSourceView.setText("");
            largeImage.setImageResource(android.R.color.transparent);
            topCropImage.setImageResource(android.R.color.transparent);
            largePreviewSourceView.setVisibility(View.GONE);
            ImageView sourceLogo = (ImageView) card.findViewById(R.id.source_logo);
            String sourceIcon = card.postData.get("preview_source_icon").getAsString();
            // The source logo loads only when an icon url is present.
            if (!TextUtils.isEmpty(sourceIcon)) {
                ImageLoader.loadImage(card.getContext(), sourceIcon, sourceLogo);
            }
            if (!imageUrl.isEmpty()) {
                float imageHeight = card.postData.get("image_height").getAsFloat();
                float imageWidth = card.postData.get("image_width").getAsFloat();
                if (imageHeight != 0.0F && imageWidth != 0.0F) {
                    float aspectRatio = imageWidth / imageHeight;
                    if (aspectRatio > 3.0F) {
                        imageContainer.setRatio(0.0F);
                    } else if (aspectRatio > 1.0F) {
                        imageContainer.setRatio(1.0F / aspectRatio);
                    } else if (aspectRatio > 3.0F) {
                        imageContainer.setRatio(1.1F);
                    } else {
                        imageContainer.setRatio(1.25F);
                    }
                } else {
                    imageContainer.setRatio(1.25F);
                }
                imageContainer.requestLayout();
                largeImageLayout.setVisibility(View.VISIBLE);
                largeImage.setVisibility(View.VISIBLE);
                ImageLoader.loadImage(card.getContext(), imageUrl, largeImage);
                largeImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        card.onClick(largeImage);
                    }
                });
            } else if (!previewImage.isEmpty()) {
                // Preview images use a fixed ratio of 0.5625, the height of a 16:9 frame, such as
                // 1080 tall for 1920 wide.
                imageContainer.setRatio(0.5625F);
                imageContainer.requestLayout();
                largeImageLayout.setVisibility(View.VISIBLE);
                // Movie previews use the top-cropping view; other categories use the plain large
                // image.
                if ("MOVIES".equals(card.postCategory.toUpperCase())) {
                    ImageLoader.loadImage(card.getContext(), previewImage, topCropImage);
                    largeImage.setVisibility(View.GONE);
                    topCropImage.setVisibility(View.VISIBLE);
                } else {
                    ImageLoader.loadImage(card.getContext(), previewImage, largeImage);
                    largeImage.setVisibility(View.VISIBLE);
                    topCropImage.setVisibility(View.GONE);
                }
                String previewSource = card.postData.get("preview_source").getAsString();
                if (previewSource.length() > 0) {
                    largePreviewSourceView.setText(previewSource);
                    largePreviewSourceView.setVisibility(View.VISIBLE);
                }
                if (card.postData.get("is_video").getAsBoolean()) {
                    largePlayIcon.setVisibility(View.VISIBLE);
                }
            } else if (!previewLink.isEmpty()) {
                card.showNoPreview();
            }
        }

        JsonObject cardCreatorInfo = card.postData.getAsJsonObject("created_by");
        String profilePicture = cardCreatorInfo.get("profile_picture").getAsString();
        float matchPercentage = card.postData.get("percentage_match_with_op").getAsFloat();
        card.opNameText.setText(cardCreatorInfo.get("first_name").getAsString());
        // The profile picture's ring is set from the match percentage with the author.
        card.profilePic.setCircumferenceParameters(matchPercentage);
        ImageLoader.loadImage(card.getContext(), profilePicture, card.profilePic);
        card.showPostLocation();
        TextView bookAuthorView = (TextView) card.findViewById(R.id.textview_post_details_book_author);
        bookAuthorView.setVisibility(View.GONE);
        bookAuthorView.setText("");
        // Book posts show the author as "by" followed by the name when book_author is not blank;
        // the view is cleared first so a reload does not leave an old author.
        if ("BOOKS".equals(card.postCategory.toUpperCase())) {
            String bookAuthor = card.postData.get("book_author").getAsString();
            if (bookAuthor.trim().length() > 0) {
                bookAuthorView.setText("by " + bookAuthor);
                bookAuthorView.setVisibility(View.VISIBLE);
            }
        }
        Long.valueOf(cardPost.get("num_comments").getAsLong()).intValue();
        card.getMatchDetails();
        updateLikeState();

        // Options menu
        final ImageView menuButton = (ImageView) findViewById(R.id.imageview_post_detail_menu);
        // The menu is themed through a ContextThemeWrapper and anchored to the menu button.
        ContextThemeWrapper wrapper = new ContextThemeWrapper(this, R.style.MenuStyle);
        final PopupMenu popupMenu = new PopupMenu(wrapper, menuButton);
        popupMenu.inflate(R.menu.menu_post_details_options);
        Menu menu = popupMenu.getMenu();
        MenuItem editItem = menu.findItem(R.id.edit_post);
        MenuItem deleteItem = menu.findItem(R.id.delete_post);
        MenuItem reportItem = menu.findItem(R.id.report_post);
        MenuItem viewProfileItem = menu.findItem(R.id.view_profile);
        MenuItem shareItem = menu.findItem(R.id.share_post);
        final MenuItem stopCommentsItem = menu.findItem(R.id.stop_comments);
        final MenuItem followPostItem = menu.findItem(R.id.follow_post);
        // The author sees edit, delete and stop comments; everyone else sees view profile and
        // report instead.
        if (currentUserId.equals(creatorId)) {
            viewProfileItem.setVisible(false);
            reportItem.setVisible(false);
            stopCommentsItem.setVisible(true);
        } else {
            editItem.setVisible(false);
            deleteItem.setVisible(false);
            stopCommentsItem.setVisible(false);
        }
        final String menuPostType = postJson.get("type").getAsString();
        // The share item's title depends on the post type, with a generic title for any type not
        // listed.
        if (menuPostType.equals(PostType.discuss)) {
            shareItem.setTitle(getResources().getString(R.string.post_option_invite_discussion));
        } else if (menuPostType.equals(PostType.question)) {
            shareItem.setTitle(getResources()
                    .getString(R.string.post_option_invite_ask_recommendation));
        } else if (menuPostType.equals(PostType.recommend)) {
            shareItem.setTitle(getResources()
                    .getString(R.string.post_option_share_recommendtaion));
        } else if (menuPostType.equals(PostType.share)) {
            shareItem.setTitle(getResources().getString(R.string.post_option_share_opinion));
        } else if (menuPostType.equals(PostType.lookingToMeet)) {
            shareItem.setTitle(getResources().getString(R.string.post_option_share_meet));
        } else {
            shareItem.setTitle("Invite to post");
        }
        // Share and stop comments are handled here, and the latter toggles from the post's
        // comments_enabled flag. Any other item goes to PostMenuClickListener with the post type.
        popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.share_post) {
                    showShareSheet();
                    return true;
                }
                if (itemId == R.id.stop_comments) {
                    if (postJson.get("comments_enabled").getAsBoolean()) {
                        turnOffComments();
                    } else {
                        turnOnComments();
                    }
                    return true;
                }
                return new PostMenuClickListener(PostDetailActivity.this, menuPostType).onMenuItemClick(menuItem);
            }
        });
        // The menu button stays selected while the menu is open and is unselected on dismiss.
        popupMenu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public void onDismiss(PopupMenu dismissedMenu) {
                menuButton.setSelected(false);
            }
        });
        menuButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                menuButton.setSelected(true);
                popupMenu.show();
            }
        });

        // Creator's online status
        if (UserPreferences.isShowOnlineStatus()) {
            // A listener from an earlier load is removed first, so a reload does not leave two
            // listeners on the status node.
            if (creatorStatusRef != null) {
                creatorStatusRef.removeEventListener(creatorStatusListener);
            }
            String statusUserId = postJson.getAsJsonObject("created_by").get("id").getAsString();
            creatorStatusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/users/" + statusUserId + "/status");
            creatorStatusListener = new ValueEventListener() {
                @Override
                public void onDataChange(DataSnapshot dataSnapshot) {
                    // The author counts as online whenever the status node holds any value.
                    postDetailHeader.setOnlieStatus(dataSnapshot != null && dataSnapshot.getValue() != null);
                }

                @Override
                public void onCancelled(DatabaseError databaseError) {

                }
            };
            creatorStatusRef.addValueEventListener(creatorStatusListener);
        } else if (postDetailHeader != null) {
            postDetailHeader.setOnlieStatus(false);
        }

        // Users typing on this post
        if (typingRef != null) {
            // The typing listener is a single-value read, so only the child listener can still be
            // attached; both are removed before the node is rebuilt.
            typingRef.removeEventListener(typingListener);
            if (typingChildListener != null) {
                typingRef.removeEventListener(typingChildListener);
            }
        }
        typingUsers = new HashMap<String, User>();
        typingRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/posts/" + postId + "/typing");
        typingListener = new TypingUsersListener(this);
        // Reads who is typing on this post once.
        typingRef.addListenerForSingleValueEvent(typingListener);

        String adapterPostType = postType;
        // A new adapter is built on each load with the header card at the top. When the rate-us
        // card is added, it goes in before the share footer.
        commentsAdapter = new PostFeedAdapter(this, new JsonArray(), postId, creatorId, new CommentListCallbacks(this));
        commentsAdapter.postType = adapterPostType;
        JsonObject topic = postJson.getAsJsonObject("topic");
        commentsAdapter.postTopic = topic;
        commentsAdapter.addHeaderView(postDetailHeader);
        if (PostType.question.equals(postType) && showRateUs) {
            commentsAdapter.addFooterView(rateUsCard);
        }
        commentsAdapter.addFooterView(postShareFooter);
        // The item animator is removed so merging pages and live comments redraws rows without
        // animation.
        commentsList.setItemAnimator(null);
        commentsList.setAdapter(commentsAdapter);
        // The page request returns later, so the empty primary list set just below is in place
        // before that page is merged.
        loadComments(page, commentId, true);
        commentsAdapter.setPrimaryList(new JsonArray());
        commentsAdapter.notifyDataSetChanged();
        findViewById(R.id.loading_page).setVisibility(View.GONE);

        // Other users' recommendation posts offer repost instead of share.
        if (PostType.recommend.equals(postType) && !currentUserId.equals(creatorId)) {
            postDetailHeader.findViewById(R.id.ll_repost).setVisibility(View.VISIBLE);
            postDetailHeader.findViewById(R.id.ll_share_post).setVisibility(View.GONE);
        } else {
            postDetailHeader.findViewById(R.id.ll_repost).setVisibility(View.GONE);
            postDetailHeader.findViewById(R.id.ll_share_post).setVisibility(View.VISIBLE);
        }
        updateSaveIcon();
        saveIcon.setOnClickListener(this);

        // This count defaults to 3, unlike the 0 used before posting a comment, so a user with no
        // stored count qualifies for the repost intro.
        int numComments = UserPreferences.getSharedPreferences().getInt("KEY_NUM_COMMENTS", 3);
        if (postType.equals(PostType.recommend) && !currentUserId.equals(creatorId) && numComments >= 3) {
            int sessionCount = AppPreferences.getPreferences().getInt("KEY_REPOST_PD_INTRO_COUNT_PER_SESSION", 0);
            int numPosts = UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0);
            int sessionsShown = AppPreferences.getPreferences().getInt("KEY_REPOST_PD_INTRO_COUNT_NUM_SESSIONS_SHOWN", 0);
            Boolean introShown = AppPreferences.getPreferences().getBoolean("KEY_SHOWN_REPOST_PD_INTRO_POPUP", false);
            // Users who have not posted see the intro up to 3 times a session in at most 10
            // sessions. Anyone else sees it only if it has never been shown.
            if (numPosts <= 0 && sessionCount < 3 && sessionsShown < 10) {
                showRepostIntro();
                return;
            }
            if (!introShown) {
                showRepostIntro();
            }
        }
    }

    private void showTopLink(boolean show) {
        if (topLinkView != null) {
            if (show) {
                topLinkView.setVisibility(View.VISIBLE);
            } else {
                topLinkView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Clears the edited comment so the next send is a new comment, then scrolls past the header
     * rows to the comment that was edited.
     */
    void onReplyAdded(int commentIndex) {
        replyCommentIndex = -1;
        replyToCommentId = null;
        hideKeyboard();
        findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
        findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
        commentInFlight = false;
        // Header rows come before the comments, so the adapter position is the header count plus
        // the index: one header and index 4 scroll to position 5.
        commentsList.smoothScrollToPosition(commentsAdapter.getHeaderCount() + commentIndex);
    }

    /**
     * Shows the count of unseen comments, as 1 New Comment or 2 New Comments, and hides the typing
     * banner in its place. The fade-in and the 10 second auto-hide start only when the banner is
     * fully transparent. Each call adds newCommentsCount to commentsCount.
     */
    void showNewCommentsIndicator() {
        TextView newCommentsText = (TextView) findViewById(R.id.textview_new_comments);
        if (newCommentsCount > 0) {
            if (newCommentsCount == 1) {
                newCommentsText.setText(newCommentsCount + " New Comment");
            } else {
                newCommentsText.setText(newCommentsCount + " New Comments");
            }
            typingLayout.setVisibility(View.GONE);
            newCommentsLayout.setVisibility(View.VISIBLE);
            if (0.0F == newCommentsLayout.getAlpha()) {
                typingLayout.removeCallbacks(hideIndicatorsRunnable);
                newCommentsLayout.removeCallbacks(hideIndicatorsRunnable);
                newCommentsLayout.postDelayed(hideIndicatorsRunnable, 10000L);
                ValueAnimator animation = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(600L);
                animation.setInterpolator(new OvershootInterpolator());
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        newCommentsLayout.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                animation.start();
            }
            // With 3 comments and a count of 2, the header shows 5.
            commentsCount += newCommentsCount;
            postDetailHeader.setCommentsCount(commentsCount);
        }
    }

    /**
     * While anyone is typing, it plays the typing animation and shows the typing banner instead of
     * the new-comments one, fading it in with a 10 second auto-hide when it is fully transparent.
     * With nobody typing, a visible banner is faded out.
     */
    void showTypingIndicator() {
        ImageView typingFrame = (ImageView) findViewById(R.id.imageview_typing_frame);
        if (typingUsers.size() > 0) {
            typingFrame.setBackgroundResource(R.drawable.typing_frame_purple_animation);
            ((AnimationDrawable) typingFrame.getBackground()).start();
            newCommentsLayout.setVisibility(View.GONE);
            typingLayout.setVisibility(View.VISIBLE);
            if (0.0F == typingLayout.getAlpha()) {
                newCommentsLayout.removeCallbacks(hideIndicatorsRunnable);
                typingLayout.removeCallbacks(hideIndicatorsRunnable);
                typingLayout.postDelayed(hideIndicatorsRunnable, 10000L);
                ValueAnimator animation = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(600L);
                animation.setInterpolator(new OvershootInterpolator());
                animation.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        typingLayout.setAlpha((float) animation.getAnimatedValue());
                    }
                });
                animation.start();
            }
        } else if (typingLayout.getVisibility() == View.VISIBLE) {
            hideIndicators();
        }
    }

    /**
     * Sets the header's previous-comments link from has_next_page and picks the list footer. The
     * page count is computed once: 35 comments make 4 pages and 30 make 3.
     */
    void updatePagination(JsonObject data, int page) {
        if (lastPageCount == 0) {
            if (commentsCount % 10 != 0) {
                lastPageCount = commentsCount / 10 + 1;
            } else {
                lastPageCount = commentsCount / 10;
            }
        }
        if (!data.get("has_next_page").getAsBoolean()) {
            postDetailHeader.setPreviousCommentsVisible(false);
        } else {
            postDetailHeader.setPreviousCommentsVisible(true);
        }
        // Away from page 1, with the range not yet reaching it, the paging loader replaces the
        // share footer. Load-latest is hidden on the page just before the last, so with 4 pages
        // that is page 3.
        if (page != 1 && minLoadedIndex != 1) {
            commentsAdapter.removeFooterView(postShareFooter);
            commentsAdapter.addFooterView(paginationLoader);
            if (page == lastPageCount - 1) {
                paginationLoader.setLatestHidden(true);
            } else {
                paginationLoader.showLoadNext();
                paginationLoader.setLatestHidden(false);
            }
            return;
        }
        // Once page 1 is loaded, the share footer returns, saying answers for questions and
        // comments otherwise, and telling "none yet" apart from "no more".
        commentsAdapter.addFooterView(postShareFooter);
        commentsAdapter.removeFooterView(paginationLoader);
        if (PostType.question.equals(postType)) {
            if (commentsCount > 0) {
                postShareFooter.setNoMoreCommentsMessage(R.string.no_more_answers);
            } else {
                postShareFooter.setNoMoreCommentsMessage(R.string.no_answers_yet);
            }
        } else {
            if (commentsCount > 0) {
                postShareFooter.setNoMoreCommentsMessage(R.string.no_more_comments);
            } else {
                postShareFooter.setNoMoreCommentsMessage(R.string.no_comments_yet);
            }
        }
    }

    /**
     * Removes any earlier pair of listeners, then watches the post's comment node with a child
     * listener for new comments and a value listener for sync state. keepSynced keeps the node's
     * local copy current while the listeners are attached.
     */
    private void listenComments() {
        if (commentsRef != null) {
            commentsRef.removeEventListener(commentsChildListener);
            commentsRef.removeEventListener(commentsValueListener);
        }
        commentsRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/posts/" + postId + "/comment");
        commentsRef.keepSynced(true);
        commentsChildListener = new NewCommentsListener(this);
        commentsRef.addChildEventListener(commentsChildListener);
        commentsValueListener = new CommentsSyncListener(this);
        commentsRef.addValueEventListener(commentsValueListener);
    }

    /**
     * Widens the range to include the page. A first page of 3 sets both ends to 3; page 4 next
     * raises the max to 4, and page 2 after that lowers the min to 2.
     */
    void updateLoadedRange(int page) {
        if (minLoadedIndex == 0 && maxLoadedIndex == 0) {
            maxLoadedIndex = page;
            minLoadedIndex = page;
        } else if (page > maxLoadedIndex) {
            maxLoadedIndex = page;
        } else if (page < minLoadedIndex) {
            minLoadedIndex = page;
        }
    }

    /**
     * The toast shows at once, and the restriction is applied only when the server's status
     * passes.
     */
    void turnOffComments() {
        FenrozaApp.showToast(getApplicationContext(), "Comments disabled on this post.");
        ApiClient.getMainService().disableComments(postId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    setCommentsRestricted(true);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * As when turning comments off, the toast shows at once, and the box reopens only on a passing
     * status.
     */
    void turnOnComments() {
        FenrozaApp.showToast(getApplicationContext(), "Comments enabled on this post.");
        ApiClient.getMainService().enableComments(postId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    setCommentsRestricted(false);
                }
            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Copies the share text and the link, on separate lines, as plain text labelled URL.
     */
    void copyPostLink() {
        PostData postData = new PostData(postJson);
        String shareLink = postData.getShareLink();
        String shareText = postData.getShareText() + "\n" + shareLink;
        ((ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE)).setPrimaryClip(ClipData.newPlainText("URL", shareText));
        Toast.makeText(getApplicationContext(), "Post link copied!", Toast.LENGTH_SHORT).show();
    }

    /**
     * Logs the mute, shows the toast and sends the request without checking its result.
     */
    void mutePostNotifications() {
        logAnalyticsEvent("Mute_Post_Notification");
        FenrozaApp.showToastResource(getApplicationContext(), R.string.toast_notif_turend_off);
        ApiClient.getMainService().mutePost(postId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

    /**
     * Shows the toast and sends the unmute request; the response is ignored.
     */
    void unmutePostNotifications() {
        FenrozaApp.showToastResource(getApplicationContext(), R.string.toast_notif_turend_on);
        ApiClient.getMainService().unmutePost(postId, new Callback<JsonElement>() {
            @Override
            public void success(JsonElement apiResponse, Response response) {

            }

            @Override
            public void failure(RetrofitError error) {

            }
        });
    }

}
