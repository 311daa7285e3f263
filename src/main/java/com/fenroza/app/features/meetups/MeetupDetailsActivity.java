/*
 * Shows one meetup and its group chat. onCreate takes the meetup id from a deep link or an extra,
 * builds the list, header, comment input and listeners, and calls loadMeetup. The answer binds the
 * header and menu, decides whether comments load or input is disabled, builds the adapter and
 * starts typing tracking. MeetupCommentsPageCallback merges comment pages and shares the adapter
 * and paging fields with this class. Firebase paths under the meetup track viewers, typing users
 * and new comments, and onDestroy detaches them. For online meetups a once-a-second Timer counts
 * down to the start or end and switches the header state at zero.
 */
package com.fenroza.app.features.meetups;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.animation.ValueAnimator.AnimatorUpdateListener;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.ListPopupWindow;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.fenroza.app.AuthPassEvent;
import com.fenroza.app.DateTimeUtils;
import com.fenroza.app.EmojiKeyboardHelper;
import com.google.gson.GsonBuilder;
import com.fenroza.app.ImageLoader;
import com.fenroza.app.JoinRequestStatus;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.fenroza.app.MeetupChatAdapter;
import com.fenroza.app.MeetupHeaderView;
import com.fenroza.app.Mention;
import com.fenroza.app.MessageStatus;
import com.fenroza.app.MoreCommentsFooterView;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.fenroza.app.OnboardingState;
import com.fenroza.app.PaginatedScrollListener;
import com.fenroza.app.ShareHelper;
import org.greenrobot.eventbus.Subscribe;
import com.fenroza.app.SwipeBackActivity;
import com.google.android.gms.tasks.Task;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.YesNoDialog;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.custom.mention.MentionEditText;
import com.fenroza.app.custom.widgets.animationutil.LoadingPage;
import com.fenroza.app.datamodel.Activity;
import com.fenroza.app.datamodel.Topic;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.posts.details.ListUserViewingPostActivity;
import com.fenroza.app.features.posts.details.OnlineUsersTopBar;
import com.google.firebase.database.ChildEventListener;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.rove.travel.app.R;

import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Fields are mostly package-private because the callback and listener classes in this package read
 * and write them directly.
 */
public class MeetupDetailsActivity extends SwipeBackActivity {
    private static String bannedWords;
    private static String[] bannedWordList;
    private static HashMap bannedWordMap;
    RecyclerView commentList;
    EmojiconEditText commentInput;
    private ImageView sendButton;
    private ImageView shareButton;
    private LoadingPage loadingPage;
    private TextView headerMsgText;
    View newCommentsView;
    View someoneTypingView;
    MeetupChatAdapter commentAdapter;
    MoreCommentsFooterView paginationHelper;
    private View topLinkView;
    private String replyCommentId;
    CharSequence mentionQuery;
    /**
     * 0 means not yet computed; the page callback sets it from numComments.
     */
    int totalPages;
    /**
     * The meetup's num_comments, used for the page count and for the jump-to-comment page.
     */
    int numComments;
    private OnlineUsersTopBar onlineUsersBar;
    int commentsCount;
    /**
     * Push key of this user's entry under the viewing path, or null when no entry is held.
     */
    private String viewingKey;
    /**
     * Push key of this user's entry under the typing path, held while the input has non-blank
     * text.
     */
    private String typingKey;
    boolean isOnline;
    /**
     * Result of DateTimeUtils.liveStatus. The code checks for LIVE and ENDED; any other value,
     * null included, is handled as not yet started.
     */
    String meetupStatus;
    private DatabaseReference viewingRef;
    DatabaseReference typingRef;
    ValueEventListener commentValueListener;
    private ValueEventListener typingValueListener;
    private ValueEventListener viewingValueListener;
    ChildEventListener typingChildListener;
    private ChildEventListener viewingChildListener;
    DatabaseReference commentRef;
    ChildEventListener commentChildListener;
    HashMap<String, User> typingUsers;
    /**
     * Hides the new-comments and typing buttons. It is posted with a delay, and
     * fadeOutNewCommentButtons cancels it again.
     */
    Runnable hideRunnable;

    MeetupHeaderView header;
    String meetupId;

    User creator;
    JsonObject meetup;
    String creatorId;
    boolean animatingTopBar;
    TextView startsInText;
    TextView timeText;
    /**
     * Seconds left before an online meetup starts, counted down by the header timer.
     */
    int secondsUntilStart;
    LinearLayout headerLayout;
    View startsInLayout;
    View ongoingLayout;
    View liveIcon;
    TextView liveStatusText;
    TextView liveTitleText;

    boolean noComments = false;
    boolean scrollToBottomPending = false;
    private boolean sendInProgress = false;
    private int replyIndex = -1;
    /**
     * Counts up for each realtime comment from another user and is reset to 0 when the
     * new-comments button is tapped.
     */
    int unreadCount = 0;
    boolean mentionsEnabled = true;
    /**
     * minPage and maxPage are the lowest and highest comment pages loaded, with page 1 newest.
     * Both at 0 means nothing is loaded yet, and the next page answer sets both.
     */
    int maxPage = 0;
    int minPage = 0;
    // The first child event of the comment stream is skipped
    boolean skipFirstComment = true;
    boolean initialCommentsLoaded = false;
    /**
     * Seconds until a live meetup ends, counted down by the header timer.
     */
    int liveSecondsLeft = 0;
    /**
     * Only the most recently started timer is kept here; onDestroy cancels it.
     */
    private Timer headerTimer;

    /**
     * Needs a non-null meetup holding unique_url and id: get returns null for a missing key and
     * getAsString then throws. The link is sent as plain text through the share chooser.
     */
    public static void shareMeetup(Context context, JsonObject jsonObject) {
        String shareUrl;
        String uniqueUrl = jsonObject.get("unique_url").getAsString();
        String id = jsonObject.get("id").getAsString();
        shareUrl = "https://share.example/meetup/" + uniqueUrl + "?m_id=" + id + "&package=com.example.meetups";

        String text = context.getString(R.string.p_share_post_type_meet_text) + " " + shareUrl;
        Intent sendIntent = new Intent();
        sendIntent.setAction(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        ShareHelper.startShareChooser(context, sendIntent, context.getString(R.string.fenroza_content_share_title));
    }

    static {
        // Read once, when the class is first loaded. The comma-separated preference is split, and
        // each word is stored lowercased as both key and value, so a later change to the
        // preference does not reach this map while the process lives.
        bannedWords = UserPreferences.getSharedPreferences().getString("KEY_BANNED_WORDS", "");
        bannedWordList = bannedWords.split(",");
        bannedWordMap = new HashMap();
        for (String word : bannedWordList) {
            bannedWordMap.put(word.toLowerCase(), word.toLowerCase());
        }

    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.activity_meetup_detail);
        overridePendingTransition(R.anim.slide_in_bottom, 0);

        try {
            // For a plain launch getData() returns null and the NullPointerException falls back to
            // the meetupId extra. A deep link without m_id gives null without throwing.
            meetupId = getIntent().getData().getQueryParameter("m_id");
        } catch (NullPointerException ignored) {
            meetupId = getIntent().getStringExtra("meetupId");
        }

        // finish() only asks for the activity to close, so the setup below still runs when the id
        // is missing.
        if (meetupId == null || TextUtils.isEmpty(meetupId)) {
            finish();
        } else {
            // loadMeetup returns at once. Its answer arrives later through the callback, by which
            // time the header and list built below exist.
            loadMeetup(true);
        }

        commentInput = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);
        headerMsgText = (TextView) findViewById(R.id.textview_header_msg);
        shareButton = (ImageView) findViewById(R.id.share_post);

        commentList = (RecyclerView) findViewById(R.id.comment_list);
        commentList.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false));
        setScrollView(commentList);

        final MeetupDetailsActivity activity = this;
        header = new MeetupHeaderView(this) {
            @Override
            public final void onLoadMoreComments() {
                // Load-more drops pending local messages, then asks for maxPage + 1, the next
                // older page.
                activity.commentAdapter.removePendingMessages();
                String meetupId = activity.meetupId;
                int page = activity.maxPage + 1;
                ApiClient.getMainService().getMeetupComments(meetupId, page, new MeetupCommentsPageCallback(activity, false, null));
            }
        };

        loadingPage = (LoadingPage) findViewById(R.id.loading_page);
        loadingPage.setLoadingListener(new LoadingPage.LoadingListener() {
            @Override
            public final void onDismissed() {
                // Retry after an error: the page range is reset and firstLoad is false, so the
                // jump-to-comment extras are not read again.
                MeetupDetailsActivity.this.minPage = 0;
                MeetupDetailsActivity.this.maxPage = 0;
                loadMeetup(false);
            }
        });

        someoneTypingView = findViewById(R.id.linearlayout_someone_typing);
        newCommentsView = findViewById(R.id.linearlayout_new_comments);

        hideRunnable = new Runnable() {
            @Override
            public final void run() {
                fadeOutNewCommentButtons();
            }
        };

        newCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Both are null until the meetup has loaded.
                if (commentList == null || commentAdapter == null) {
                    return;
                }

                // The scroll is posted so it runs after the current event. getItemCount counts
                // every adapter item, so the last position is the end of the list.
                unreadCount = 0;
                commentList.post(new Runnable() {
                    @Override
                    public final void run() {
                        commentList.scrollToPosition(commentAdapter.getItemCount() - 1);
                        fadeOutNewCommentButtons();
                    }
                });
            }
        });

        setUpCommentInput();

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FORCE_NOT_FULLSCREEN);
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {
                shareMeetup(MeetupDetailsActivity.this, meetup);
            }
        });

        onlineUsersBar = (OnlineUsersTopBar) findViewById(R.id.online_users_top_bar);
        // At most 9 viewers are shown in the bar; tapping it opens the full viewer list for this
        // meetup id.
        onlineUsersBar.setMaxItemCount(9);
        onlineUsersBar.setClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                Intent intent = new Intent(MeetupDetailsActivity.this, ListUserViewingPostActivity.class);
                intent.putExtra("postId", meetupId);
                startActivity(intent);
            }
        });

        // Starts hidden. isOnline is still false here because the meetup has not loaded, so the
        // online early return does not apply yet.
        animateOnlineBar(false);
        commentList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public final void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // The bar slides in once the first fully visible item is past position 1 and
                // someone is online, and slides out otherwise. The jump-to-top link shows past
                // position 5 while the keyboard is hidden.
                int firstVisible = ((LinearLayoutManager) commentList.getLayoutManager()).findFirstCompletelyVisibleItemPosition();
                animateOnlineBar(firstVisible > 1 && onlineUsersBar.getOnLineUserViewCount() > 0);

                // topLinkView is null until it is looked up below.
                if (topLinkView != null) {
                    if (firstVisible > 5 && !keyboardVisible) {
                        topLinkView.setVisibility(View.VISIBLE);
                    } else {
                        topLinkView.setVisibility(View.GONE);
                    }
                }
            }
        });

        // Returns without setting anything up when no user is signed in; authPassEvent calls it
        // again later.
        watchViewers();

        topLinkView = findViewById(R.id.post_details_top_link);
        topLinkView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                topLinkView.setVisibility(View.GONE);
                commentList.post(new Runnable() {
                    @Override
                    public final void run() {
                        commentList.smoothScrollToPosition(0);
                    }
                });
            }
        });

        // An open keyboard always hides the jump-to-top link.
        observeKeyboardVisibility(findViewById(R.id.root), new KeyboardVisibilityListener() {
            @Override
            public final void onKeyboardVisibilityChanged(boolean visible) {
                if (visible && MeetupDetailsActivity.this.topLinkView != null) {
                    MeetupDetailsActivity.this.topLinkView.setVisibility(View.GONE);
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // The header's host-status listener, set in bindMeetup, is removed here too.
        if (header != null) {
            MeetupHeaderView headerView = header;
            if (headerView.statusRef != null) {
                headerView.statusRef.removeEventListener(headerView.statusListener);
            }
        }

        // onPause normally removes the entry and clears the key first; the removal here only
        // happens for an entry added after that.
        if (viewingKey != null) {
            viewingRef.child(viewingKey).removeValue().addOnSuccessListener(new OnSuccessListener() {
                @Override
                public final void onSuccess(Object o) {
                    viewingKey = null;
                }
            });
        }

        // Each listener is removed only if it was created, because the screen can close before the
        // meetup has loaded.
        if (viewingRef != null) {
            if (viewingValueListener != null) viewingRef.removeEventListener(viewingValueListener);
            if (viewingChildListener != null) viewingRef.removeEventListener(viewingChildListener);
        }

        if (typingRef != null) {
            if (typingValueListener != null) typingRef.removeEventListener(typingValueListener);
            if (typingChildListener != null) typingRef.removeEventListener(typingChildListener);
        }

        if (commentRef != null) {
            if (commentChildListener != null) commentRef.removeEventListener(commentChildListener);
        }

        // Stops the countdown ticks, which would otherwise keep posting updates to the views of
        // the closed screen.
        if (headerTimer != null) {
            headerTimer.cancel();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The slide-out mirrors the slide-in set in onCreate.
        overridePendingTransition(0, R.anim.slide_out_bottom);
    }

    /**
     * Removes this user's viewing and typing entries so others stop seeing them while the screen
     * is in the background. The typing key is cleared once its removal completes; the viewing key
     * is cleared at once, so onResume adds a new entry.
     */
    @Override
    protected void onPause() {
        super.onPause();

        if (viewingRef != null && viewingKey != null) {
            viewingRef.child(viewingKey).removeValue();
            viewingKey = null;
        }

        if (typingRef != null && typingKey != null) {
            typingRef.child(typingKey).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public final void onComplete(Task<Void> voidTask) {
                    typingKey = null;
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Adds back the viewing entry that onPause removed. viewingRef is null until watchViewers
        // has run for a signed-in user, and a non-null viewingKey means an entry is already held.
        if (viewingRef != null && viewingKey == null && OnboardingState.currentUser != null) {
            addViewingEntry();
        }
    }

    /** Shows this user among the meetup's viewers, until the screen pauses or the connection drops. */
    private void addViewingEntry() {
        // The key is taken even for a banned user, so the lifecycle code treats an entry as held,
        // but no entry is written. The removal on disconnect is registered before the value is
        // written.
        viewingKey = viewingRef.push().getKey();
        if (!UserPreferences.isBanned()) {
            viewingRef.child(viewingKey).onDisconnect().removeValue();
            viewingRef.child(viewingKey).setValue(OnboardingState.currentUser);
        }
    }

    @Override
    public final void onSwipeBack() {
        // onBackPressed sets the slide-out; this second call replaces it with a fade-out.
        onBackPressed();
        overridePendingTransition(0, android.R.anim.fade_out);
    }

    /**
     * Loads the meetup, binds the header and decides whether chat loads and whether input is
     * enabled, then builds a fresh adapter. firstLoad is true only for the first load, so only that load
     * reads the jump-to-comment extras.
     */
    private void loadMeetup(final boolean firstLoad) {
        ApiClient.getMainService().getMeetup(meetupId, new retrofit.Callback() {
            @Override
            public final void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                // The loading page is dismissed for any answer, including one whose status fails.
                loadingPage.dismiss();
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    JsonArray meetups = apiResponse.getAsJsonObject().getAsJsonArray("meetups");
                    // An empty meetups array leaves the screen without an adapter.
                    if (meetups.size() != 0) {
                        JsonObject meetupObject = (JsonObject) meetups.get(0);
                        bindMeetup(meetupObject);
                        isOnline = meetupObject.get("is_online").getAsBoolean();
                        if (isOnline) {
                            String startTime = meetup.get("start_time").getAsString();
                            String endTime = meetup.get("end_time").getAsString();
                            // Offline meetups leave meetupStatus unchanged, which is null on the
                            // first load.
                            meetupStatus = DateTimeUtils.liveStatus(startTime, endTime);
                        }
                        numComments = meetupObject.get("num_comments").getAsInt();
                        Bundle extras = getIntent().getExtras();
                        int page;
                        String commentId;
                        // The jump needs both extras and applies only to the first load. Example
                        // with 50 comments: index 45 is on page 1 and index 25 is on page 2.
                        if (firstLoad && extras != null && extras.containsKey("commentIndex") && extras.containsKey("commentId")) {
                            page = pageForCommentIndex(extras.getInt("commentIndex"), numComments);
                            commentId = extras.getString("commentId");
                        } else {
                            commentId = null;
                            page = 1;
                        }
                        String requestStatus = meetupObject.get("meetup_request_status").getAsString();
                        // Comments load for an approved offline meetup and for any live meetup
                        // (joining first when not yet approved). An ended meetup loads them only
                        // when approved. Ended, upcoming and unapproved offline meetups get
                        // disabled input.
                        if (!isOnline && JoinRequestStatus.APPROVED.value.equals(requestStatus)) {
                            loadComments(page, commentId, true);
                        } else if (isOnline) {
                            if ("LIVE".equals(meetupStatus)) {
                                loadComments(page, commentId, true);
                                if (!JoinRequestStatus.APPROVED.value.equals(requestStatus)) {
                                    requestToJoin();
                                }
                            } else if ("ENDED".equals(meetupStatus)) {
                                if (JoinRequestStatus.APPROVED.value.equals(requestStatus)) {
                                    loadComments(page, commentId, true);
                                }
                                disableChatInput();
                                commentInput.setLongClickable(false);
                            } else {
                                disableChatInput();
                                commentInput.setLongClickable(false);
                            }
                        } else {
                            disableChatInput();
                            commentInput.setLongClickable(false);
                        }
                        // loadComments above only sends the request; its answer arrives after this
                        // adapter is in place and fills it. Each load builds a new adapter, so
                        // messages shown before are dropped.
                        commentAdapter = new MeetupChatAdapter(MeetupDetailsActivity.this);
                        commentAdapter.addHeaderView(header);
                        commentList.setAdapter(commentAdapter);
                        commentAdapter.loadMessages(new JsonArray());
                        commentAdapter.notifyDataSetChanged();
                        if (meetupObject.get("is_expired").getAsBoolean()) {
                            shareButton.setVisibility(View.GONE);
                        }
                        // Hides the loading page view directly, in addition to the dismiss above.
                        findViewById(R.id.loading_page).setVisibility(View.GONE);
                        if (isOnline) {
                            // Runs after the adapter exists, which onMeetupLive relies on when a
                            // countdown ends.
                            showOnlineMeetupHeader();
                        }
                        // The typing path is set here, so the text watcher skips typing presence
                        // until this point.
                        listenForTyping();
                    }
                }
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                // The error page's dismiss listener set in onCreate reloads the meetup.
                loadingPage.setVisibility(View.VISIBLE);
                loadingPage.showError(MeetupDetailsActivity.this.getClass().getSimpleName(), retrofitError);
            }
        });
    }

    /**
     * Called from onCreate and again from onMeetupLive. The second call puts back the real send
     * listener that disableChatInput replaced.
     */
    private void setUpCommentInput() {
        View view = findViewById(R.id.root_view);
        commentInput = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);
        commentInput.setMentionDetectCallback(new MentionEditText.MentionDetectCallback() {
            @Override
            public final void onMentionStarted() {
                // MentionSearchCallback checks each answer against mentionQuery, so an answer for
                // an older query is dropped.
                mentionsEnabled = true;
                mentionQuery = "";
                if (mentionsEnabled) {
                    ApiClient.getMainService().searchMentionUsers(meetupId, 1, "MEETUP", mentionQuery, new MentionSearchCallback(MeetupDetailsActivity.this));
                }
            }

            @Override
            public final void onMentionQueryChanged(CharSequence query) {
                mentionsEnabled = true;
                // The first character of the query is dropped before searching.
                mentionQuery = query.subSequence(1, query.length());
                if (mentionsEnabled) {
                    ApiClient.getMainService().searchMentionUsers(meetupId, 1, "MEETUP", mentionQuery, new MentionSearchCallback(MeetupDetailsActivity.this));
                }
            }
        });

        paginationHelper = new MoreCommentsFooterView(this, new MoreCommentsFooterView.OnLoadMoreListener() {
            @Override
            public final void onLoadNext() {
                // Load-next asks for minPage - 1, the next newer page. Load-latest resets the
                // range and reloads page 1 with reset true, which clears the adapter first.
                commentAdapter.removePendingMessages();
                ApiClient.getMainService().getMeetupComments(meetupId, minPage - 1, new MeetupCommentsPageCallback(MeetupDetailsActivity.this, false, null));
            }

            @Override
            public final void onLoadLatest() {
                minPage = 0;
                maxPage = 0;
                commentAdapter.removePendingMessages();
                ApiClient.getMainService().getMeetupComments(meetupId, 1, new MeetupCommentsPageCallback(MeetupDetailsActivity.this, true, null));
            }
        });

        commentInput.setOnListScrollListener(new PaginatedScrollListener() {
            @Override
            public final void onLoadNextPage(int page) {
                // Mention results stop paging once MentionSearchCallback has set mentionsEnabled
                // to false after an empty later page.
                if (mentionsEnabled) {
                    ApiClient.getMainService().searchMentionUsers(meetupId, page, "MEETUP", mentionQuery, new MentionSearchCallback(MeetupDetailsActivity.this));
                }
            }

            @Override
            public final void onScrollIdle() {
            }
        });

        EmojiKeyboardHelper emojiKeyboardHelper = new EmojiKeyboardHelper(this, findViewById(R.id.root_view));
        emojiKeyboardHelper.setup();
        emojiKeyboardHelper.attach(commentInput, (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));

        final TextView charLimitInfo = (TextView) findViewById(R.id.char_limit_info);

        final View footerActive = findViewById(R.id.c_footer_active);
        final View footerNormal = findViewById(R.id.c_footer_normal);
        findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
        commentInput.clearFocus();
        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence charSequence, int start, int before, int count) {
                // Whitespace-only text counts as empty, so the active footer stays hidden for it.
                String trim = commentInput.getText().toString().trim();
                footerActive.setVisibility(View.VISIBLE);
                footerNormal.setVisibility(View.VISIBLE);

                if (trim.length() == 0) {
                    footerActive.setVisibility(View.GONE);
                } else {
                    footerActive.setVisibility(View.VISIBLE);
                }

                // typingRef is null until listenForTyping runs after the meetup loads.
                if (typingRef == null) {
                    return;
                }
                // The first non-blank text pushes one entry holding the current user, set to be
                // removed on disconnect, and later keystrokes reuse typingKey. Blank text removes
                // the entry, and typingKey is cleared only once that removal completes.
                if (trim.length() > 0) {
                    if (typingKey == null) {
                        typingKey = typingRef.push().getKey();
                        typingRef.child(typingKey).onDisconnect().removeValue();
                        typingRef.child(typingKey).setValue(OnboardingState.currentUser);
                    }
                } else if (typingKey != null) {
                    typingRef.child(typingKey).removeValue().addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public final void onComplete(Task<Void> voidTask) {
                            typingKey = null;
                        }
                    });
                }
            }

            @Override
            public final void afterTextChanged(Editable editable) {
            }
        });

        observeKeyboardVisibility(view, new KeyboardVisibilityListener() {
            @Override
            public final void onKeyboardVisibilityChanged(boolean visible) {
                // hintVisibility is VISIBLE or GONE, so the
                // character-limit hint shows only while the keyboard is up.
                byte hintVisibility = View.VISIBLE;
                // The active footer hides only when the keyboard is down and the input is empty.
                if (!visible && MeetupDetailsActivity.this.commentInput.getText().length() == 0) {
                    footerActive.setVisibility(View.GONE);
                } else {
                    footerActive.setVisibility(View.VISIBLE);
                }
                footerNormal.setVisibility(visible ? View.GONE : View.VISIBLE);
                if (!visible) {
                    hintVisibility = View.GONE;
                }
                charLimitInfo.setVisibility(hintVisibility);
                if (visible) {
                    // Scrolls to the end when the keyboard opens. Exceptions, such as the null
                    // adapter before the meetup loads, are ignored.
                    try {
                        MeetupDetailsActivity.this.commentList.smoothScrollToPosition(MeetupDetailsActivity.this.commentAdapter.getContentItemCount());
                    } catch (Exception ignored) {
                    }
                }
            }
        });

        sendButton = (ImageView) findViewById(R.id.comment_action_send);
        sendButton.setImageResource(R.drawable.footer_chat_send_normal);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                // Blocks double taps. resetReplyAndScroll clears the flag right after the local
                // message is added, and the post's answer clears it again.
                if (sendInProgress) {
                    return;
                }
                String comment = commentInput.getText().toString();
                // Blank text sends nothing and leaves sendInProgress false.
                if (comment.trim().length() == 0) {
                    return;
                }
                sendInProgress = true;
                // Only the non-reply path posts; it runs when replyCommentId is null or replyIndex
                // is -1.
                if (replyCommentId == null || replyIndex == -1) {
                    final MeetupDetailsActivity activity = MeetupDetailsActivity.this;
                    if (!TextUtils.isEmpty(comment)) {
                        List<Mention> mentions = activity.commentInput.getMentions();
                        // Gson turns the mentions into a JSON string for the request, and that
                        // string is parsed back into a JsonArray for the local copy. getMentions
                        // must therefore return a list: a null would serialise to JSON null and
                        // getAsJsonArray would throw.
                        String json = new GsonBuilder().create().toJson(mentions);

                        JsonElement mentionsJson = new JsonParser().parse(json);

                        // The message appears at once with the current user's name, picture and a
                        // GMT timestamp. The realtime listener skips the user's own comments, so
                        // this copy is not listed twice.
                        if (activity.commentAdapter != null) {
                            MessageStatus pendingMessage = new MessageStatus();
                            pendingMessage.setUserId(UserPreferences.getUserId());
                            pendingMessage.setName(UserPreferences.getFullName());
                            pendingMessage.setUserPic(UserPreferences.getProfilePicture());
                            pendingMessage.setMessage(comment);
                            pendingMessage.setType("");
                            pendingMessage.setTimestampStr(DateTimeUtils.currentGmtTimestamp());
                            pendingMessage.setMentions(mentionsJson.getAsJsonArray());
                            activity.commentAdapter.addMessage(pendingMessage);
                            activity.commentAdapter.notifyDataSetChanged();
                            activity.commentList.smoothScrollToPosition(activity.commentAdapter.getContentItemCount());
                            activity.commentsCount++;
                            activity.commentList.smoothScrollToPosition(activity.commentList.getChildCount());
                            activity.resetReplyAndScroll(activity.commentAdapter.getContentItemCount());
                            activity.header.setCommentsCount(activity.commentAdapter.getContentItemCount());
                        }

                        // Clearing the input fires the text watcher, which removes the typing
                        // entry.
                        activity.commentInput.setText("");
                        ApiClient.getMainService().postMeetupComment(activity.meetupId, json, comment, new Callback() {
                            @Override
                            public final void failure(RetrofitError retrofitError) {
                                // A failed post also unlocks sending, and with an adapter it
                                // clears the reply target and scrolls to the end.
                                if (activity.commentAdapter != null) {
                                    activity.resetReplyAndScroll(activity.commentAdapter.getContentItemCount());
                                } else {
                                    activity.sendInProgress = false;
                                }
                            }

                            @Override
                            public final void success(Object obj, Response response) {
                                activity.sendInProgress = false;
                            }
                        });
                    }
                }
            }
        });

        int padding = ViewUtils.dpToPx(getResources(), 12);
        // The popup spans the screen width minus 2.7 times 12dp. On a 1080 px screen where 12dp is
        // 36 px, (int) (1080 - 97.2) = 982 px wide, offset 36 px from the left.
        int width = (int) (ViewUtils.getScreenWidth() - padding * 2.7);
        ListPopupWindow popupWindow = commentInput.getPopupWindow();
        // Up to 4 mention rows show at once.
        commentInput.setMaxMentionsDisplayInList(4);
        popupWindow.setWidth(width);
        popupWindow.setHorizontalOffset(padding);
        popupWindow.setAnchorView(findViewById(R.id.popup_anchor));
    }

    /**
     * Clears the reply target, shows the send button, unlocks sending and scrolls the list to
     * position.
     */
    private void resetReplyAndScroll(int position) {
        replyIndex = -1;
        replyCommentId = null;
        findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
        sendInProgress = false;
        commentList.smoothScrollToPosition(position);
    }

    private void watchViewers() {
        // Needs a signed-in user because the viewing entry stores OnboardingState.currentUser. The
        // null checks below make the setup run once per screen.
        if (OnboardingState.currentUser == null) {
            return;
        }

        if (viewingRef == null && viewingKey == null) {
            viewingRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/meetup/" + meetupId + "/viewing");
            addViewingEntry();
            viewingValueListener = new ValueEventListener() {
                @Override
                public final void onDataChange(DataSnapshot dataSnapshot) {
                    if (dataSnapshot == null) {
                        return;
                    }
                    // Entries are keyed by user id, so a user with several entries counts once.
                    HashMap usersById = new HashMap();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        User user = new User();
                        user.bindHashMap((HashMap) child.getValue());
                        usersById.put(user.id, user);
                    }
                    onlineUsersBar.setOnlineUserCount(usersById.size());
                    header.setOnlineUserCount(usersById.size());
                }

                @Override
                public final void onCancelled(DatabaseError databaseError) {
                }
            };

            // addListenerForSingleValueEvent fires once, so this listener sets the counts once and
            // does not refresh them.
            viewingRef.addListenerForSingleValueEvent(viewingValueListener);
            viewingChildListener = new ChildEventListener() {
                @Override
                public final void onChildAdded(DataSnapshot dataSnapshot, String previousChildName) {
                    if (dataSnapshot == null) {
                        return;
                    }
                    User user = new User();
                    user.bindHashMap((HashMap) dataSnapshot.getValue());
                    MeetupHeaderView headerView = header;
                    // Offline meetups add each user once to the header's list, newest in front;
                    // online meetups only update the top bar.
                    if (!headerView.isOnline && !headerView.onlineUsers.containsKey(user.id)) {
                        headerView.onlineUsers.put(user.id, user);
                        headerView.onlineUsersContainer.setVisibility(View.VISIBLE);
                        headerView.onlineUsersList.addView(headerView.userViewFactory.createUserView(headerView.getContext(), user), 0);
                    }
                    onlineUsersBar.addOrUpdateUser(user);
                }

                @Override
                public final void onChildRemoved(DataSnapshot dataSnapshot) {
                }

                @Override public final void onChildChanged(DataSnapshot dataSnapshot, String previousChildName) {}
                @Override public final void onChildMoved(DataSnapshot dataSnapshot, String previousChildName) {}
                @Override public final void onCancelled(DatabaseError databaseError) {}
            };

            // Only the first 30 viewing entries are followed, and removals are not handled.
            viewingRef.limitToFirst(30).addChildEventListener(viewingChildListener);
        }
    }

    /**
     * Slides the online-users bar in (show true) or out over 500ms. It never runs for online meetups,
     * and only one animation runs at a time.
     */
    private void animateOnlineBar(final boolean show) {
        if (isOnline) {
            return;
        }

        // Skips while an animation runs; showing a visible bar or hiding a non-visible one does
        // nothing. Example: show with the bar invisible animates translationY from -height to 0.
        if (!animatingTopBar && (!show || onlineUsersBar.getVisibility() != View.VISIBLE)) {
            if (show || onlineUsersBar.getVisibility() == View.VISIBLE) {
                float height = (float) onlineUsersBar.getHeight();
                float[] values = new float[2];
                values[0] = show ? -height : 0.0f;
                values[1] = !show ? -height : 0.0f;
                // translationY moves the bar by its own height, so when hidden it sits just above
                // its place.
                ObjectAnimator animator = android.animation.ObjectAnimator.ofFloat((Object) onlineUsersBar, "translationY", values).setDuration(500);

                animator.addListener(new Animator.AnimatorListener() {
                    @Override
                    public final void onAnimationEnd(Animator animator) {
                        animatingTopBar = false;
                        if (!show) {
                            // INVISIBLE keeps the bar's layout space, so it can slide back in.
                            onlineUsersBar.setVisibility(View.INVISIBLE);
                        }
                    }

                    @Override
                    public final void onAnimationCancel(Animator animator) {
                        animatingTopBar = false;
                    }

                    @Override
                    public final void onAnimationRepeat(Animator animator) {
                    }

                    @Override
                    public final void onAnimationStart(Animator animator) {
                        animatingTopBar = true;
                        if (show) {
                            onlineUsersBar.setVisibility(View.VISIBLE);
                        }
                    }
                });
                animator.start();
            }
        }
    }

    /**
     * Sets up the online-meetup header from the current clock: the LIVE style with a pulsing dot
     * and a time-left timer, the ENDED style, or a starts-in display. When a countdown reaches
     * zero it calls itself again, so the status is recomputed and the next state is drawn.
     */
    final void showOnlineMeetupHeader() {
        String startTime = meetup.get("start_time").getAsString();
        meetupStatus = DateTimeUtils.liveStatus(startTime, meetup.get("end_time").getAsString());

        headerLayout = (LinearLayout) findViewById(R.id.meetup_details_header);

        startsInLayout = findViewById(R.id.ll_starts_in);
        startsInLayout.setVisibility(View.GONE);

        ongoingLayout = findViewById(R.id.ll_ongoing);
        ongoingLayout.setVisibility(View.GONE);

        liveIcon = findViewById(R.id.imageview_live_meetup);
        liveIcon.setVisibility(View.VISIBLE);

        liveStatusText = (TextView) findViewById(R.id.textview_meetup_live_status);
        startsInText = (TextView) findViewById(R.id.timestamp_text1);
        timeText = (TextView) findViewById(R.id.timestamp_text2);
        timeText.setTypeface(timeText.getTypeface(), Typeface.BOLD);

        liveTitleText = (TextView) findViewById(R.id.textview_live_meetup_title);
        liveTitleText.setVisibility(View.GONE);

        liveStatusText.setTextColor(Color.parseColor("#ffffff"));
        liveTitleText.setTextColor(Color.parseColor("#ffffff"));
        headerMsgText.setTextColor(Color.parseColor("#ffffff"));

        if ("LIVE".equals(meetupStatus)) {

            headerLayout.setBackgroundResource(R.drawable.rounded_corner_4dp_green);
            liveIcon.setVisibility(View.VISIBLE);
            ongoingLayout.setVisibility(View.VISIBLE);
            liveStatusText.setText("LIVE");

            // Pulse: the value runs from 0 to 1 every 2 s and maps to scale 1.5 - v below 0.5 and
            // v + 0.5 from 0.5 up. The dot shrinks from 1.5 to 1.0 and grows back; v = 0.2 and v =
            // 0.8 both give 1.3.
            final View dot = findViewById(R.id.imageview_live_meetup);
            Float midpoint = 0.5f;
            ValueAnimator mValueAnimator = android.animation.ValueAnimator.ofFloat(0f, 1f).setDuration(2000L);
            mValueAnimator.setInterpolator(new LinearInterpolator());
            mValueAnimator.setRepeatMode(android.animation.ValueAnimator.RESTART);
            mValueAnimator.setRepeatCount(android.animation.ValueAnimator.INFINITE);
            final float finalMidpoint = midpoint;
            mValueAnimator.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public final void onAnimationUpdate(ValueAnimator valueAnimator) {
                    Float val = (Float) valueAnimator.getAnimatedValue();
                    if (val >= finalMidpoint) {
                        val += 0.5f;
                        dot.setScaleX(val);
                        dot.setScaleY(val);
                    } else {
                        val = 1.5f - val;
                        dot.setScaleX(val);
                        dot.setScaleY(val);
                    }
                }
            });
            mValueAnimator.start();

            String startAt = meetup.get("start_time").getAsString();
            String endAt = meetup.get("end_time").getAsString();
            meetupStatus = DateTimeUtils.liveStatus(startAt, endAt);
            liveSecondsLeft = DateTimeUtils.secondsUntil(endAt);
            final Timer timer = new Timer();
            headerTimer = timer;
            // Timer ticks run on a background thread, so each tick posts its work to the UI
            // thread. The first tick comes at once, then one every second. At zero the timer
            // stops, the header shows its ended state and this method redraws.
            timer.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    startsInText.post(new Runnable() {
                        @Override
                        public void run() {
                            // The <= 0 test also covers an end time already passed, which ends on
                            // the first tick.
                            if (liveSecondsLeft <= 0) {
                                timer.cancel();
                                timer.purge();
                                header.showEndedState();
                                showOnlineMeetupHeader();
                            } else {
                                liveSecondsLeft--;
                                header.setEndTimeText(liveSecondsLeft);
                            }
                        }
                    });
                }
            }, 0L, 1000L);
        } else if ("ENDED".equals(meetupStatus)) {
            // The ended style uses dark text and a red status, shows the header's ended state and
            // starts no timer.
            ongoingLayout.setVisibility(View.VISIBLE);
            liveIcon.setVisibility(View.GONE);

            headerLayout.setBackgroundResource(R.drawable.bg_semi_rounded_4dp_f7);
            liveStatusText.setText("ENDED");
            liveStatusText.setTextColor(Color.parseColor("#ff2d55"));

            liveTitleText.setTextColor(Color.parseColor("#888888"));
            headerMsgText.setTextColor(Color.parseColor("#4a434e"));

            header.showEndedState();
        } else {
            headerLayout.setBackgroundResource(R.drawable.rounded_corner_4dp_blue);
            startsInLayout.setVisibility(View.VISIBLE);
            secondsUntilStart = DateTimeUtils.secondsUntil(startTime);

            // A start time already reached is treated as live at once.
            if (secondsUntilStart <= 0) {
                showOnlineMeetupHeader();
                header.showLiveState();
                onMeetupLive();
            } else {
                int HOURS_IN_SECS = 3600;
                // Under an hour the countdown ticks every second (3599 shows 59:59). From an hour
                // up, a fixed label and the time of day are shown and nothing updates them.
                if (secondsUntilStart < HOURS_IN_SECS) {
                    startsInText.setText("Starts in");
                    updateCountdownText();
                    final Timer timer = new Timer();
                    headerTimer = timer;
                    timer.scheduleAtFixedRate(new TimerTask() {
                        @Override
                        public void run() {
                            timeText.post(new Runnable() {
                                @Override
                                public void run() {
                                    // Each tick decrements and redraws. From 5 seconds, five ticks
                                    // reach 0 and the sixth switches to live.
                                    if (secondsUntilStart == 0) {
                                        timer.cancel();
                                        timer.purge();
                                        showOnlineMeetupHeader();
                                        header.showLiveState();
                                        onMeetupLive();
                                    } else {
                                        secondsUntilStart--;
                                        updateCountdownText();
                                    }
                                }
                            });
                        }
                    }, 0L, 1000L);
                } else {
                    String meetupTimeText = DateTimeUtils.eventStatusLabel(startTime, meetup.get("end_time").getAsString());
                    startsInText.setText(meetupTimeText);
                    String timeOfDay = DateTimeUtils.formatTimeOfDay(startTime);
                    timeText.setText(timeOfDay);
                }
            }
        }
    }

    /**
     * Cancels any pending auto-hide, then shrinks each fully opaque view over 200 ms. Alpha
     * becomes 1 - v and scale 1 - v floored at 0.4: v = 0.3 gives 0.7 for both, and v = 0.8 gives
     * alpha 0.2 and scale 0.4. Visibility is left as is; alpha 0 is the hidden state that
     * updateTypingIndicator checks for.
     */
    final void fadeOutNewCommentButtons() {
        if (hideRunnable != null) {
            newCommentsView.removeCallbacks(hideRunnable);
            someoneTypingView.removeCallbacks(hideRunnable);
        }
        if (1.0f == newCommentsView.getAlpha()) {
            ValueAnimator duration = android.animation.ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(200);
            duration.setInterpolator(new LinearInterpolator());
            duration.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (Float) animation.getAnimatedValue();
                    newCommentsView.setScaleX(Math.max(0.4f, 1.0f - val));
                    newCommentsView.setScaleY(Math.max(0.4f, 1.0f - val));
                    newCommentsView.setAlpha(1.0f - val);
                }
            });
            duration.start();
        }
        if (1.0f == someoneTypingView.getAlpha()) {
            ValueAnimator duration = android.animation.ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(200);
            duration.setInterpolator(new LinearInterpolator());
            duration.addUpdateListener(new AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float val = (Float) animation.getAnimatedValue();
                    someoneTypingView.setScaleX(Math.max(0.4f, 1.0f - val));
                    someoneTypingView.setScaleY(Math.max(0.4f, 1.0f - val));
                    someoneTypingView.setAlpha(1.0f - val);
                }
            });
            duration.start();
        }
    }

    final void updateCountdownText() {
        // Gives mm:ss, with hh: in front only from 3600 seconds up, each part zero-padded: 125
        // gives 02:05 and 3725 gives 01:02:05.
        int secs = secondsUntilStart % 60;
        int mins = (secondsUntilStart / 60) % 60;
        int hours = secondsUntilStart / 3600;

        String countdown = "";
        if (hours != 0) {
            countdown = "" + (hours < 10 ? "0" + hours : hours) + ":";
        }
        countdown += (mins < 10 ? "0" + mins : mins) + ":";
        countdown += (secs < 10 ? "0" + secs : secs);

        timeText.setText(countdown);
    }

    /**
     * Undoes disableChatInput. It joins if not yet approved, re-runs setUpCommentInput to restore
     * the send listener, and makes the input focusable and opaque again. commentAdapter is already
     * built, because showOnlineMeetupHeader is reached only after loadMeetup creates it.
     */
    final void onMeetupLive() {
        String requestStatus = meetup.get("meetup_request_status").getAsString();
        if (!JoinRequestStatus.APPROVED.value.equals(requestStatus)) {
            requestToJoin();
        }
        setUpCommentInput();
        findViewById(R.id.relativelayout_meetup_detail_footer).setClickable(false);
        findViewById(R.id.keyboard_switch_action).setAlpha(1.0f);
        findViewById(R.id.keyboard_switch_action).setOnClickListener((KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));
        commentInput.setFocusableInTouchMode(true);
        commentInput.setOnClickListener(null);
        commentInput.setAlpha(1.0f);

        header.setCommentsCount(commentAdapter.getContentItemCount());

        TextView onlineText = (TextView) header.findViewById(R.id.textview_meetup_chat_disabled_message);
        onlineText.setText("Meetup is now LIVE!");
        FenrozaApp.showToast(this, "Meetup is now LIVE!");
    }

    private void requestToJoin() {
        // The local status becomes approved before the request is sent, and a refused or failed
        // request restores the previous status.
        final String previousStatus = meetup.get("meetup_request_status").getAsString();
        meetup.addProperty("meetup_request_status", JoinRequestStatus.APPROVED.value);
        ApiClient.getMainService().joinLiveMeetup(meetupId, new retrofit.Callback() {
            @Override
            public final void success(Object obj, Response response) {
                // A failing status goes through failure, so the old status is restored and the
                // toast shows; failure does not use its argument.
                if (!ApiClient.checkStatusPass((JsonElement) obj, response)) {
                    failure(null);
                }
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
                meetup.addProperty("meetup_request_status", previousStatus);
                FenrozaApp.showToast(MeetupDetailsActivity.this, "Could not join this meetup.");
            }
        });
    }

    @Subscribe
    public void authPassEvent(AuthPassEvent authPassEvent) {
        // watchViewers sets up only once, so repeated events add no listeners.
        watchViewers();
    }

    final void loadComments(int page, String commentId, boolean reset) {
        ApiClient.getMainService().getMeetupComments(meetupId, page, new MeetupCommentsPageCallback(this, reset, commentId));
    }

    private void bindMeetup(JsonObject meetupObject) {
        // Every key read here must be present with a non-null value, or the getAs call throws.
        meetup = meetupObject;
        MeetupHeaderView headerView = header;
        headerView.meetup = meetupObject;
        headerView.isOnline = meetupObject.get("is_online").getAsBoolean();
        if (headerView.isOnline) {
            headerView.liveStatus = DateTimeUtils.liveStatus(meetupObject.get("start_time").getAsString(), meetupObject.get("end_time").getAsString());
        }
        String title = headerView.meetup.get("title").getAsString();
        headerView.titleText.setText(title);
        String urlizedText = headerView.meetup.get("urlized_text").getAsString();
        TextView postText = (TextView) headerView.findViewById(R.id.post_text);
        if (!TextUtils.isEmpty(urlizedText)) {
            SpannableString spannable = new SpannableString(TextFormatter.formatText(urlizedText));
            ViewUtils.setSpannedText(headerView.getContext(), postText, spannable);
            postText.setVisibility(View.VISIBLE);
        } else {
            postText.setVisibility(View.GONE);
        }
        JsonObject createdBy = headerView.meetup.getAsJsonObject("created_by");
        headerView.creatorId = createdBy.get("id").getAsString();
        boolean expired = headerView.meetup.get("is_expired").getAsBoolean();
        // The creator sees the manage action with the pending request count, or EXPIRED. Other
        // users see the join action with their request status, or EXPIRED.
        if (UserPreferences.isCurrentUserId(headerView.creatorId)) {
            headerView.joinAction.setVisibility(View.GONE);
            headerView.manageAction.setVisibility(View.VISIBLE);
            if (expired) {
                headerView.findViewById(R.id.pending_requst_container).setVisibility(View.GONE);
                TextView manageText = (TextView) headerView.findViewById(R.id.textview_feed_meetup_manage_action);
                manageText.setText("EXPIRED");
                manageText.setTextColor(Color.parseColor("#ff0741"));
            } else {
                int pendingCount = headerView.meetup.get("pending_requests_count").getAsInt();
                if (pendingCount == 0) {
                    headerView.findViewById(R.id.pending_requst_container).setVisibility(View.GONE);
                } else {
                    headerView.findViewById(R.id.pending_requst_container).setVisibility(View.VISIBLE);
                    ((TextView) headerView.findViewById(R.id.num_pending_request)).setText(String.valueOf(pendingCount));
                }
            }
        } else {
            headerView.joinAction.setVisibility(View.VISIBLE);
            headerView.manageAction.setVisibility(View.GONE);
            if (expired) {
                headerView.joinActionText.setText("EXPIRED");
                headerView.joinActionText.setTextColor(Color.parseColor("#ff0741"));
                headerView.joinActionIcon.setVisibility(View.GONE);
                headerView.joinAction.setBackgroundResource(R.drawable.oval_bg_white_1dp_eo);
            } else {
                headerView.setJoinStatus(headerView.meetup.get("meetup_request_status").getAsString());
            }
        }
        String firstName = createdBy.get("first_name").getAsString();
        String lastName = createdBy.get("last_name").getAsString();
        headerView.creatorNameText.setText(firstName + " " + lastName);
        String profilePicture = createdBy.get("profile_picture").getAsString();
        ImageLoader.loadImage(headerView.getContext(), profilePicture, headerView.creatorPic);
        String image = headerView.meetup.get("image").getAsString();
        String previewImage = headerView.meetup.get("preview_image").getAsString();
        headerView.meetupImage.setImageResource(android.R.color.transparent);
        headerView.meetupImage.setVisibility(View.GONE);
        headerView.titleText.setTextColor(Color.parseColor("#f7f7f7"));
        View imageGradient = headerView.findViewById(R.id.linearlayout_feed_meetup_image_gradient);
        imageGradient.setVisibility(View.GONE);
        // image is preferred, then preview_image. With neither, the gradient stays hidden and the
        // title is drawn grey.
        if (image.length() > 0) {
            ImageLoader.loadImage(headerView.getContext(), image, headerView.meetupImage, new MeetupHeaderView.MeetupImageLoadCallback(headerView));
            imageGradient.setVisibility(View.VISIBLE);
        } else if (previewImage.length() > 0) {
            ImageLoader.loadImage(headerView.getContext(), previewImage, headerView.meetupImage, new MeetupHeaderView.PreviewImageLoadCallback(headerView));
            imageGradient.setVisibility(View.VISIBLE);
        } else {
            headerView.titleText.setTextColor(Color.parseColor("#888888"));
        }
        headerView.bindInfo();
        headerView.getMatchDetails();
        headerView.bindActions();
        if (UserPreferences.isShowOnlineStatus()) {
            // Any earlier host-status listener is removed before a new one is added, so reloading
            // does not stack listeners.
            if (headerView.statusRef != null) {
                headerView.statusRef.removeEventListener(headerView.statusListener);
            }
            headerView.statusRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/users/" + headerView.creatorId + "/status");
            headerView.statusListener = new MeetupHeaderView.HostStatusListener(headerView);
            headerView.statusRef.addValueEventListener(headerView.statusListener);
        } else {
            headerView.onlineStatusView.setVisibility(View.GONE);
        }
        // Online meetups hide the host details, location and management. The chat message depends
        // on status: none is set for LIVE, ended text unless approved, and the wait-for-live text
        // before the start.
        if (headerView.isOnline) {
            headerView.findViewById(R.id.user_profile_pic).setVisibility(View.GONE);
            headerView.findViewById(R.id.empty_ll1).setVisibility(View.GONE);
            headerView.findViewById(R.id.user_details_ll).setVisibility(View.GONE);
            headerView.findViewById(R.id.location_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.online_user_layout).setVisibility(View.GONE);
            headerView.findViewById(R.id.meetup_manage).setVisibility(View.GONE);
            TextView disabledMessage = (TextView) headerView.findViewById(R.id.textview_meetup_chat_disabled_message);
            String headerRequestStatus = headerView.meetup.get("meetup_request_status").getAsString();
            if ("LIVE".equals(headerView.liveStatus)) {
                headerView.showLiveState();
            } else if ("ENDED".equals(headerView.liveStatus)) {
                if (!JoinRequestStatus.APPROVED.value.equals(headerRequestStatus)) {
                    disabledMessage.setText("This meetup has ended.");
                } else {
                    disabledMessage.setVisibility(View.GONE);
                }
            } else {
                disabledMessage.setText("You will be able to join the group chat once it is LIVE!");
            }
        }

        commentsCount = meetupObject.get("num_comments").getAsInt();
        meetupObject.get("timestamp").getAsString();
        meetupObject.get("title").getAsString();
        Activity postActivity = new Activity(meetupObject.getAsJsonObject("post_activity"));
        meetupObject.get("image").getAsString();
        creator = new User(meetupObject.getAsJsonObject("created_by"));
        Topic topic = new Topic(meetupObject.getAsJsonObject("topic"));
        creatorId = creator.id;
        ImageView activityIcon = (ImageView) findViewById(R.id.imageview_feed_meetup_activity_icon);
        ImageLoader.loadImage(MeetupDetailsActivity.this, postActivity.iconColored, activityIcon);
        int numGoing = meetupObject.get("num_going").getAsInt();
        JsonArray usersGoing = meetupObject.getAsJsonArray("users_going");
        String message = meetupObject.get("user_messaging_header").getAsString();
        headerMsgText.setText(TextFormatter.formatText(message));
        View menuView = findViewById(R.id.header_menu);
        final ImageView menuImageView = (ImageView) findViewById(R.id.header_menu_icon);
        final MeetupDetailsActivity activity = MeetupDetailsActivity.this;

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(activity, R.style.MenuStyle);
        // A new themed popup menu is built on each bind and shown from the header menu view.
        final PopupMenu menu = new PopupMenu(contextThemeWrapper, menuView);
        menu.inflate(R.menu.menu_meetup_detail);
        Menu items = menu.getMenu();

        final MenuItem editItem = items.findItem(R.id.edit_meetup);
        final MenuItem deleteItem = items.findItem(R.id.delete_meetup);
        final MenuItem reportItem = items.findItem(R.id.report_meetup);
        final MenuItem leaveItem = items.findItem(R.id.leave_meetup);

        String joinRequestStatus = activity.meetup.get("meetup_request_status").getAsString();
        leaveItem.setVisible(false);
        // The creator gets edit and delete. Other users get report, plus leave when their request
        // is REQUESTED or APPROVED.
        if (UserPreferences.isCurrentUserId(activity.creatorId)) {
            reportItem.setVisible(false);
            editItem.setVisible(true);
            deleteItem.setVisible(true);
        } else {
            editItem.setVisible(false);
            deleteItem.setVisible(false);
            reportItem.setVisible(true);
            if (JoinRequestStatus.REQUESTED.value.equals(joinRequestStatus) || JoinRequestStatus.APPROVED.value.equals(joinRequestStatus)) {
                leaveItem.setVisible(true);
            }
        }

        menu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
            @Override
            public final boolean onMenuItemClick(MenuItem menuItem) {
                int itemId = menuItem.getItemId();
                if (itemId == R.id.delete_meetup) {
                    final Dialog dialog = new Dialog(MeetupDetailsActivity.this);
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    dialog.setContentView(R.layout.popup_delete_post);
                    ((TextView) dialog.findViewById(R.id.tv_title)).setText("Delete Meetup");
                    Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ApiClient.getMainService().deleteMeetup(activity.meetupId, new Callback() {
                                @Override
                                public final void success(Object o, Response response) {
                                    JsonElement result = (JsonElement) o;
                                    // Only a passing status closes the screen; a failed call
                                    // leaves it open.
                                    if (ApiClient.checkStatusPass(result, response)) {
                                        Intent intent = new Intent();
                                        intent.setAction("user_post_deleted");
                                        // The caller receives the
                                        // "user_post_deleted" action and can drop the meetup.
                                        activity.setResult(RESULT_OK, intent);
                                        activity.finish();
                                        Toast.makeText(activity, "Post deleted", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public final void failure(RetrofitError retrofitError) {
                                }
                            });
                            dialog.dismiss();
                        }
                    });
                    ((Button) dialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
                    dialog.show();
                } else if (itemId == R.id.edit_meetup) {
                    Intent intent = new Intent(activity, CreateMeetupActivity.class);
                    intent.putExtra("argPostId", activity.meetupId);
                    // The edit screen opens with request code 21, and this screen closes right
                    // away.
                    activity.startActivityForResult(intent, 21);
                    activity.finish();
                } else if (itemId == R.id.leave_meetup) {
                    YesNoDialog dialog = new YesNoDialog(activity) {
                        @Override
                        public final void onYesClicked() {
                            ApiClient.getMainService().leaveMeetup(activity.meetupId, new Callback() {
                                @Override
                                public final void success(Object o, Response response) {
                                    ApiClient.checkStatusPass((JsonElement) o, response);
                                }

                                @Override
                                public final void failure(RetrofitError retrofitError) {
                                }
                            });
                            // The screen closes as soon as the leave request is sent, without
                            // waiting for its answer.
                            activity.finish();
                        }

                        @Override
                        public final void onNoClicked() {
                            dismiss();
                        }
                    };
                    dialog.hideIcon();
                    dialog.setTitle("Leave Meetup");
                    dialog.setMessage("Are you sure want to leave this meetup? ");
                    dialog.show();
                } else if (itemId == R.id.report_meetup) {
                    final Dialog reportDialog = new Dialog(activity);
                    reportDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                    reportDialog.setContentView(R.layout.popup_report_post);
                    ((TextView) reportDialog.findViewById(R.id.tv_title)).setText("Report Meetup");
                    ((TextView) reportDialog.findViewById(R.id.tv_desc)).setText("Are you sure you want to report this meetup?");
                    Button btnYes = (Button) reportDialog.findViewById(R.id.btnYes);
                    btnYes.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            ApiClient.getMainService().reportMeetup(activity.meetupId, new Callback() {
                                @Override
                                public final void success(Object o, Response response) {
                                    JsonElement result = (JsonElement) o;
                                    if (ApiClient.checkStatusPass(result, response)) {
                                        Toast.makeText(activity, "Post reported for moderation", Toast.LENGTH_LONG).show();
                                    }
                                }

                                @Override
                                public final void failure(RetrofitError retrofitError) {
                                }
                            });
                            reportDialog.dismiss();
                        }
                    });
                    ((Button) reportDialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            reportDialog.dismiss();
                        }
                    });
                    reportDialog.show();
                }
                return false;
            }
        });
        menu.setOnDismissListener(new PopupMenu.OnDismissListener() {
            @Override
            public final void onDismiss(PopupMenu popupMenu) {
                // The menu icon shows as selected while the menu is open and turns grey again
                // after it closes.
                menuImageView.setImageResource(R.drawable.header_menu_grey);
            }
        });
        menuView.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                menuImageView.setImageResource(R.drawable.header_menu_selected);
                menu.show();
            }
        });
    }

    final void disableChatInput() {
        // Every tap target of the chat footer goes to ChatDisabledClickListener, which toasts the
        // reason. The controls are dimmed to half alpha and the input cannot take focus.
        ChatDisabledClickListener disabledListener = new ChatDisabledClickListener(this);
        View footer = findViewById(R.id.relativelayout_meetup_detail_footer);
        footer.setClickable(true);
        footer.setOnClickListener(disabledListener);
        findViewById(R.id.keyboard_switch_action).setOnClickListener(disabledListener);
        findViewById(R.id.keyboard_switch_action).setAlpha(0.5f);
        commentInput.setOnClickListener(disabledListener);
        commentInput.setFocusableInTouchMode(false);
        commentInput.setAlpha(0.5f);
        sendButton.setOnClickListener(disabledListener);
        header.setCommentsCount(1);
    }

    final void listenForTyping() {
        // A reload detaches the old listeners and starts again with an empty map.
        if (typingRef != null) {
            typingRef.removeEventListener(typingValueListener);
            if (typingChildListener != null) typingRef.removeEventListener(typingChildListener);
        }
        typingUsers = new HashMap<>();
        typingRef = FirebaseDatabase.getInstance().getReferenceFromUrl("https://chat.example/meetup/" + meetupId + "/typing");
        typingValueListener = new ValueEventListener() {
            @Override
            public final void onDataChange(DataSnapshot dataSnapshot) {
                // A one-time snapshot fills the map, keyed by user id and leaving out the current
                // user, and only then is the child listener attached. The child listener also
                // reports each existing entry as added; the map keeps one per id, so nothing
                // doubles.
                if (dataSnapshot != null) {
                    typingUsers.clear();
                    for (DataSnapshot child : dataSnapshot.getChildren()) {
                        User user = new User();
                        user.bindHashMap((HashMap) child.getValue());
                        if (!UserPreferences.isCurrentUserId(user.id)) {
                            typingUsers.put(user.id, user);
                        }
                    }
                    updateTypingIndicator();
                    typingChildListener = new ChildEventListener() {
                        @Override
                        public final void onChildAdded(DataSnapshot snapshot, String previousChildName) {
                            if (snapshot != null) {
                                User user = new User();
                                user.bindHashMap((HashMap) snapshot.getValue());
                                if (!UserPreferences.isCurrentUserId(user.id)) {
                                    typingUsers.put(user.id, user);
                                    updateTypingIndicator();
                                }
                            }
                        }

                        @Override
                        public final void onChildRemoved(DataSnapshot snapshot) {
                            if (snapshot != null) {
                                User user = new User();
                                user.bindHashMap((HashMap) snapshot.getValue());
                                // Removal is by user id, so one removed entry drops that user even
                                // if another entry of theirs remains.
                                typingUsers.remove(user.id);
                                updateTypingIndicator();
                            }
                        }

                        @Override public final void onChildChanged(DataSnapshot snapshot, String previousChildName) {}
                        @Override public final void onChildMoved(DataSnapshot snapshot, String previousChildName) {}
                        @Override public final void onCancelled(DatabaseError databaseError) {}
                    };
                    typingRef.addChildEventListener(typingChildListener);
                }
            }

            @Override
            public final void onCancelled(DatabaseError databaseError) {
            }
        };
        typingRef.addListenerForSingleValueEvent(typingValueListener);
    }

    final void updateTypingIndicator() {
        ImageView typingFrame = (ImageView) findViewById(R.id.imageview_typing_frame);
        // While anyone else is typing, the animated frame and the typing view show in place of the
        // new-comments view. If the typing view was faded out (alpha 0), it pops in over 600 ms
        // and hides itself after 10 s. With nobody typing, a visible typing view fades out.
        if (typingUsers.size() > 0) {
            typingFrame.setBackgroundResource(R.drawable.typing_frame_purple_animation);
            ((AnimationDrawable) typingFrame.getBackground()).start();
            newCommentsView.setVisibility(View.GONE);
            someoneTypingView.setVisibility(View.VISIBLE);
            if (0.0f == someoneTypingView.getAlpha()) {
                newCommentsView.removeCallbacks(hideRunnable);
                someoneTypingView.removeCallbacks(hideRunnable);
                someoneTypingView.postDelayed(hideRunnable, 10000L);
                ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f).setDuration(600L);
                animator.setInterpolator(new OvershootInterpolator());
                animator.addUpdateListener(new TypingIndicatorScaleListener(this));
                animator.start();
            }
            return;
        }
        if (someoneTypingView.getVisibility() == View.VISIBLE) {
            fadeOutNewCommentButtons();
        }
    }

    // Comments are paged 20 at a time, newest first; finds the page holding the given index
    static int pageForCommentIndex(int index, int total) {
        int page = 1;
        // Page 1 holds indexes in (total - 20, total], and each step moves that window down by 20.
        // With 50 comments, index 45 lies in (30, 50], page 1; index 30 falls outside it and lies
        // in (10, 30], page 2. An index above the total gives page 1.
        if (index > total) {
            return 1;
        }
        while (true) {
            int lower = total - 20;
            if (index > lower && index <= total) {
                return page;
            }
            page++;
            total = lower;
        }
    }
}
