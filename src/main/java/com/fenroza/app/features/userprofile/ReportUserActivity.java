/*
 * Shows a screen for reporting another user, where the user picks one of seven reasons or types
 * their own under "other", then sends either a plain report or a report-and-block. Each reason
 * row's click handler calls clearSelection() to reset every radio icon and collapse the free-text
 * input, marks its own icon, and stores a readable issueDescription plus an issueKey. These two
 * fields are the state the buttons read later. Both buttons refuse to send while issueDescription
 * is empty, send it with the reported user's id through ApiClient, log tracking events carrying
 * issueKey, and close the screen only once the server call succeeds.
 */
package com.fenroza.app.features.userprofile;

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

import com.fenroza.app.ApiClient;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.datamodel.User;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.UserBlockedEvent;
import com.rove.travel.app.R;

import java.util.HashMap;
import java.util.Map;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportUserActivity extends LocationHeaderActivity {

    private ImageView notAcceptingIcon;
    private ImageView offensiveIcon;
    private ImageView annoyingIcon;
    private ImageView otherIcon;
    private ImageView promotionalIcon;
    private ImageView fakeIcon;
    private ImageView wrongInfoIcon;

    private EditText otherIssueInput;
    private TextView otherIssueLabel;

    /**
     * Both fields start empty, so pressing either button before any choice only shows the "Please
     * pick an issue" toast. issueDescription is what goes to the server, while issueKey only goes
     * into the tracking data.
     */
    private String issueDescription = "";
    private String issueKey = "";
    private Button submitButton;
    private Button reportAndBlockButton;

    private View issueView;
    private View confirmView;
    private TextView backLoginText;
    private ImageView titleIcon;

    private View notAcceptingLayout;
    private View offensiveLayout;
    private View annoyingLayout;
    private View promotionalLayout;
    private View wrongInfoLayout;
    private View fakeLayout;
    private View otherLayout;
    /**
     * Filled from the launching intent; the title, both buttons and tracking all dereference it,
     * so the caller must pass user_obj.
     */
    private User user;
    /**
     * Stays null when the blocked_by_id extra is absent; report-and-block compares it with the
     * signed-in user's id before sending.
     */
    private String blockedById;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_user);

        Bundle bundle = getIntent().getExtras();
        if (getIntent().getParcelableExtra("user_obj") != null)
            user = (User) bundle.get("user_obj");
        if (getIntent().getStringExtra("blocked_by_id") != null)
            blockedById = bundle.getString("blocked_by_id");

        // When firstName is empty the title keeps the text from the layout.
        if (user.firstName.length() > 0)
            ((TextView) findViewById(R.id.textview_report_user_title)).setText("What's the issue with " + user.firstName + "?");

        annoyingLayout = findViewById(R.id.linear_layout_report_issue_annoying);
        notAcceptingLayout = findViewById(R.id.linear_layout_report_issue_not_accepting_request);
        offensiveLayout = findViewById(R.id.linear_layout_report_issue_share_offensive);
        fakeLayout = findViewById(R.id.linear_layout_report_user_fake);
        promotionalLayout = findViewById(R.id.linear_layout_report_promotional_purpose);
        wrongInfoLayout = findViewById(R.id.linear_layout_report_wrong_info);
        otherLayout = findViewById(R.id.linear_layout_report_issue_other);


        annoyingIcon = (ImageView) findViewById(R.id.imageview_report_issue_annoying);
        notAcceptingIcon = (ImageView) findViewById(R.id.imageview_report_issue_not_accepting_request);
        offensiveIcon = (ImageView) findViewById(R.id.imageview_report_issue_share_offensive);
        fakeIcon = (ImageView) findViewById(R.id.imageview_report_issue_user_fake);
        promotionalIcon = (ImageView) findViewById(R.id.imageview_report_promotional_purpose);
        wrongInfoIcon = (ImageView) findViewById(R.id.imageview_report_wrong_info);
        otherIcon = (ImageView) findViewById(R.id.imageview_report_issue_other);


        // The six fixed-reason rows share one pattern: clear everything, give this row's icon the
        // pink dot, then set a fixed description and key. Clearing first keeps exactly one icon
        // marked.
        notAcceptingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                notAcceptingIcon.setImageResource(R.drawable.pink_dot);
                ReportUserActivity.this.issueDescription = "They're not accepting my friend request.";
                ReportUserActivity.this.issueKey = "Not_Accepting_Friend_Req";
            }
        });

        offensiveLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                offensiveIcon.setImageResource(R.drawable.pink_dot);
                ReportUserActivity.this.issueDescription = "They're sharing inappropriate or offensive posts.";
                ReportUserActivity.this.issueKey = "Sharing_Inappropriate_Posts";
            }
        });

        annoyingLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                annoyingIcon.setImageResource(R.drawable.pink_dot);
                ReportUserActivity.this.issueDescription = "This person is annoying me.";
                ReportUserActivity.this.issueKey = "Annoying_Me";
            }
        });

        fakeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                fakeIcon.setImageResource(R.drawable.pink_dot);
                ReportUserActivity.this.issueDescription = "This is a fake account.";
                ReportUserActivity.this.issueKey = "Fake_Account";
            }
        });

        promotionalLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                promotionalIcon.setImageResource(R.drawable.pink_dot);
                ReportUserActivity.this.issueDescription = "They're using it for promotional purposes.";
                ReportUserActivity.this.issueKey = "Promoting_Purpose";
            }
        });

        wrongInfoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                wrongInfoIcon.setImageResource(R.drawable.pink_dot);
                ReportUserActivity.this.issueDescription = "They've given wrong personal info.";
                ReportUserActivity.this.issueKey = "Wrong_Personal_Info";
            }
        });

        // Unlike the fixed rows, the description here is whatever already sits in the input,
        // without the resource prefix the text watcher adds. With "spam" left in the field it
        // becomes just "spam" until the text changes again; with an empty field it stays empty,
        // and the buttons reject it.
        otherLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                issueKey = "Other_Issues";
                otherIcon.setImageResource(R.drawable.pink_dot);
                issueDescription = otherIssueInput.getText().toString();
                otherIssueLabel.setVisibility(View.GONE);
                otherIssueInput.setVisibility(View.VISIBLE);
                otherIssueInput.requestFocus();
                // Opens the soft keyboard on the now-visible input so the user can type straight
                // away.
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.showSoftInput(otherIssueInput, InputMethodManager.SHOW_IMPLICIT);
            }
        });

        // The listeners above read these fields only on click, so assigning them after registering
        // is fine. They must still be set before clearSelection() runs at the end of onCreate.
        otherIssueInput = (EditText) findViewById(R.id.edittext_report_issue_other);
        otherIssueLabel = (TextView) findViewById(R.id.textview_report_issue_other);
        // Tapping the input repeats the "other" selection, because clearSelection() collapsed it
        // first.
        otherIssueInput.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                clearSelection();
                otherIssueLabel.setVisibility(View.GONE);
                otherIssueInput.setVisibility(View.VISIBLE);
                otherIcon.setImageResource(R.drawable.pink_dot);
                issueDescription = otherIssueInput.getText().toString();
                otherIssueInput.requestFocus();
            }
        });
        // Only afterTextChanged does any work, and it runs on every edit, so the last keystroke
        // always decides the description while "other" is in use.
        otherIssueInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // While anything is typed, the description is the resource text plus a space
                // plus the input; once the field is cleared it is empty again.
                issueDescription = "";
                if (s.length() > 0) {
                    issueDescription = getString(R.string.report_issue_other) + " " + s.toString();
                }
            }
        });

        // The confirmation view starts hidden; only the issue list is shown when the screen opens.
        confirmView = findViewById(R.id.activity_report_issue_confirm_view);
        confirmView.setVisibility(View.GONE);

        issueView = findViewById(R.id.activity_report_issue_view);
        titleIcon = (ImageView) findViewById(R.id.activity_report_issue_title_icon);
        submitButton = (Button) findViewById(R.id.activity_report_issue_submit);

        reportAndBlockButton = (Button) findViewById(R.id.activity_report_and_block_submit);
        reportAndBlockButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // If the extra was absent, blockedById is null and the empty-string test lets the
                // id comparison run. A match means the current user is the blocker already
                // recorded, so nothing is sent.
                if (!"".equals(blockedById)) {
                    if (UserPreferences.getUserId().equals(blockedById)) {
                        FenrozaApp.showToast(ReportUserActivity.this, "You have already blocked " + user.firstName);
                        return;
                    }
                }
                // Same empty-description guard as the plain submit button.
                if (issueDescription.length() > 0) {
                    // The report-and-block event is tracked here.
                    trackEvent("Report_And_Block_User");
                    FenrozaApp.trackEvent("Report_And_Block_User");

                    // The toast, the blocked event and finish() wait until the server accepts the
                    // report; on failure the screen stays open so the user can try again.
                    ApiClient.getMainService().reportUser(user.id, issueDescription, new Callback() {
                        @Override
                        public void success(Object object, Response response) {
                            FenrozaApp.showToast(ReportUserActivity.this, "You've reported and blocked " + user.firstName + "!");
                            // Posted on the app's event bus so subscribers elsewhere can react to
                            // the block once the report has gone through.
                            FenrozaApp.eventBus.post(new UserBlockedEvent());
                            finish();
                        }

                        @Override
                        public void failure(RetrofitError error) {
                            FenrozaApp.showToast(ReportUserActivity.this, "Couldn't send the report. Please try again.");
                        }
                    });
                } else {
                    FenrozaApp.showToast(ReportUserActivity.this, "Please pick an issue to report");
                }
            }
        });

        // sendReport(false) makes sendReport do its own tracking, toast and finish.
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (issueDescription.length() > 0) {
                    sendReport(false);
                } else {
                    FenrozaApp.showToast(ReportUserActivity.this, "Please pick an issue to report");
                }
            }
        });

        backLoginText = (TextView) findViewById(R.id.activity_report_issue_back_login_textview);
        backLoginText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        // Hide the title icon while the soft keyboard takes up screen space.
        final View rootView = findViewById(R.id.activity_report_issue_root_view);
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Compares the window's full height with the root view's height. With density 2.0
                // the threshold is 200 px; a 1920 px window and an 1100 px root view give 820 >
                // 200, so the keyboard is taken to be open and the icon is hidden.
                int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
                int contentViewTop = (int) (100 * getResources().getDisplayMetrics().density);

                if (heightDiff > contentViewTop) {
                    titleIcon.setVisibility(View.GONE);
                } else {
                    titleIcon.setVisibility(View.VISIBLE);
                }
            }
        });
        // Runs last so every icon starts unselected and the "other" input starts collapsed; by now
        // every icon, the label and the input have been found, which clearSelection needs.
        clearSelection();
        setupBackButton();
    }

    @Override
    public void onBackPressed() {
        // Closes the screen directly instead of going through the default back handling.
        finish();
    }

    // Resets every option to unselected and collapses the free-text input.
    private void clearSelection() {
        notAcceptingIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        offensiveIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        annoyingIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        otherIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        promotionalIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        fakeIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        wrongInfoIcon.setImageResource(R.drawable.opinion_card_unselected_radio_button);

        // Leaves issueDescription and issueKey untouched, since each caller sets them right after.
        // The hidden input also keeps its text, which is why picking "other" again reuses it.
        otherIssueLabel.setVisibility(View.VISIBLE);
        otherIssueInput.setVisibility(View.GONE);
    }

    /**
     * When callFromReportBlock is true, this only sends the report; the caller tracks, toasts and
     * finishes. When it is false, it tracks first and finishes once the server accepts the report;
     * on failure the screen stays open so the user can try again.
     */
    private void sendReport(final boolean callFromReportBlock) {
        if (!callFromReportBlock) {
            trackEvent("Report_User");
            FenrozaApp.trackEvent("Report_User");
        }
        // The callback runs after the request completes, so a quick second tap can send another
        // report before this one finishes.
        ApiClient.getMainService().reportUser(user.id, issueDescription, new Callback() {
            @Override
            public void success(Object object, Response response) {
                if (!callFromReportBlock) {
                    FenrozaApp.showToast(ReportUserActivity.this, "You've reported " + user.firstName + "!");
                    finish();
                }
            }

            @Override
            public void failure(RetrofitError error) {
                if (!callFromReportBlock) {
                    FenrozaApp.showToast(ReportUserActivity.this, "Couldn't send the report. Please try again.");
                }
            }
        });

    }

    /**
     * Builds the event properties: reason from issueKey, from_gender from the stored gender
     * preference (empty when unset), and to_gender only when the reported user's gender is known,
     * both lowercased. For example, a stored "Male" and a user gender "Female" give "male" and
     * "female".
     */
    private void trackEvent(String key) {
        Map eventData = new HashMap<>();
        eventData.put("reason", issueKey);
        eventData.put("from_gender", UserPreferences.getSharedPreferences().getString("gender", "").toLowerCase());
        if (user != null && user.gender != null) {
            eventData.put("to_gender", user.gender.toLowerCase());
        }
        // Callers also fire a separate event with the same key and no properties, so each report
        // produces two tracked events.
        FenrozaApp.trackEvent(key, eventData);
    }
}
