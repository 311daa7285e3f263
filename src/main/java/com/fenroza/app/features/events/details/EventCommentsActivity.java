/*
 * Shows one event's comments in a paged list and lets the user add, edit, delete and like them.
 * onEventLoaded copies the event's fields, wires the composer and adds the "show previous
 * comments" header. It then calls loadNextPage, which needs that header to exist, so it must not
 * run earlier. The adapter's callbacks fill replyToCommentId and editingCommentPosition, and those
 * two fields decide whether the send button edits a comment or creates one. commentCount follows
 * every create, delete and returned result, and onBackPressed reports it together with the poll
 * state.
 */
package com.fenroza.app.features.events.details;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.fenroza.app.BaseRecyclerAdapter;
import com.fenroza.app.BooleanCallback;
import com.fenroza.app.ConfirmClickListener;
import com.fenroza.app.ConfirmDialog;
import com.fenroza.app.DismissClickListener;
import com.fenroza.app.DismissListener;
import com.fenroza.app.EmojiKeyboardHelper;
import com.fenroza.app.EventMetaActivity;
import com.fenroza.app.Mention;
import com.fenroza.app.PostFeedAdapter;
import com.fenroza.app.UserPreferences;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.features.polls.MinTopicPollsActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Comments screen for one event. It pages comments in through loadNextPage, and its composer either
 * posts a new comment or edits an existing one. The count, polls left and participation flag go
 * back to the caller on back press.
 */
public class EventCommentsActivity extends EventMetaActivity implements View.OnClickListener {


    /**
     * Starts at event.commentsCount. It goes up on a successful create and down on a successful
     * delete. A request-31 result also raises it unless that result was an edit.
     */
    int commentCount;
    /**
     * Stays null until onEventLoaded finds it, which is why onLoadingChanged checks it for null.
     * Clicking it scrolls the list to the top.
     */
    private View topLinkView;
    private View commentEditTextHolder;

    EmojiconEditText commentEditText;
    /**
     * List header inflated in onEventLoaded that holds the "loading" and "show_previous_comments"
     * children. Tapping it loads the next page, and setLoadingVisible and loadNextPage switch
     * between its two children.
     */
    View showPreviousCommentsView;

    /**
     * While false, tapping a user opens the poll popup instead of inserting a mention. It becomes
     * true when the polls screen reports zero or fewer polls left.
     */
    private boolean canParticipate = false;
    int pollsLeftToAnswer = 0;
    boolean scrollToNewestOnLoad = false;
    /**
     * Blocks a second send while a request is in flight. It is set only for a non-blank message,
     * and each create or edit callback clears it.
     */
    boolean isPosting = false;
    /**
     * -1 means no edit is in progress. Together with a non-null replyToCommentId it sends the send
     * button down the edit path.
     */
    int editingCommentPosition = -1;
    String topicId;
    /**
     * Holds the comment id passed to onMentionsChanged, which the edit request then targets.
     */
    String replyToCommentId;
    ImageView sendButton;
    PostFeedAdapter commentsAdapter;
    /**
     * Read once when the activity is built, with 300 as the default. It drives both the
     * remaining-character counter and whether send is enabled.
     */
    int charLimit = UserPreferences.getSharedPreferences().getInt("character_limit_post_comment", 300);

    /**
     * Hands the base class the same lazily created instance that this class uses.
     */
    @Override
    public final BaseRecyclerAdapter getListAdapter() {
        return getCommentsAdapter();
    }

    /**
     * Raises pageIndex before the request, and failure lowers it again, so a retry asks for the
     * same page. For example, pageIndex 0 requests page 1, and on failure it goes back to 0.
     */
    @Override
    public final void loadNextPage() {
        pageIndex++;
        setLoadingVisible(true);
        ApiClient.getMainService().getEventComments(eventId, pageIndex, new Callback() {
            @Override
            public final void success(Object o, Response response) {
                JsonElement apiResponse = (JsonElement) o;
                JsonObject meta = apiResponse.getAsJsonObject();

                // Puts the header back to its link state before the status check, so a non-passing
                // status still leaves the link tappable.
                setLoadingVisible(false);
                if (ApiClient.checkStatusPass(apiResponse, response)) {
                    boolean hasNextPage = meta.get("has_next_page").getAsBoolean();
                    meta.get("page").getAsInt();

                    // On the last page both header children are hidden, which overrides the link
                    // that setLoadingVisible(false) showed just before.
                    if (!hasNextPage) {
                        View loading = showPreviousCommentsView.findViewById(R.id.loading);
                        View showPreviousComments = showPreviousCommentsView.findViewById(R.id.show_previous_comments);
                        if (loading != null && showPreviousComments != null) {
                            showPreviousComments.setVisibility(View.GONE);
                            loading.setVisibility(View.GONE);
                        }
                    } else {
                        View loading = showPreviousCommentsView.findViewById(R.id.loading);
                        View showPreviousComments = showPreviousCommentsView.findViewById(R.id.show_previous_comments);
                        if (loading != null && showPreviousComments != null) {
                            showPreviousComments.setVisibility(View.VISIBLE);
                            loading.setVisibility(View.GONE);
                        }
                    }

                    setProgressVisible(false);
                    showLoadingFooter(false);
                    // Passes the page's "event_comments" array to the adapter's updateList and
                    // redraws the whole list.
                    JsonArray moreComments = apiResponse.getAsJsonObject().get("event_comments").getAsJsonArray();
                    final PostFeedAdapter postFeedAdapter = getCommentsAdapter();
                    postFeedAdapter.updateList(moreComments);
                    postFeedAdapter.notifyDataSetChanged();
                    // Adds the invite card footer only once, and only after a page that brought at
                    // least one comment.
                    if (moreComments.size() > 0 && postFeedAdapter.getFooterCount() == 0) {
                        postFeedAdapter.addFooterView(createInviteCard());
                    }
                    // This is a one-shot flag set by onActivityResult and cleared before use. It
                    // scrolls to the last data item, e.g. position 20 for 20 comments under one
                    // header. The post defers the scroll until after the list update is laid out.
                    if (scrollToNewestOnLoad) {
                        scrollToNewestOnLoad = false;
                        final int indexToScroll = postFeedAdapter.getContentItemCount() - 1 + postFeedAdapter.getHeaderCount();
                        recyclerView.post(new Runnable() {
                            @Override
                            public void run() {
                                recyclerView.scrollToPosition(indexToScroll);
                            }
                        });
                    }
                }
            }

            @Override
            public final void failure(RetrofitError e) {
                pageIndex--;
                setLoadingVisible(false);
                setProgressVisible(false);
                showLoadingFooter(false);
            }
        });
    }

    /**
     * Builds the adapter on first use from an empty JsonArray and attaches it to recyclerView.
     * Every later call returns that same instance.
     */
    protected final PostFeedAdapter getCommentsAdapter() {
        if (commentsAdapter == null) {
            commentsAdapter = new PostFeedAdapter(this, new JsonArray(), eventId, hostId, new PostFeedAdapter.PostCallbacks() {
                @Override
                public final void onPostAction(String postID, int position, String actionType) {
                    // Every post action goes to deleteComment, and actionType only selects the
                    // toast text.
                    deleteComment(postID, position, actionType);
                }

                @Override
                public final void onUserClicked(User user) {
                    // A user who may participate gets the tapped user inserted as a mention and
                    // the keyboard opened. Otherwise a popup offers the polls screen, which is
                    // started with request code 51 and handled in onActivityResult.
                    if (canParticipate) {
                        commentEditText.mentionUser(user);
                        showKeyboard(commentEditText);
                    } else {
                        ConfirmDialog confirmDialog = new ConfirmDialog() {
                            @Override
                            public void onConfirm() {
                                Intent startIntent = new Intent(EventCommentsActivity.this, MinTopicPollsActivity.class);
                                startIntent.putExtra("argTopicID", topicId);
                                startIntent.putExtra("argPollsLeftToAnswer", pollsLeftToAnswer);
                                startActivityForResult(startIntent, 51);
                            }
                        };
                        Dialog dialog = new Dialog(EventCommentsActivity.this);
                        // Because the dialog is not cancelable, back press and outside touches do
                        // not close it, so only its two buttons do.
                        dialog.setCancelable(false);
                        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                        dialog.setContentView(R.layout.popup_cannot_post);
                        Button buttonYes = (Button) dialog.findViewById(R.id.button_cannot_post_popup_yes);
                        buttonYes.setOnClickListener(new ConfirmClickListener(confirmDialog, dialog));
                        Button buttonNo = (Button) dialog.findViewById(R.id.button_cannot_post_popup_not_now);
                        buttonNo.setOnClickListener(new DismissClickListener(confirmDialog, dialog));
                        dialog.setOnDismissListener(new DismissListener(confirmDialog));
                        dialog.show();
                    }
                }

                @Override
                public final void onMentionsChanged(String commentId, String message, JsonArray mentions, int position) {
                    // Loads an existing comment into the composer for editing. The text has to be
                    // set first because each mention span is placed by its offset and length
                    // inside that text.
                    commentEditText.setText(message);
                    Gson jsonSerializer = new GsonBuilder().create();
                    for (int i = 0; i < mentions.size(); i++) {
                        Mention mention = jsonSerializer.fromJson((JsonObject) mentions.get(i), Mention.class);
                        commentEditText.insertMentionSpan(mention.id, mention.offset, mention.length);
                    }
                    // Puts the cursor at the end of the loaded text. These two fields then switch
                    // the next send to the edit path.
                    commentEditText.setSelection(message.length());
                    replyToCommentId = commentId;
                    editingCommentPosition = position;
                    showKeyboard(commentEditText);
                }

                @Override
                public final void onLikeChanged(String commentId, boolean isLike) {
                    // Like and unlike are fire-and-forget: both callbacks are empty, so a failed
                    // request changes nothing on screen.
                    if (isLike) {
                        ApiClient.getMainService().likeEventComment(commentId, new retrofit.Callback() {
                            @Override
                            public void success(Object o, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
                    } else {
                        ApiClient.getMainService().unlikeEventComment(commentId, new retrofit.Callback() {
                            @Override
                            public void success(Object o, Response response) {
                            }

                            @Override
                            public void failure(RetrofitError error) {
                            }
                        });
                    }
                }

                @Override
                public final void onLoadingChanged(boolean isLoading) {
                    if (topLinkView != null) {
                        if (isLoading) {
                            topLinkView.setVisibility(View.VISIBLE);
                        } else {
                            topLinkView.setVisibility(View.GONE);
                        }
                    }
                }
            });
            recyclerView.setAdapter(commentsAdapter);
        }
        return commentsAdapter;
    }

    @Override
    public final void onEventLoaded() {
        super.onEventLoaded();

        topicId = event.topic.id;
        commentCount = event.commentsCount;
        canParticipate = event.canParticipate;
        pollsLeftToAnswer = event.pollsLeftToAnswer;

        metaCountText.setText(commentCount + " Comments");
        View attendButton = findViewById(R.id.event_attend_button);
        // The attend button is hidden on this screen.
        attendButton.setVisibility(View.GONE);

        commentEditTextHolder = findViewById(R.id.comment_edit_text_holder);
        commentEditTextHolder.setVisibility(View.VISIBLE);
        commentEditText = (EmojiconEditText) findViewById(R.id.comment_edit_text);
        commentEditText.clearFocus();
        final TextView charLimitInfoView = (TextView) findViewById(R.id.char_limit_info);
        charLimitInfoView.setText(String.valueOf(charLimit));
        final View sendContainerView = findViewById(R.id.c_footer_comment_action_send_container);
        final View inviteFriendsButton = findViewById(R.id.invite_friends_button_gray);
        inviteFriendsButton.setVisibility(View.VISIBLE);
        inviteFriendsButton.setOnClickListener(this);
        final View progressBar = findViewById(R.id.done_progress_bar);
        sendButton = (ImageView) findViewById(R.id.comment_action_send);
        // Sending is ignored while a request is in flight or when the text is blank after
        // trimming, so "   " sends nothing.
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (isPosting) {
                    return;
                }
                final String message = commentEditText.getText().toString();
                if (message.trim().length() == 0) {
                    return;
                } else {
                    isPosting = true;
                }
                // Editing needs both the target id and a position. Otherwise the message is posted
                // as a new comment.
                if (replyToCommentId != null && editingCommentPosition != -1) {
                    // Copies the position into a final local so the reply replaces the slot chosen
                    // at send time, even if the field changes before the reply arrives.
                    final int position = editingCommentPosition;
                    ApiClient.getMainService().editEventComment(replyToCommentId, message
                            , new retrofit.Callback() {
                        @Override
                        public void success(Object o, Response response) {

                            JsonElement apiResponse = (JsonElement) o;
                            commentEditText.setText("");
                            PostFeedAdapter adapter = getCommentsAdapter();
                            JsonObject commentJsonObject = apiResponse.getAsJsonObject();
                            JsonElement comment = commentJsonObject.get("comment");
                            // Puts the server's returned comment in place of the old item at the
                            // saved position.
                            adapter.replaceItem(comment, position);
                            if (recyclerView.getAdapter() == null) {
                                recyclerView.setAdapter(adapter);
                            } else {
                                adapter.notifyDataSetChanged();
                            }
                            final int currentComments = adapter.getContentItemCount();
                            editingCommentPosition = -1;
                            replyToCommentId = null;
                            hideKeyboard();
                            findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                            findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                            isPosting = false;
                            // Scrolls to the content count plus the header count. For example, 10
                            // comments under 1 header gives position 11, one past the last
                            // comment.
                            recyclerView.smoothScrollToPosition(currentComments + commentsAdapter.getHeaderCount());
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            // A failed edit still clears the composer and leaves edit mode, so the
                            // typed text is lost and only a toast reports the failure.
                            int currentComments = getCommentsAdapter().getContentItemCount();
                            commentEditText.setText("");
                            Toast.makeText(EventCommentsActivity.this, "Could not edit comment", Toast.LENGTH_LONG).show();
                            editingCommentPosition = -1;
                            replyToCommentId = null;
                            hideKeyboard();
                            findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                            findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                            isPosting = false;
                            recyclerView.smoothScrollToPosition(currentComments + commentsAdapter.getHeaderCount());
                        }
                    });
                } else {
                    // Posts a new comment for the event. On success the returned comment is
                    // appended and commentCount goes up by one.
                    ApiClient.getMainService().createEventComment(
                            eventId,
                            message,
                            new Callback() {
                                @Override
                                public final void success(Object o, Response response) {
                                    JsonElement apiResponse = (JsonElement) o;
                                    commentEditText.setText("");
                                    PostFeedAdapter adapter = getCommentsAdapter();
                                    JsonObject commentJsonObject = apiResponse.getAsJsonObject();
                                    JsonObject comment = commentJsonObject.get("comment").getAsJsonObject();
                                    adapter.appendPost(comment);
                                    if (recyclerView.getAdapter() == null) {
                                        recyclerView.setAdapter(adapter);
                                    } else {
                                        adapter.notifyDataSetChanged();
                                    }
                                    commentCount++;
                                    metaCountText.setText(commentCount + " Comments");
                                    final int currentComments = adapter.getContentItemCount();
                                    editingCommentPosition = -1;
                                    replyToCommentId = null;
                                    hideKeyboard();
                                    findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                                    findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                                    isPosting = false;
                                    recyclerView.smoothScrollToPosition(currentComments + commentsAdapter.getHeaderCount());
                                }

                                @Override
                                public final void failure(RetrofitError error) {
                                    // Unlike a failed edit, a failed create keeps the typed text
                                    // and shows no toast. It only resets edit state and restores
                                    // the send button.
                                    int currentComments = getCommentsAdapter().getContentItemCount();
                                    editingCommentPosition = -1;
                                    replyToCommentId = null;
                                    hideKeyboard();
                                    findViewById(R.id.comment_action_send).setVisibility(View.VISIBLE);
                                    findViewById(R.id.done_progress_bar).setVisibility(View.GONE);
                                    isPosting = false;
                                    recyclerView.smoothScrollToPosition(currentComments + commentsAdapter.getHeaderCount());
                                }
                            }
                    );
                }

                // Shows the progress bar and hides the send button as soon as the request is
                // issued. The success and failure callbacks above undo this.
                progressBar.setVisibility(View.VISIBLE);
                progressBar.animate().alpha(1);
                sendButton.setVisibility(View.GONE);
            }
        });

        // Shows the send container and the counter while the keyboard is open, and shows the
        // invite and back buttons while it is closed.
        BooleanCallback keyboardCallback = new BooleanCallback() {
            @Override
            public final void onResult(boolean isOpen) {
                sendContainerView.setVisibility(!isOpen ? View.GONE : View.VISIBLE);
                inviteFriendsButton.setVisibility(isOpen ? View.GONE : View.VISIBLE);
                findViewById(R.id.footer_back_button).setVisibility(isOpen ? View.GONE : View.VISIBLE);
                charLimitInfoView.setVisibility(!isOpen ? View.GONE : View.VISIBLE);
            }
        };

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public final void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public final void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public final void afterTextChanged(Editable editable) {
                // Counts trimmed text. With charLimit 300, empty text disables send; 120
                // characters enables it and shows 180; 305 characters turns the counter red,
                // disables send and shows -5.
                int length = commentEditText.getText().toString().trim().length();
                if (length == 0) {
                    charLimitInfoView.setTextColor(Color.parseColor("#ff888888"));
                    sendButton.setEnabled(false);
                    sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                } else if (length <= charLimit) {
                    charLimitInfoView.setTextColor(Color.parseColor("#ff888888"));
                    sendButton.setEnabled(true);
                    sendButton.setImageResource(R.drawable.footer_chat_send_normal);
                } else {
                    charLimitInfoView.setTextColor(Color.RED);
                    sendButton.setEnabled(false);
                    sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
                }
                charLimitInfoView.setText(String.valueOf(charLimit - length));
            }
        });

        // Connects the composer and the switch button to the emoji keyboard and passes keyboard
        // open and close changes to keyboardCallback.
        EmojiKeyboardHelper emojiKeyboardHelper = new EmojiKeyboardHelper(this, findViewById(R.id.root_view));
        emojiKeyboardHelper.setup();
        emojiKeyboardHelper.attach(commentEditText, (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));
        emojiKeyboardHelper.keyboardListener = keyboardCallback;

        topLinkView = findViewById(R.id.top_link);
        topLinkView.setOnClickListener(this);

        // Inflated with no parent, because it is attached as an adapter header rather than placed
        // in the layout.
        showPreviousCommentsView = ((LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_show_previous_comments, null);
        showPreviousCommentsView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                loadNextPage();
            }
        });
        // Adds the header before the first load so that setLoadingVisible can find its children.
        getCommentsAdapter().addHeaderView(showPreviousCommentsView);

        //when we are done, let's load the first page
        loadNextPage();
    }

    /**
     * Other view ids go to the base class, and only the top link is handled here. The scroll is
     * posted so it runs after pending layout.
     */
    @Override
    public void onClick(View view) {
        super.onClick(view);
        if (view.getId() == R.id.top_link) {
            recyclerView.post(new Runnable() {
                @Override
                public void run() {
                    recyclerView.smoothScrollToPosition(0);
                }
            });
        }
    }

    @Override
    public final String getCountSuffix() {
        return " Comments";
    }

    /**
     * Any RESULT_OK for this request code clears the list and reloads it from page 1.
     */
    private int commentActivityRequestCode = 31;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            if (requestCode == commentActivityRequestCode) {
                // Resetting pageIndex to 0 makes loadNextPage request page 1. The count stays the
                // same when the result carries edited=true.
                pageIndex = 0;
                boolean commentEdited = data != null && data.getBooleanExtra("edited", false);
                if (!commentEdited) {
                    commentCount++;
                }
                metaCountText.setText(commentCount + " Comments");
                PostFeedAdapter adapter = getCommentsAdapter();
                if (adapter != null) {
                    adapter.setPrimaryList(new JsonArray());
                }
                // Tells the reload to scroll to the newest comment once it arrives.
                scrollToNewestOnLoad = true;
                loadNextPage();
            } else if (requestCode == 51) {
                // Reads the polls-left count from the polls screen and keeps the current value if
                // it is absent. Zero or fewer polls left turns participation on.
                pollsLeftToAnswer = data.getIntExtra("polls_left_to_answer", pollsLeftToAnswer);
                if (pollsLeftToAnswer <= 0) canParticipate = true;
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Sets the result before calling super so the caller receives these extras when the
        // activity finishes.
        Intent intent = new Intent();
        intent.putExtra("comment_count", commentCount);
        intent.putExtra("polls_left_to_answer", pollsLeftToAnswer);
        intent.putExtra("can_participate", canParticipate);
        setResult(RESULT_OK, intent);
        super.onBackPressed();
    }

    /**
     * Switches the header between its spinner and its link. It does nothing if either child is
     * missing, and it needs showPreviousCommentsView to be set already.
     */
    final void setLoadingVisible(boolean loadingVisible) {
        View loading = showPreviousCommentsView.findViewById(R.id.loading);
        View showPreviousComments = showPreviousCommentsView.findViewById(R.id.show_previous_comments);
        if (loading != null && showPreviousComments != null) {
            if (loadingVisible) {
                showPreviousComments.setVisibility(View.GONE);
                loading.setVisibility(View.VISIBLE);
            } else {
                showPreviousComments.setVisibility(View.VISIBLE);
                loading.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Removes the comment at the given position and lowers the count only after the server
     * confirms with a passing status. The toast is shown after the server confirms; only DELETE and REMOVE have
     * message text.
     */
    public final void deleteComment(String id, final int position, String actionType) {
        // Any action type other than DELETE or REMOVE leaves the toast text empty.
        String message = "";
        if ("DELETE".equals(actionType)) {
            message = "Comment deleted";
        } else if ("REMOVE".equals(actionType)) {
            message = "Comment removed";
        }
        final String toastMessage = message;
        setProgressVisible(true);
        ApiClient.getMainService().deleteEventComment(id, new retrofit.Callback() {
            @Override
            public void success(Object o, Response response) {
                // A non-passing status only hides the progress indicator, so the comment and the
                // count stay unchanged.
                if (!ApiClient.checkStatusPass((JsonElement) o, response)) {
                    setProgressVisible(false);
                    return;
                }
                PostFeedAdapter adapter = getCommentsAdapter();
                // Removes the position captured when the delete was requested.
                adapter.removeItem(position);
                adapter.notifyDataSetChanged();
                commentCount--;
                metaCountText.setText(commentCount + " Comments");
                setProgressVisible(false);
                Toast.makeText(EventCommentsActivity.this, toastMessage, Toast.LENGTH_LONG).show();
            }

            @Override
            public void failure(RetrofitError error) {
                setProgressVisible(false);
            }
        });
    }

}
