/*
 * Collects free-text feedback and sends it to the server together with device debug info and a
 * feedback type taken from the launching intent, or the default "FEEDBACK" when none is given. A
 * text watcher enables the send button only while the field has at least one character. Tapping
 * send swaps the button for a progress view. A passing response thanks the user and closes the
 * screen; a non-passing or failed request brings the button back so the user can retry.
 */
package com.fenroza.app.common.activity;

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

public class UserFeedbackActivity extends LocationHeaderActivity {


    String logTag = "UserFeedbackActivity";

    /**
     * Callers can pass these values under EXTRA_FEEDBACK_TYPE. Only MY_IDEAS_TYPE changes this
     * screen's header and hint; whatever value arrives is sent to the server unchanged.
     */
    public static String LIKE_APP_TYPE = "LIKE_FENROZA_APP";
    public static String DONT_LIKE_APP_TYPE ="DONT_LIKE_APP";
    public static String REPORT_ISSUES_TYPE = "REPORT_ISSUES";
    public static String MY_IDEAS_TYPE = "MY_IDEAS";
    public static String FEMALE_PRIVACY_TYPE = "FEMALE_PRIVACY_IMPROVEMENTS";

    public static String EXTRA_FEEDBACK_TYPE = "FEEDBACK_INTENT";
    /**
     * Default sent when the intent carries no EXTRA_FEEDBACK_TYPE extra; replaced in onCreate
     * before any send can happen.
     */
    String feedbackType = "FEEDBACK";
    EditText feedbackEditText;
    Button sendButton;
    View progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_user_feedback);

        Bundle bundle = getIntent().getExtras();
        if(bundle != null && bundle.containsKey(EXTRA_FEEDBACK_TYPE )){
            feedbackType = bundle.getString(EXTRA_FEEDBACK_TYPE);
        }

        feedbackEditText = (EditText)findViewById(R.id.user_feedback_edit_text);
        sendButton = (Button) findViewById(R.id.send_feedback_button);
        // Starts in the same grey, half-transparent, disabled state that the watcher below applies
        // to empty text, so an empty form can never be sent.
        sendButton.setBackgroundResource(R.drawable.custom_button_round_corner_grey);
        sendButton.setAlpha(0.5f);
        sendButton.setEnabled(false);
        progressBar = findViewById(R.id.done_progress_bar);

        feedbackEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }
            @Override
            public void afterTextChanged(Editable text) {
                // Only the raw length is checked, so a single space or newline is enough to enable
                // sending.
                boolean empty = text.length() > 0?false:true;
                if(empty){
                    sendButton.setBackgroundResource(R.drawable.custom_button_round_corner_grey);
                    sendButton.setAlpha(0.5f);
                    sendButton.setEnabled(false);
                }else{
                    sendButton.setBackgroundResource(R.drawable.custom_button_round_corner_pink);
                    sendButton.setAlpha(1f);
                    sendButton.setEnabled(true);
                }


            }
        });

        TextView headerTextView = (TextView) findViewById(R.id.headerTextView);
        // Any type other than MY_IDEAS_TYPE keeps the layout's default hint and uses the
        // string-resource title.
        if(MY_IDEAS_TYPE.equals(feedbackType)){
            headerTextView.setText("My Idea");
            feedbackEditText.setHint("Write your idea here...");
        } else {
            headerTextView.setText(getString(R.string.title_activity_user_feedback));
        }

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                view.getContext();

                final String message = feedbackEditText.getText().toString();

                // The progress view takes the button's place until the callback runs;
                // showSendButton reverses this swap.
                sendButton.animate().alpha(0);
                sendButton.setVisibility(View.GONE);
                progressBar.animate().alpha(1);
                progressBar.setVisibility(View.VISIBLE);
                
                final String debugInfo = DeviceInfo.getDebugInfo();

                ApiClient.getMainService().sendFeedback(message, debugInfo, feedbackType, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        // A response that does not pass the status check restores the button
                        // without showing a toast, and the typed text stays in the field.
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            Toast.makeText(UserFeedbackActivity.this, "Thanks for the feedback", Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            showSendButton();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(UserFeedbackActivity.this, "Could not send feedback, please try again", Toast.LENGTH_SHORT).show();
                        showSendButton();
                    }
                });
            }
        });

        setupBackButton();
        refreshHeader();


    }

    /**
     * Sets the button's alpha back to 1 because the send click faded it to 0. The progress view is
     * hidden with GONE, and its alpha is left at 1.
     */
    private void showSendButton() {
        progressBar.setVisibility(View.GONE);
        sendButton.animate().alpha(1);
        sendButton.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed() {
        // Closes the screen immediately and leaves any typed feedback unsent.
        finish();
    }
}
