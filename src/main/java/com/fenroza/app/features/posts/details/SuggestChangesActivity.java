/*
 * Lets the user write a suggested change for a post and send it to the server as feedback.
 * onCreate reads the post text and id from the intent extras and fills the input with the text. A
 * text watcher keeps the send button grey and disabled while the input is empty. A tap on send
 * hides the button and shows progress. It then sends the message, prefixed with the id, along with
 * device debug info under a fixed feedback type. A passing status shows a toast and closes the
 * screen, and any other outcome goes through restoreSendButton.
 */
package com.fenroza.app.features.posts.details;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.DeviceInfo;
import com.fenroza.app.LocationHeaderActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class SuggestChangesActivity extends LocationHeaderActivity{

    EditText messageInput;
    Button sendButton;
    View progressBar;

    /**
     * postId is read from the "argUserID" extra and is used only at the head of the sent message.
     */
    String postId, logTag = "SuggestChangesActivity";
    private String postText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_feedback);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            postText = extras.getString("postText");
            postId = extras.getString("argUserID");
        }

        messageInput = (EditText) findViewById(R.id.user_feedback_edit_text);
        sendButton = (Button) findViewById(R.id.send_feedback_button);
        // The button starts grey, at half alpha and disabled, the same state the watcher uses for
        // empty input.
        sendButton.setBackgroundResource(R.drawable.custom_button_round_corner_grey);
        sendButton.setText("Suggest");
        messageInput.setHint("Start typing your suggestion");
        sendButton.setAlpha(0.5f);
        sendButton.setEnabled(false);

        progressBar = findViewById(R.id.done_progress_bar);

        if (postText != null) {
            messageInput.setText(postText);
            // This puts the cursor after the prefilled text. For example, a 12-character post text
            // leaves the caret at position 12, ready for editing.
            messageInput.setSelection(postText.length());
        }

        messageInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Any non-empty text enables the button, even whitespace only. Clearing the input
                // to zero length returns it to grey, 0.5 alpha and disabled.
                boolean disable = s.length() > 0 ? false : true;
                if (disable) {
                    sendButton.setBackgroundResource(R.drawable.custom_button_round_corner_grey);
                    sendButton.setAlpha(0.5f);
                    sendButton.setEnabled(false);
                } else {
                    sendButton.setBackgroundResource(R.drawable.custom_button_round_corner_pink);
                    sendButton.setAlpha(1.0f);
                    sendButton.setEnabled(true);
                }
            }
        });

        TextView tv = (TextView) findViewById(R.id.headerTextView);
        tv.setText("Suggest Changes");

        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is removed from the layout while the request runs, so it cannot be
                // tapped to send a second time.
                sendButton.animate().alpha(0.0f);
                sendButton.setVisibility(View.GONE);

                progressBar.animate().alpha(1.0f);
                progressBar.setVisibility(View.VISIBLE);

                // For example, postId "42" and text "Fix title" give "Post id - 42 \n\nFix title",
                // with a space before the blank line.
                String message = new StringBuilder().append("Post id - ").append(postId).append(" \n\n").append(messageInput.getText().toString()).toString();
                String appInfo = DeviceInfo.getDebugInfo();

                ApiClient.getMainService().sendFeedback(message, appInfo, "POST_CHANGE_SUGGESTION", new Callback() {
                    @Override
                    public void success(Object result, Response response) {
                        // The untyped Callback hands back an Object. The result is cast to the
                        // Gson element that checkStatusPass inspects.
                        JsonElement apiResponse = (JsonElement) result;
                        // Only a passing status shows the toast and closes the screen. Otherwise
                        // the button comes back so the user can send again.
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            Toast.makeText(SuggestChangesActivity.this, "Change has been suggested", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            restoreSendButton();
                        }
                    }
                    @Override
                    public void failure(RetrofitError error) {
                        restoreSendButton();
                    }
                });
            }
        });
        refreshHeader();
    }

    /**
     * Undoes the click's hide: it removes the progress bar, brings the button back and fades it to
     * full alpha. It also shows an error toast, so both a failed status and a network failure look
     * the same to the user.
     */
    private void restoreSendButton() {
        progressBar.setVisibility(View.GONE);
        sendButton.setVisibility(View.VISIBLE);
        sendButton.animate().alpha(1.0f);
        Toast.makeText(this, "Could not send suggestion, please try again", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onBackPressed() {
        // Back closes the screen with finish() and does not call the superclass handler.
        finish();
    }
}
