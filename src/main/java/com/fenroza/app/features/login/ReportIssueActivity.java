/*
 * Runs a login-issue report form: the user picks one of four options, types a description for two
 * of them, enters an email, and submits the report to the server. Each option's click listener
 * first calls clearSelection, which resets all four radio images and collapses both editors, then
 * marks its own option and sets issueText and issueDescription. TextWatchers on the two
 * description fields and the email field all apply one rule: submit is enabled only while
 * issueText and the email are both non-empty. Submitting sends a text summary plus device info
 * through ApiClient and shows a progress bar instead of the button; on a passing status the form
 * is swapped for the confirmation view.
 */
package com.fenroza.app.features.login;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.DeviceInfo;
import com.fenroza.app.LocationHeaderActivity;
import com.fenroza.app.application.FenrozaApp;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ReportIssueActivity extends LocationHeaderActivity {

    private ImageView titleIcon;

    private View noFbAccountLayout;
    private View notSafeFbAccountLayout;
    private View loginFailedLayout;
    private View otherLayout;

    private EditText otherEditText;
    private TextView otherIssueTextView;
    private EditText loginFailedEditText;
    private TextView loginFailedTextView;
    private EditText emailEditText;

    private ImageView noFbAccountImage;
    private ImageView notSafeFbAccountImage;
    private ImageView loginFailedImage;
    private ImageView otherImage;

    private Button submitButton;

    /**
     * The chosen issue: a fixed string for the first two options, or the typed text for the other
     * two. While it is empty, submit stays disabled.
     */
    private String issueText = "";
    /**
     * Label placed before issueText in the submitted summary. It is set only for the typed-text
     * options and reset to empty for the fixed ones.
     */
    private String issueDescription = "";

    private TextView backLoginTextView;

    /**
     * The two screens of this activity. confirmView is hidden in onCreate and shown only after a
     * send whose status check passes.
     */
    View reportView;
    View confirmView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_report_issue);

        noFbAccountLayout = findViewById(R.id.linear_layout_report_issue_no_fb_account);
        notSafeFbAccountLayout = findViewById(R.id.linear_layout_report_issue_not_safe_fb_account);
        loginFailedLayout = findViewById(R.id.linear_layout_report_issue_login_failed);
        otherLayout = findViewById(R.id.linear_layout_report_issue_other);

        // These lambdas use image and editor fields that are assigned further down. This works
        // because they run only on a click, after onCreate has returned.
        noFbAccountLayout.setOnClickListener(view -> {
            clearSelection();
            noFbAccountImage.setImageResource(R.drawable.pink_dot);
            issueText = getString(R.string.report_issue_no_fb_account);
            issueDescription = "";
            // Example: with an option chosen but the email field empty, the button stays disabled;
            // typing an email then enables it through the email watcher.
            if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                setSubmitEnabled(true);
            else setSubmitEnabled(false);
        });

        notSafeFbAccountLayout.setOnClickListener(view -> {
            clearSelection();
            notSafeFbAccountImage.setImageResource(R.drawable.pink_dot);
            issueText = getString(R.string.report_issue_not_safe_fb_login);
            issueDescription = "";
            if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                setSubmitEnabled(true);
            else setSubmitEnabled(false);
        });

        loginFailedLayout.setOnClickListener(view -> {
            clearSelection();
            loginFailedImage.setImageResource(R.drawable.pink_dot);
            // issueText is read from the editor's current content, and clearSelection hides the
            // editor without clearing it. So if the user types "timeout", picks another option and
            // comes back, issueText is "timeout" again.
            issueText = loginFailedEditText.getText().toString();
            loginFailedTextView.setVisibility(View.GONE);
            loginFailedEditText.setVisibility(View.VISIBLE);
            issueDescription = getString(R.string.report_issue_login_failed);

            if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                setSubmitEnabled(true);
            else setSubmitEnabled(false);

            // The editor is made visible above, so it can take focus and receive the implicit
            // keyboard request.
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            loginFailedEditText.requestFocus();
            imm.showSoftInput(loginFailedEditText, InputMethodManager.SHOW_IMPLICIT);
        });

        otherLayout.setOnClickListener(view -> {
            clearSelection();
            otherImage.setImageResource(R.drawable.pink_dot);
            issueText = otherEditText.getText().toString();
            otherIssueTextView.setVisibility(View.GONE);
            otherEditText.setVisibility(View.VISIBLE);
            issueDescription = getString(R.string.report_issue_other);

            if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                setSubmitEnabled(true);
            else setSubmitEnabled(false);

            otherEditText.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.showSoftInput(otherEditText, InputMethodManager.SHOW_IMPLICIT);
        });

        noFbAccountImage = (ImageView) findViewById(R.id.imageview_report_issue_no_fb_account);
        notSafeFbAccountImage = (ImageView) findViewById(R.id.imageview_report_issue_not_safe_fb_account);
        loginFailedImage = (ImageView) findViewById(R.id.imageview_report_issue_login_failed);
        otherImage = (ImageView) findViewById(R.id.imageview_report_issue_other);

        otherEditText = (EditText) findViewById(R.id.edittext_report_issue_other);
        otherIssueTextView = (TextView) findViewById(R.id.textview_report_issue_other);

        loginFailedEditText = (EditText) findViewById(R.id.edittext_report_issue_login_failed);
        loginFailedTextView = (TextView) findViewById(R.id.textview_report_issue_login_failed);

        // clearSelection hides this field, so it must be made visible again after that call.
        loginFailedEditText.setOnClickListener(view -> {
            clearSelection();
            loginFailedTextView.setVisibility(View.GONE);
            loginFailedEditText.setVisibility(View.VISIBLE);
            loginFailedImage.setImageResource(R.drawable.pink_dot);

            issueText = loginFailedEditText.getText().toString();
            if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                setSubmitEnabled(true);
            else setSubmitEnabled(false);
            loginFailedEditText.requestFocus();
        });

        // Keeps issueText in step with the typed text after every edit. Editing is only possible
        // while this field is visible, that is, while its option is selected.
        loginFailedEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // issueText is reset first so that deleting all the text leaves it empty, which
                // disables submit.
                issueText = "";
                if (s.length() > 0) issueText = s.toString();

                if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                    setSubmitEnabled(true);
                else setSubmitEnabled(false);
            }
        });

        otherEditText.setOnClickListener(view -> {
            clearSelection();
            otherIssueTextView.setVisibility(View.GONE);
            otherEditText.setVisibility(View.VISIBLE);
            otherImage.setImageResource(R.drawable.pink_dot);
            issueText = otherEditText.getText().toString();

            if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                setSubmitEnabled(true);
            else setSubmitEnabled(false);
            otherEditText.requestFocus();
        });
        otherEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Same reset as the login-failed watcher: an emptied field gives an empty
                // issueText and a disabled button.
                issueText = "";
                if (s.length() > 0) issueText = s.toString();

                if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                    setSubmitEnabled(true);
                else setSubmitEnabled(false);
            }
        });

        confirmView = findViewById(R.id.activity_report_issue_confirm_view);
        confirmView.setVisibility(View.GONE);

        reportView = findViewById(R.id.activity_report_issue_view);
        titleIcon = (ImageView) findViewById(R.id.activity_report_issue_title_icon);

        // The email watcher does not touch issueText. It only re-checks whether both values are
        // non-empty.
        emailEditText = (EditText) findViewById(R.id.activity_report_issue_email);
        emailEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                if (issueText.length() > 0 && emailEditText.getText().toString().length() > 0)
                    setSubmitEnabled(true);
                else setSubmitEnabled(false);
            }
        });

        submitButton = (Button) findViewById(R.id.activity_report_issue_submit);
        // The button starts disabled, because no option is chosen yet. The selected state mirrors
        // the enabled state, as in setSubmitEnabled.
        submitButton.setEnabled(false);
        submitButton.setSelected(false);
        submitButton.setOnClickListener(view -> {
            String deviceInfo = DeviceInfo.getDebugInfo();

            // Takes the name of the first account whose type is "com.google"; possibleEmail stays
            // empty when there is none.
            Account[] accounts = AccountManager.get(ReportIssueActivity.this).getAccounts();
            String possibleEmail = "";
            for (Account account : accounts) {
                if (account.type.equals("com.google")) {
                    possibleEmail = account.name;
                    break;
                }
            }

            // The summary has the form "Issue Info:\n Email: <email>\n Issue Desc:
            // <issueDescription> :-<issueText>". For the fixed options issueDescription is empty,
            // so the second line ends in " :-" followed by the option text.
            String issueInfo = "Issue Info:\n Email: " + emailEditText.getText().toString() + "";
            issueInfo += "\n Issue Desc: " + issueDescription + " :-" + issueText;

            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(emailEditText.getWindowToken(), 0);

            // The button is hidden until the callback runs, so a second tap cannot send the report
            // twice.
            findViewById(R.id.progressbar).setVisibility(View.VISIBLE);
            submitButton.setVisibility(View.GONE);

            // The report is tagged "FB_LOGIN". Both callbacks change views, so they are expected
            // to run on the main thread.
            ApiClient.getMainService().sendFeedback(issueInfo, deviceInfo, "FB_LOGIN", new Callback() {
                @Override
                public void success(Object o, Response response) {
                    // A successful HTTP response alone is not enough; checkStatusPass must also
                    // accept the body. If it fails, the button comes back without any message,
                    // while a network failure also shows a toast.
                    if (ApiClient.checkStatusPass((JsonElement) o, response)) {
                        reportView.setVisibility(View.GONE);
                        confirmView.setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.progressbar).setVisibility(View.GONE);
                        submitButton.setVisibility(View.VISIBLE);
                    }
                }

                @Override
                public void failure(RetrofitError error) {
                    FenrozaApp.showToast(ReportIssueActivity.this, "Could not send feedback, please try again");
                    findViewById(R.id.progressbar).setVisibility(View.GONE);
                    submitButton.setVisibility(View.VISIBLE);
                }
            });

            // The tracking event is recorded as soon as the request is started, whatever the
            // outcome of the send.
            HashMap<String, String> events = new HashMap<>();
            events.put("issue_text", issueText);
            FenrozaApp.trackEvent("Signin_Report_Issue", events);
        });

        backLoginTextView = (TextView) findViewById(R.id.activity_report_issue_back_login_textview);
        backLoginTextView.setOnClickListener(view -> onBackPressed());


        // Hide the title icon while the soft keyboard takes up screen space.
        final View rootView = findViewById(R.id.activity_report_issue_root_view);
        // Runs on every layout pass. heightDiff is how much shorter this view is than the window's
        // root view, and that gap is taken as keyboard height. The threshold is 100 dp in pixels:
        // at density 3.0 it is 300 px, so a 700 px gap hides the icon and a 0 px gap shows it
        // again.
        rootView.getViewTreeObserver().addOnGlobalLayoutListener(() -> {
            int heightDiff = rootView.getRootView().getHeight() - rootView.getHeight();
            int contentViewTop = (int) (100 * getResources().getDisplayMetrics().density);
            if (heightDiff > contentViewTop) {
                titleIcon.setVisibility(View.GONE);
            } else {
                titleIcon.setVisibility(View.VISIBLE);
            }
        });

        // Sets the starting state, with all options unselected and both editors collapsed behind
        // their labels. It must run after every view field above has been assigned.
        clearSelection();
        setupBackButton();
    }

    @Override
    public void onBackPressed() {
        finish();
        overridePendingTransition(0, R.anim.layout_slide_down);
    }

    /**
     * Keeps the enabled and selected states in step, so the button's look always matches whether
     * it can be pressed.
     */
    private void setSubmitEnabled(boolean enabled) {
        if (enabled) {
            submitButton.setEnabled(true);
            submitButton.setSelected(true);
        } else {
            submitButton.setEnabled(false);
            submitButton.setSelected(false);
        }
    }

    /**
     * Only resets the visuals. It does not clear issueText or the typed text, so every caller sets
     * issueText itself right after this call.
     */
    private void clearSelection() {
        noFbAccountImage.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        notSafeFbAccountImage.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        loginFailedImage.setImageResource(R.drawable.opinion_card_unselected_radio_button);
        otherImage.setImageResource(R.drawable.opinion_card_unselected_radio_button);

        otherIssueTextView.setVisibility(View.VISIBLE);
        otherEditText.setVisibility(View.GONE);

        loginFailedTextView.setVisibility(View.VISIBLE);
        loginFailedEditText.setVisibility(View.GONE);
    }
}
