/*
 * Presents a single-choice list of reasons for disliking the app, plus a free-text row, and sends
 * the chosen reason to the server as feedback. onCreate wires every row's click handler to one
 * pattern: clearSelection resets all radio icons and hides the text field, then the row marks its
 * own icon, stores its reason in feedbackReason and updates the submit button through
 * setSubmitEnabled. The free-text row shows an EditText whose watcher rebuilds the reason from a
 * string resource plus the typed text. Submitting posts feedbackReason with device debug info and
 * closes the screen when the server's status check passes.
 */
package com.fenroza.app.features.account;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.DeviceInfo;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.common.activity.UserFeedbackActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class DontLikeAppFeedbackActivity extends LocationHeaderActivity {

    /**
     * Each row sends the reason set in its handler in onCreate, e.g. noFbAccountLayout sends the
     * nearby-people reason.
     */
    private View noFbAccountLayout;
    private View notSafeFbLayout;
    private View loginFailedLayout;
    private View appSlowLayout;
    private View batteryLayout;
    private View otherLayout;
    private View fbLoginLayout;
    private View notificationsLayout;

    /**
     * Radio indicators: pink_dot marks the chosen row, and clearSelection puts each one back to
     * the unselected drawable.
     */
    private ImageView noFbAccountIcon;
    private ImageView notSafeFbIcon;
    private ImageView loginFailedIcon;
    private ImageView appSlowIcon;
    private ImageView batteryIcon;
    private ImageView otherIcon;
    private ImageView fbLoginIcon;
    private ImageView notificationsIcon;

    /**
     * clearSelection hides the field and shows otherTextView in its place; choosing the free-text
     * row swaps them back. Typed text is never cleared, so it survives switching to another row
     * and back.
     */
    private EditText otherEditText;
    private TextView otherTextView;

    private View confirmView;
    private View reportIssueView;
    private ImageView titleIcon;
    private Button submitButton;
    private TextView backLoginTextView;
    /**
     * The text that submit sends; it starts empty and submit starts disabled, so nothing can be
     * sent before a row is chosen.
     */
    private String feedbackReason = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dont_like_app_feedback);

        noFbAccountLayout = findViewById(R.id.linear_layout_report_issue_no_fb_account);
        notSafeFbLayout = findViewById(R.id.linear_layout_report_issue_not_safe_fb_account);
        loginFailedLayout = findViewById(R.id.linear_layout_report_issue_login_failed);
        otherLayout = findViewById(R.id.linear_layout_report_issue_other);
        appSlowLayout = findViewById(R.id.linear_layout_report_app_slow);
        batteryLayout = findViewById(R.id.linear_layout_report_battery_drain);
        fbLoginLayout = findViewById(R.id.linear_layout_fb_login);
        notificationsLayout = findViewById(R.id.ll_too_many_notifications);

        // The handlers are registered before the icon views are looked up further down; that works
        // because a click can only run after onCreate returns, by which time every field is set.
        noFbAccountLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // clearSelection resets every radio icon and collapses the other-field, so it has to
                // run before this row is marked. Reversed, the selection would be cleared again.
                clearSelection();
                noFbAccountIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "Not enough people near me.";
                // The reason is a non-empty literal, so this branch always enables submit; the
                // same holds for each fixed-reason row below.
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        notSafeFbLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                notSafeFbIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "People are not accepting friend requests.";
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        loginFailedLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                loginFailedIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "I thought it was a dating app.";
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        appSlowLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                appSlowIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "App is slow.";
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        batteryLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                batteryIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "Battery consumption is high.";
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        fbLoginLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                fbLoginIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "Not comfortable using Facebook login.";
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        notificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                notificationsIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = "Too many notifications.";
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }
        });
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                otherIcon.setImageResource(R.drawable.pink_dot);
                // Takes the field's text as it stands, without the prefix the watcher adds:
                // leftover text "ads" gives reason "ads" until the next edit turns it into the
                // resource string plus "ads". An empty field leaves submit disabled.
                feedbackReason = otherEditText.getText().toString();
                otherTextView.setVisibility(View.GONE);
                otherEditText.setVisibility(View.VISIBLE);
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
                // Focus comes first so the keyboard requested next goes to this field;
                // SHOW_IMPLICIT makes it an implicit request, which the system may decline.
                otherEditText.requestFocus();
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(otherEditText, InputMethodManager.SHOW_IMPLICIT);
            }
        });


        noFbAccountIcon = (ImageView) findViewById(R.id.imageview_report_issue_no_fb_account);
        notSafeFbIcon = (ImageView) findViewById(R.id.imageview_report_issue_not_safe_fb_account);
        loginFailedIcon = (ImageView) findViewById(R.id.imageview_report_issue_login_failed);
        appSlowIcon = (ImageView) findViewById(R.id.imageview_report_app_slow);
        batteryIcon = (ImageView) findViewById(R.id.imageview_report_battery_drain);
        fbLoginIcon = (ImageView) findViewById(R.id.imageview_fb_login);
        otherIcon = (ImageView) findViewById(R.id.imageview_report_issue_other);
        notificationsIcon = (ImageView) findViewById(R.id.iv_too_many_notifications);

        otherEditText = (EditText) findViewById(R.id.edittext_report_issue_other);
        otherTextView = (TextView) findViewById(R.id.textview_report_issue_other);

        // Repeats the free-text row's selection steps without asking for the keyboard.
        otherEditText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clearSelection();
                otherTextView.setVisibility(View.GONE);
                otherEditText.setVisibility(View.VISIBLE);
                otherIcon.setImageResource(R.drawable.pink_dot);
                feedbackReason = otherEditText.getText().toString();
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
                otherEditText.requestFocus();
            }
        });

        otherEditText.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Rebuilds the reason on every edit as the report_issue_other string followed by
                // the typed text, e.g. prefix P and typed "ads" give P + "ads"; emptying the field
                // leaves the prefix alone.
                feedbackReason = getString(R.string.report_issue_other);
                if (s.length() > 0) {
                    feedbackReason += s.toString();
                }
                // The reason is empty only when both the resource string and the field are empty,
                // so if the resource has text, submit stays enabled after the field is cleared.
                if (feedbackReason.length() > 0) {
                    setSubmitEnabled(true);
                } else {
                    setSubmitEnabled(false);
                }
            }

            @Override
            public void  beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void  onTextChanged(CharSequence s, int start, int before, int count) {

            }
        });

        confirmView = findViewById(R.id.activity_report_issue_confirm_view);
        confirmView.setVisibility(View.GONE);
        reportIssueView = findViewById(R.id.activity_report_issue_view);
        titleIcon = (ImageView) findViewById(R.id.activity_report_issue_title_icon);
        submitButton = (Button) findViewById(R.id.activity_report_issue_submit);
        // Submit starts both disabled and unselected; setSubmitEnabled keeps the two states in
        // step afterwards.
        submitButton.setEnabled(false);
        submitButton.setSelected(false);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the reason at the moment of the tap.
                final String finalText = feedbackReason;
                String debugInfo = DeviceInfo.getDebugInfo();
                // Retrofit 1 delivers these callbacks on the Android main thread, so they can show
                // toasts and finish the activity directly.
                ApiClient.getMainService().sendFeedback(finalText, debugInfo, UserFeedbackActivity.DONT_LIKE_APP_TYPE, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        // The screen closes only when the status check passes. Otherwise nothing is
                        // shown and the screen stays open for another try. On network failure a
                        // message is shown and the screen stays open.
                        if (ApiClient.checkStatusPass(apiResponse,response)) {
                            Toast.makeText(DontLikeAppFeedbackActivity.this, "Thanks for the feedback", Toast.LENGTH_SHORT).show();
                            finish();
                        }

                    }

                    @Override
                    public void failure(RetrofitError error) {
                        Toast.makeText(DontLikeAppFeedbackActivity.this, "Could not send feedback. Please try again.", Toast.LENGTH_SHORT).show();
                    }
                });
            }
        });
        backLoginTextView = (TextView) findViewById(R.id.activity_report_issue_back_login_textview);
        backLoginTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Routes through onBackPressed so this link leaves with the same slide-down
                // animation as the back key.
                onBackPressed();
            }
        });
        final View rootView = findViewById(R.id.activity_report_issue_root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {

                // Hide the title icon while the soft keyboard takes up the screen
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();

                // 100dp in pixels, e.g. 200 at density 2.0; a 600-pixel difference exceeds it and
                // hides the icon, while the system bars alone must stay below it for the icon to
                // show.
                int minHeight = (int) (100 * getResources().getDisplayMetrics().density);

                if (heightDiff > minHeight) {
                    titleIcon.setVisibility(View.GONE);
                } else {
                    titleIcon.setVisibility(View.VISIBLE);
                }
            }
        });

        // Sets the starting state, every radio unselected and the field hidden behind its label;
        // it needs the icon and text views, so it runs after their lookups.
        clearSelection();

        setupBackButton();
    }

    @Override
    public void onBackPressed() {
        // overridePendingTransition must follow finish directly to apply to this exit: 0 gives the
        // screen underneath no enter animation, and this screen slides down.
        finish();
        overridePendingTransition(0, R.anim.layout_slide_down);
    }

    /**
     * Enabled and selected always change together, so the button's clickability and its selected
     * state never differ.
     */
    private void setSubmitEnabled(boolean enable) {
        if (enable) {
            submitButton.setEnabled(true);
            submitButton.setSelected(true);
        } else {
            submitButton.setEnabled(false);
            submitButton.setSelected(false);
        }
    }

    /**
     * Resets only the visuals: feedbackReason and the submit state are left for the caller, and
     * every click handler sets them right after calling this.
     */
    private void clearSelection() {

        noFbAccountIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        notSafeFbIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        loginFailedIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        otherIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        batteryIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        appSlowIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        fbLoginIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        notificationsIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        otherTextView.setVisibility(View.VISIBLE);
        otherEditText.setVisibility(View.GONE);
    }
}
