/*
 * Plays a YouTube video whose ID comes from the last characters of the "youTubeLink" extra. Given
 * a post ID, the activity also fetches that post and shows its title, like count and comment
 * count, and it lets the user like or unlike, share, and comment. The post field starts null and
 * is filled asynchronously by the fetch callback. The like, share and view-update code checks post
 * for null, and comments are sent with postId, so they can go out before the fetch finishes.
 * Player setup reports back through onInitializationSuccess or onInitializationFailure. For
 * recoverable service errors, a dialog's result returns through onActivityResult, which
 * initializes the player again.
 */
package com.fenroza.app.common.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.fenroza.app.EmojiKeyboardHelper;
import com.fenroza.app.NewSharePopup;
import com.fenroza.app.PostType;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.datamodel.PostData;
import com.google.android.youtube.player.YouTubeBaseActivity;
import com.google.android.youtube.player.YouTubeInitializationResult;
import com.google.android.youtube.player.YouTubePlayer;
import com.google.android.youtube.player.YouTubePlayerView;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * YouTubePlayerView needs to be hosted in a YouTubeBaseActivity, which is why this class extends
 * it instead of the app's header activity.
 */
public class YouTubePlayerActivity extends YouTubeBaseActivity implements YouTubePlayer.OnFullscreenListener, YouTubePlayer.OnInitializedListener{

    private YouTubePlayerView playerView;
    private String videoId;
    boolean fullscreenMode;
    /**
     * -1 means no saved position. Only values above zero are used as a start offset when the video
     * is cued or loaded.
     */
    long resumePosition = -1;

    String postId;
    PostData post;
    TextView titleView, likesCountView, commentsCountView;
    ImageView likeIcon;
    View likeAction, shareAction;

    EmojiconEditText commentEditText;
    ImageView commentSendButton;
    boolean keyboardVisible;
    boolean commentPosting;
    /**
     * Request code for the player library's error dialog. onActivityResult checks it before
     * initializing again.
     */
    final int REQUEST_RECOVER = 141;
    /**
     * Read once when the activity is built, defaulting to 300. It is the maximum trimmed comment
     * length that can be sent, and it is also the base for the remaining-characters counter.
     */
    int characterLimit = UserPreferences.getSharedPreferences().getInt("character_limit_post_comment",300);

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().setBackgroundDrawable(null);
        setContentView(R.layout.activity_you_tube_player);

        String youTubeLink = getIntent().getStringExtra("youTubeLink");
        if(youTubeLink == null){
            finish();
        }

        Bundle bundle = getIntent().getExtras();
        if(bundle != null) {
            if (bundle.containsKey("KEY_ARG_POST_ID")) {
                postId = bundle.getString("KEY_ARG_POST_ID");
            }


            if (bundle.containsKey("KEY_ARG_FULLSCREEN_MODE")) {
                fullscreenMode = bundle.getBoolean("KEY_ARG_FULLSCREEN_MODE");
            }

            if (bundle.containsKey("KEY_ARG_RESUME_POSITION")) {
                resumePosition = bundle.getLong("KEY_ARG_RESUME_POSITION");
            }
        }

        // Without a post ID, the screen is a bare player: only the close button is shown, and no
        // post is fetched, so post stays null and the like and share handlers do nothing beyond
        // tracking.
        if(postId == null || postId.length() <= 0){
            findViewById(R.id.close_player).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_header).setVisibility(View.GONE);
            findViewById(R.id.ll_post_details).setVisibility(View.GONE);
        } else {
            findViewById(R.id.close_player).setVisibility(View.GONE);
            findViewById(R.id.ll_header).setVisibility(View.VISIBLE);
            findViewById(R.id.ll_post_details).setVisibility(View.VISIBLE);

            ApiClient.getMainService().getSinglePost(postId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    if(ApiClient.checkStatusPass(apiResponse, response)){
                        // Only the first entry of the "posts" array is used. Assigning post here
                        // is what makes the like and share actions active.
                        JsonArray posts = apiResponse.getAsJsonObject().getAsJsonArray("posts");
                        post = new PostData(posts.get(0).getAsJsonObject());
                        updatePostViews();
                    }
                }

                // On failure the post stays null, so the header and details show whatever the
                // layout contains.
                @Override
                public void failure(RetrofitError error) {

                }
            });
        }

        // extractVideoId returns an empty string for a null or too-short link.
        videoId = extractVideoId(youTubeLink);

        playerView = (YouTubePlayerView) findViewById(R.id.YouTubePlayerView);
        // Passing this activity as the listener routes the outcome to onInitializationSuccess or
        // onInitializationFailure.
        playerView.initialize("YOUR_YOUTUBE_API_KEY", this);

        findViewById(R.id.iv_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // Only one of the back icon and the close button is visible, depending on whether a post
        // ID was given, and both close the screen the same way.
        findViewById(R.id.close_player).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        titleView = (TextView) findViewById(R.id.tv_title);
        likesCountView = (TextView) findViewById(R.id.tv_num_likes);
        commentsCountView = (TextView) findViewById(R.id.tv_num_comments);
        likeIcon = (ImageView) findViewById(R.id.iv_like_icon);

        likeAction = findViewById(R.id.ll_like_action);
        shareAction = findViewById(R.id.ll_share_action);

        likeAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Likes are updated optimistically: the flag and count change before the request,
                // and restoreLike undoes the change if the server does not confirm it.
                if(post != null && post.isLiked){
                    FenrozaApp.trackEvent("YOUTUBE_SCREEN", "UNLIKE_POST");
                    post.isLiked = false;
                    post.numLikes--;

                    ApiClient.getMainService().unlikePost(post.id, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (!ApiClient.checkStatusPass(apiResponse, response)) {
                                // Undoes the unlike: restoreLike(true) sets isLiked back and adds
                                // the removed like back to the count.
                                restoreLike(true);
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            restoreLike(true);
                        }
                    });
                } else {
                    FenrozaApp.trackEvent("YOUTUBE_SCREEN", "LIKE_POST");
                    // While the post has not arrived, the tap only records the analytics event.
                    if(post != null){
                        post.isLiked = true;
                        post.numLikes++;

                        ApiClient.getMainService().likePost(post.id, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement apiResponse, Response response) {
                                if (!ApiClient.checkStatusPass(apiResponse, response)) {
                                    restoreLike(false);
                                }
                            }

                            @Override
                            public void failure(RetrofitError error) {
                                restoreLike(false);
                            }
                        });
                    }
                }

                // Runs for both branches. When post is null, updatePostViews returns at once, but
                // the icon still pulses.
                updatePostViews();
                ViewUtils.pulseView(likeIcon);
            }
        });

        shareAction.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Sharing needs the fetched post data, so taps before the fetch completes are
                // ignored.
                if (post == null) {
                    return;
                }
                Context context = YouTubePlayerActivity.this;
                NewSharePopup sharePopup = new NewSharePopup(context, commentSendButton) {

                    @Override
                    public void onPopupDismissed() {

                    }
                };

                sharePopup.postData = post;

                // Question posts get an ask-for-answers title; every other post type gets the
                // share-with-friends title.
                if (PostType.question.equals(post.postType)) {
                    sharePopup.titleView.setText(R.string.fenroza_share_popup_ask_answer_from);
                } else {
                    sharePopup.titleView.setText(R.string.fenroza_Share_Popup_share_post_with_friends);
                }
                sharePopup.showPopup();
            }
        });

        commentEditText = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);

        //this rootview of entire activity which is my rootview of same layout file.
        final View rootView = findViewById(R.id.root_view);

        // The global layout listener is used to detect the soft keyboard. Each layout pass
        // compares the screen height with the visible window height. Only transitions change the
        // views, and keyboardVisible records which state is current, so repeated passes in the
        // same state do nothing.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(
                new ViewTreeObserver.OnGlobalLayoutListener() {

                    @Override
                    public void onGlobalLayout() {
                        Rect r = new Rect();
                        rootView.getWindowVisibleDisplayFrame(r);
                        int screenHeight = ViewUtils.getScreenHeight(getBaseContext(), rootView);
                        int visibleHeight = r.bottom - r.top;

                        // The status bar height is not part of the keyboard height
                        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
                        if (resourceId > 0) {
                            // The visible frame excludes the status bar. Adding its height back
                            // means a screen with no keyboard gives a difference near zero instead
                            // of the bar's height.
                            visibleHeight = visibleHeight + getResources().getDimensionPixelSize(resourceId);
                        }

                        // For example, with a screen height of 1920, a visible frame of 1000 and a
                        // status bar of 75, visibleHeight becomes 1075. The difference of 845
                        // exceeds 100, so the keyboard counts as shown.
                        int heightDiff = screenHeight - visibleHeight;
                        if (heightDiff > 100) { // if more than 100 pixels, its probably a keyboard...
                            if(!keyboardVisible) {
                                keyboardVisible = true;

                                findViewById(R.id.ll_post_metadata).setVisibility(View.GONE);
                                findViewById(R.id.footer_option).setVisibility(View.VISIBLE);
                                findViewById(R.id.post_detail_footer).setBackgroundColor(Color.parseColor("#ffffff"));
                            }
                        } else {
                            if(keyboardVisible) {
                                keyboardVisible = false;

                                // When the keyboard closes, the footer options stay visible only
                                // if a draft comment is still in the field.
                                if(commentEditText.getText().length() == 0){
                                    findViewById(R.id.footer_option).setVisibility(View.GONE);
                                } else {
                                    findViewById(R.id.footer_option).setVisibility(View.VISIBLE);
                                }

                                findViewById(R.id.ll_post_metadata).setVisibility(View.VISIBLE);
                                findViewById(R.id.post_detail_footer).setBackgroundColor(Color.parseColor("#50000000"));
                            }
                        }

                    }
                });

        commentEditText = (EmojiconEditText) findViewById(R.id.emojicon_edit_text);
        EmojiKeyboardHelper keyboardHelper = new EmojiKeyboardHelper(this, findViewById(R.id.root_view));
        keyboardHelper.setup();
        keyboardHelper.attach(commentEditText, (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));
        commentEditText.clearFocus();

        final TextView charLimitInfo = (TextView) findViewById(R.id.char_limit_info);
        commentSendButton = (ImageView) findViewById(R.id.comment_action_send);
        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String commentText = commentEditText.getText().toString();

                // Any edit shows the footer options, including clearing the field, which the
                // keyboard listener only hides again on its next close transition.
                findViewById(R.id.footer_option).setVisibility(View.VISIBLE);

                // The checks use the trimmed length. With the default limit of 300: 0–3 characters
                // keep send disabled, 4–300 enable it, and 301 or more disable it and turn the
                // counter red.
                int length = commentText.trim().length();
                if(length <= 3){    // If empty or below message length limit, do not allow sending
                    charLimitInfo.setTextColor(Color.parseColor("#ff888888"));
                    commentSendButton.setEnabled(false);
                    commentSendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                } else if(length <= characterLimit){
                    charLimitInfo.setTextColor(Color.parseColor("#ff888888"));
                    commentSendButton.setEnabled(true);
                    commentSendButton.setImageResource(R.drawable.footer_chat_send_normal);
                } else {    // Too many characters. Warn about the limits
                    charLimitInfo.setTextColor(Color.RED);
                    commentSendButton.setEnabled(false);
                    commentSendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                }

                // The counter shows the characters left and goes negative past the limit; for
                // example, 310 trimmed characters show -10.
                charLimitInfo.setText(String.valueOf(characterLimit-length));
            }
        });

        commentSendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // commentPosting blocks a second request while one is outstanding. It is set back
                // to false once the request completes, whether it passed or failed.
                if(!commentPosting) {
                    String commentText = commentEditText.getText().toString();
                    // Whitespace-only text is rejected here too, even though the watcher normally
                    // keeps the button disabled for such text.
                    if (commentText.trim().length() == 0) {
                        return;
                    }

                    commentPosting = true;
                    FenrozaApp.trackEvent("YOUTUBE_SCREEN", "CREATED_COMMENT");
                    FenrozaApp.trackUserAction(getApplicationContext(), "Write Comment");

                    // Sends with postId rather than post.id, so a comment can be posted before the
                    // post fetch has completed.
                    ApiClient.getMainService().createPostComment(postId, commentText, "YOUTUBE", "[]", new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement apiResponse, Response response) {
                            if (ApiClient.checkStatusPass(apiResponse, response)) {
                                FenrozaApp.showToast(YouTubePlayerActivity.this, "Comment added successfully");

                                findViewById(R.id.done_progress_bar).animate().alpha(0);
                                commentSendButton.setVisibility(View.VISIBLE);
                                commentEditText.setText("");

                                //Increment comment count locally
                                int commentCount = UserPreferences.getSharedPreferences().getInt("KEY_NUM_COMMENTS", 0);
                                UserPreferences.editor.putInt("KEY_NUM_COMMENTS", commentCount + 1).commit();

                                // The on-screen count is updated only when the post has been
                                // loaded. Otherwise only the stored counter changes.
                                if(post != null) {
                                    post.numComments++;
                                    updatePostViews();
                                }

                                commentPosting = false;

                                // Hides the keyboard using the focused view's window token; if
                                // nothing has focus, the keyboard is left as it is.
                                View view = getCurrentFocus();
                                if (view != null) {
                                    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                                    imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                                }
                            } else {
                                findViewById(R.id.done_progress_bar).animate().alpha(0);
                                commentSendButton.setVisibility(View.VISIBLE);
                                commentPosting = false;
                            }
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            findViewById(R.id.done_progress_bar).animate().alpha(0);
                            commentSendButton.setVisibility(View.VISIBLE);
                            commentPosting = false;
                        }
                    });

                    // The request is asynchronous, so these lines run before either callback, and
                    // the callbacks then reverse the swap to the progress view.
                    View loadingProgressBar = findViewById(R.id.done_progress_bar);
                    loadingProgressBar.setVisibility(View.VISIBLE);
                    loadingProgressBar.animate().alpha(1);
                    commentSendButton.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Returns the last 11 characters of the link. A 43-character link yields characters 32 through
     * 42. An input of exactly 11 characters returns an empty string, because the length must be
     * strictly greater than 11.
     */
    public static String extractVideoId(String youTubeURL) {
        if(youTubeURL == null) return "";

        if(youTubeURL.length() > 11)
            return youTubeURL.substring(youTubeURL.length() - 11);
        else
            return "";
    }

    /**
     * Required by OnFullscreenListener; fullscreen changes are received and ignored.
     */
    @Override
    public void onFullscreen(boolean isFullscreen) {

    }

    @Override
    public void onInitializationSuccess(YouTubePlayer.Provider provider, YouTubePlayer player, boolean wasRestored) {
        // With the custom-layout flag, the player leaves layout changes on entering fullscreen to
        // the app.
        player.addFullscreenControlFlag(YouTubePlayer.FULLSCREEN_FLAG_CUSTOM_LAYOUT);
        player.setOnFullscreenListener(this);

        // The fullscreen request is applied before a video is cued or loaded.
        if(fullscreenMode){
            player.setFullscreen(true);
        }

        // When wasRestored is false the video is prepared first. Playback then starts only if the player is
        // not already playing.
        if (!wasRestored) {
            if(resumePosition > 0) {
                // The saved position is narrowed to int for the millisecond start offset the
                // player API takes.
                player.cueVideo(videoId, (int) resumePosition);
            } else {
                player.cueVideo(videoId);
            }
        }

        if(!player.isPlaying()){
            if(resumePosition > 0) {
                player.loadVideo(videoId, (int) resumePosition);
            } else {
                player.loadVideo(videoId);
            }
        }
    }

    @Override
    public void onInitializationFailure(YouTubePlayer.Provider provider, YouTubeInitializationResult errorReason) {
        // The three service problems can be resolved by the user through the library's dialog; any
        // other reason only shows a toast built from the error_player string and the reason's
        // name.
        switch (errorReason) {
            case SERVICE_MISSING:
            case SERVICE_VERSION_UPDATE_REQUIRED:
            case SERVICE_DISABLED:
                showErrorDialog(errorReason);
                break;
            default:
                Toast.makeText(this, String.format(getString(R.string.error_player), errorReason.toString()), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Shows the player library's dialog for SERVICE_MISSING, SERVICE_VERSION_UPDATE_REQUIRED or
     * SERVICE_DISABLED. Its action comes back to onActivityResult with REQUEST_RECOVER.
     */
    private void showErrorDialog(YouTubeInitializationResult errorReason) {
        errorReason.getErrorDialog(this, REQUEST_RECOVER).show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The result code is ignored, so the player is initialized again whatever the user chose
        // in the dialog.
        if (requestCode == REQUEST_RECOVER)
            playerView.initialize("YOUR_YOUTUBE_API_KEY", this);
    }

    /**
     * Reverses an optimistic toggle. For example, if an unlike took the count from 5 to 4,
     * restoreLike(true) sets isLiked to true and the count back to 5; restoreLike(false) does the
     * opposite after a failed like.
     */
    private void restoreLike(boolean liked) {
        post.isLiked = liked;
        post.numLikes += liked ? 1 : -1;
        updatePostViews();
    }

    /**
     * Safe to call before the post arrives, since it returns without touching the views. The title
     * falls back to the post text, and if both are empty the title view keeps its previous text.
     */
    final void updatePostViews() {
        if(post == null) {
            return;
        }

        if(post.title != null && post.title.length() > 0) {
            titleView.setText(post.title );
        } else if(post.text != null && post.text.length() > 0){
            titleView.setText(post.text);
        }

        likesCountView.setText(String.valueOf(post.numLikes));
        commentsCountView.setText(String.valueOf(post.numComments));

        // The heart icon follows isLiked, so an optimistic change or a rollback is visible as soon
        // as this runs.
        likeIcon.setImageResource(post.isLiked?R.drawable.heart_new_pink:R.drawable.heart_new_grey);
    }
}
