/*
 * Shows a non-cancelable, two-step dialog for deactivating the signed-in account. The first step
 * shows an info view with YES and NO; YES sets confirmStep, and updateViews swaps in a feedback
 * view whose CONFIRM button stays disabled until the feedback text is non-empty. Pressing CONFIRM
 * records an analytics event and sends the feedback to the deactivation endpoint, and both buttons
 * stay disabled until the callback answers. The confirmStep flag is the state shared by the
 * confirm handler, the text watcher and updateViews, and updateViews needs the view fields to be
 * looked up first.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import java.util.HashMap;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The step flag only ever moves from false to true, so once the confirm step is shown the dialog
 * stays in it until the cancel button dismisses it.
 */
public final class DeleteAccountDialog extends Dialog {
    /**
     * Kept from the constructor so the success callback can pass it to the logout call.
     */
    Context context;
    private Button confirmButton;
    private Button cancelButton;
    private boolean confirmStep = false;
    private TextView titleView;
    private EditText feedbackField;
    private View infoView;
    private View confirmView;

    public DeleteAccountDialog(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    protected final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancel disabled the back key does not close the dialog, so the cancel button's
        // dismiss is the only way to close it.
        this.setCancelable(false);
        // Android requires window features to be requested before the content view is set, so
        // these two calls must stay in this order.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_delete_account);

        confirmButton = (Button) findViewById(R.id.btn_popup_delete_acc_yes);
        cancelButton = (Button) findViewById(R.id.btn_popup_delete_acc_no);
        titleView = (TextView) findViewById(R.id.textview_popup_delete_acc_title);
        feedbackField = (EditText) findViewById(R.id.edittext_popup_delete_acc_feedback);
        infoView = findViewById(R.id.linear_layout_popup_delete_infoview);
        confirmView = findViewById(R.id.linear_layout_popup_delete_confirmview);

        // Must follow the lookups above, because updateViews dereferences every view field. With
        // confirmStep still false it renders the info step.
        updateViews();

        confirmButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // The same button serves both steps: the first press only advances to the confirm
                // step, and the second press sends the request.
                if (confirmStep) {
                    v.setEnabled(false);
                    HashMap<String, String> analyticsKeyValues = new HashMap<String, String>();
                    // The stored auth type and session count go into the Deactivate event before
                    // the request is sent, so the event is recorded whether or not deactivation
                    // succeeds.
                    analyticsKeyValues.put("auth_type", UserPreferences.getSharedPreferences().getString("auth_type", ""));
                    analyticsKeyValues.put("num_sessions", UserPreferences.getSessionCount().toString());
                    FenrozaApp.trackEvent("Deactivate", analyticsKeyValues);

                    /* call delete api here */
                    String feedback = feedbackField.getText().toString();
                    Callback<JsonElement> cb = new Callback<JsonElement>() {
                        @Override
                        public final void success(JsonElement apiResponse, Response response) {
                            // The user is logged out only when the request succeeds. A failure
                            // re-enables the buttons and tells the user.
                            UserPreferences.logout(context);
                        }

                        @Override
                        public final void failure(RetrofitError error) {
                            confirmButton.setEnabled(true);
                            cancelButton.setEnabled(true);
                            Toast.makeText(getContext(), "Your account could not be deactivated. Please try again.", Toast.LENGTH_LONG).show();
                        }
                    };
                    // The call is asynchronous, so the lines below run at once, before either
                    // callback.
                    ApiClient.getMainService().deactivateAccount(feedback, cb);

                    // Both buttons stay disabled while the request is pending, so it cannot be sent
                    // twice.
                    confirmButton.setEnabled(false);
                    cancelButton.setEnabled(false);
                    Toast.makeText(getContext(), "Your account will be deactivated in 48 hours", Toast.LENGTH_LONG).show();
                } else {
                    // show confirm view
                    confirmStep = true;
                    updateViews();
                }
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View v) {
                dismiss();
            }
        });

        feedbackField.addTextChangedListener(new TextWatcher() {

            @Override
            public final void afterTextChanged(Editable s) {
                // Only the confirm step ties the button to the text. For example, typing one
                // character enables the button in the accent colour, and deleting back to empty
                // disables it and turns it grey. In the info step, typing changes nothing.
                if (confirmStep == true) {
                    if (s.length() > 0) {
                        confirmButton.setEnabled(true);
                        confirmButton.setTextColor(Color.parseColor("#00b7d8"));
                    } else {
                        confirmButton.setEnabled(false);
                        confirmButton.setTextColor(Color.parseColor("#cccccc"));
                    }
                }
            }

            @Override
            public final void beforeTextChanged(CharSequence s, int start,
                                                int count, int after) {
            }

            @Override
            public final void onTextChanged(CharSequence s, int start,
                                            int before, int count) {

            }
        });
    }

    private void updateViews() {
        if (confirmStep) {
            infoView.setVisibility(View.GONE);
            confirmView.setVisibility(View.VISIBLE);
            titleView.setText(R.string.popup_delete_acc_title_confirm);
            confirmButton.setText("CONFIRM");
            // The confirm step always starts with CONFIRM disabled and grey; only the text watcher
            // turns it on.
            confirmButton.setEnabled(false);
            confirmButton.setTextColor(Color.parseColor("#cccccc"));
            cancelButton.setText("CLOSE");
            feedbackField.requestFocus();
            // The soft keyboard is requested 400 ms later through a Handler on the calling
            // thread's looper, after focus has already moved to the feedback field.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager) getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(feedbackField, 0);
                }
            }, 400);
        } else {
            // This branch runs only from onCreate, because confirmStep is never reset to false.
            infoView.setVisibility(View.VISIBLE);
            confirmView.setVisibility(View.GONE);
            titleView.setText(R.string.popup_delete_acc_title);
            confirmButton.setText("YES");
            cancelButton.setText("NO");
        }
    }
}
