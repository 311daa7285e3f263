/*
 * Lets the user write a new comment or edit an existing one, with a live character counter that
 * decides when the post button is enabled. onCreate reads the intent extras, fetches the post's
 * text as a preview when the type is 21, and wires the keyboard, text-watcher and submit
 * listeners. On submit, type 22 goes through the event-comment calls and any other type goes
 * through the post-comment calls, which also send the mentions as JSON. A non-empty commentId
 * selects edit instead of create in both branches. The shared submitting flag blocks repeat taps
 * until a failure resets it; success finishes the activity with RESULT_OK.
 */
package com.fenroza.app.features.comments;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.GsonBuilder;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.Mention;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.TextFormatter;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.ViewUtils;
import com.fenroza.app.EmojiKeyboardHelper;
import com.fenroza.app.custom.emoji.EmojiconEditText;
import com.fenroza.app.custom.emoji.KeyBoardSwitchButton;
import com.rove.travel.app.R;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class CreateCommentActivity extends LocationHeaderActivity{
    EmojiconEditText commentEditText;
    Button postButton;
    String referenceId;
    String argReplyUsername;
    String commentId;
    String commentText;
    String tag = "CreateCommentActivity";
    TextView characterLimitView;
    /**
     * Read once, when the activity object is built, from the user info map; the text watcher
     * measures the remaining space against this value.
     */
    int characterLimit = (Integer) UserPreferences.getUserInfo().get("character_limit_post_comment");
    /**
     * Set when a submit starts and cleared only by onSubmitFailed; on success the activity
     * finishes instead.
     */
    boolean submitting = false;
    int commentType = 21;
    private View progressBar;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_create_comment);
        // Replaces the field's default, using the same fallback when the extra is absent.
        commentType = getIntent().getIntExtra("commentType", 21);
        commentEditText = (EmojiconEditText) findViewById(R.id.activity_post_create_comment_edit_text);
        characterLimitView = (TextView) findViewById(R.id.activity_post_create_comment_character_limit);
        postButton = (Button) findViewById(R.id.activity_post_create_comment_button);
        // Clearing the transformation stops the button's default all-caps rendering of its label.
        postButton.setTransformationMethod(null);
        postButton.setAlpha(0.5f);
        // The button starts disabled and faded; only the text watcher turns it back on once there
        // is something valid to send.
        postButton.setEnabled(false);
        this.progressBar = findViewById(R.id.done_progress_bar);
        Bundle args = getIntent().getExtras();
        referenceId = args.getString("referenceId");
        argReplyUsername = args.getString("argReplyUsername");
        commentId = args.getString("commentId");
        commentText = args.getString("commentText");

        findViewById(R.id.status_bar_header).setVisibility(View.GONE);
        if(argReplyUsername != null) {
            commentEditText.setText("@" + argReplyUsername + ",");
            // Puts the cursor after the prefix, whose length is the name plus two for the "@" and
            // ","; for "ana" the text is "@ana," and the cursor lands at 5.
            commentEditText.setSelection(argReplyUsername.length()+2);
        }
        characterLimitView.setText(Integer.toString(characterLimit));
        if(commentType == 21) {
            ApiClient.getMainService().getSinglePost(referenceId, new Callback<JsonElement>() {
                @Override
                public void success(JsonElement apiResponse, Response response) {
                    final JsonObject responseObject = apiResponse.getAsJsonObject();
                    if (ApiClient.checkStatusPass(apiResponse, response)) {
                        // Takes the first element of the "posts" array and renders its
                        // urlized_text with clickable links above the editor.
                        String postUrlizedText = responseObject.getAsJsonArray("posts").get(0).getAsJsonObject().get("urlized_text").getAsString();
                        TextView postTextView = (TextView) findViewById(R.id.activity_post_create_comment_post_text);
                        postTextView.setText(TextFormatter.fromUrlizedText(postUrlizedText));
                        postTextView.setMovementMethod(LinkMovementMethod.getInstance());

                    }
                }

                @Override
                public void failure(RetrofitError retrofitError) {
                }
            });
        }

        commentEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Switches to resize mode only on the first tap, so the window shrinks for the
                // keyboard; the layout listener below relies on that shrink.
                getWindow().setSoftInputMode(
                        WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
            }
        });

        final View activityRootView = findViewById(R.id.activityRoot);
        activityRootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // The gap between the root view and the activity root grows when the window is
                // resized for the soft keyboard.
                int heightDiff = activityRootView.getRootView().getHeight() - activityRootView.getHeight();
                TextView postTextView = (TextView) findViewById(R.id.activity_post_create_comment_post_text);
                // The threshold is 100dp in pixels, e.g. 200px at density 2.0; above it the
                // preview collapses to one ellipsized line to leave room for typing, and below it
                // the full text returns.
                if (heightDiff > (int) (100 * getResources().getDisplayMetrics().density)) {
                    postTextView.setSingleLine(true);
                    postTextView.setEllipsize(TextUtils.TruncateAt.END);
                } else {
                    postTextView.setSingleLine(false);
                }
            }
        });

        commentEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {}

            @Override
            public void afterTextChanged(Editable s) {
                Pattern urlPattern = Pattern.compile(
                        "\\b(https?|ftp|file)://[-a-zA-Z0-9+&@#/%?=~_|!:,.;]*[-a-zA-Z0-9+&@#/%=~_|]",
                        Pattern.CASE_INSENSITIVE);
                // The pattern matches http, https, ftp or file links, case-insensitively, and
                // cannot end on punctuation such as "." or ",".
                Matcher matcher = urlPattern.matcher(s);
                int currentLength = s.length();
                Boolean hasUrl = false;
                Boolean disableSubmit = false;
                // a link in the text does not count towards the limit
                if (matcher.find()) {
                    hasUrl = true;
                    currentLength = currentLength - (matcher.end() - matcher.start());
                }

                int remainingChar = characterLimit - currentLength;
                characterLimitView.setText(Integer.toString(remainingChar));
                // An empty box, or one whose only characters were a link, leaves remaining equal
                // to the limit. It blocks sending unless a link is present, so a text that is only
                // a link can still be posted.
                if (remainingChar == characterLimit && !hasUrl) {
                    disableSubmit = true;
                } else if (remainingChar < 0) {
                    disableSubmit = true;
                    characterLimitView.setTextColor(Color.RED);
                } else {
                    characterLimitView.setTextColor(Color.parseColor("#ff888888"));
                }

                ViewUtils.setButtonEnabled(postButton, !disableSubmit);
            }
        });

        final TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        headerTextView.setText(getString(R.string.title_activity_create_comment));
        postButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Guards against a second request from rapid taps while the first is still in
                // flight.
                if (submitting) return;
                submitting = true;
                final String commentText = commentEditText.getText().toString();

                //disable postbutton click
                CreateCommentActivity.this.postButton.animate().alpha(0.0f);
                CreateCommentActivity.this.postButton.setVisibility(View.GONE);
                CreateCommentActivity.this.progressBar.animate().alpha(1.0f);
                CreateCommentActivity.this.progressBar.setVisibility(View.VISIBLE);
                if (commentType == 22) {
                    // A non-empty commentId means editing; the early return keeps the create call
                    // below from also running.
                    if (commentId != null && commentId.length() > 0) {
                        ApiClient.getMainService().editEventComment(commentId, commentText, new Callback<JsonElement>() {
                            @Override
                            public void success(JsonElement editCommentResponse, Response response) {
                                Intent intent = new Intent();
                                // The "edited" extra lets the caller tell an edit from a new
                                // comment, since both return RESULT_OK.
                                intent.putExtra("edited", true);
                                setResult(RESULT_OK, intent);
                                finish();
                            }

                            @Override
                            public void failure(RetrofitError retrofitError) {
                                onSubmitFailed();
                            }
                        });
                        return;
                    }

                    ApiClient.getMainService().createEventComment(referenceId, commentText, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement createCommentResponse, Response response) {
                            setResult(RESULT_OK);
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            onSubmitFailed();
                        }
                    });
                    return;
                }

                // Mentions are only sent on the post path; the event calls above take just the
                // text.
                List<Mention> mentionedUserIds = commentEditText.getMentions();
                // Serialises the mention list to a JSON string with a default Gson instance, for
                // the edit and create calls below.
                String mentionsJson = (new GsonBuilder()).create().toJson(mentionedUserIds);
                if (commentId != null && commentId.length() > 0) {
                    ApiClient.getMainService().editPostComment(commentId, commentText, mentionsJson, new Callback<JsonElement>() {
                        @Override
                        public void success(JsonElement editCommentResponse, Response response) {
                            setResult(RESULT_OK, new Intent().putExtra("edited", true));
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError retrofitError) {
                            onSubmitFailed();
                        }
                    });
                    return;
                }
                ApiClient.getMainService().createPostComment(referenceId, commentText, "", mentionsJson, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement createCommentResponse, Response response) {
                        setResult(RESULT_OK);
                        finish();
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        onSubmitFailed();
                    }
                });
            }
        });

        EmojiKeyboardHelper emoji = new EmojiKeyboardHelper(this, findViewById(R.id.activityRoot));
        emoji.setup();
        emoji.attach(commentEditText, (KeyBoardSwitchButton) findViewById(R.id.keyboard_switch_action));

        View backButton = findViewById(R.id.back_button);
        if (backButton != null) {
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    onBackPressed();
                }
            });
        }
        // Runs after the text watcher is attached, so setting the stored text also updates the
        // counter and button state. It replaces any reply prefix set earlier.
        if (commentId != null && commentId.length() > 0) {
            headerTextView.setText("Edit Comment");
            commentEditText.setText(commentText);
            commentEditText.setSelection(commentText.length());
        }
    }

    /**
     * Undoes the submit-time UI change and clears the flag so the user can try again.
     */
    private void onSubmitFailed() {
        submitting = false;
        progressBar.animate().alpha(0.0f);
        progressBar.setVisibility(View.GONE);
        postButton.setVisibility(View.VISIBLE);
        postButton.animate().alpha(1.0f);
    }
}
