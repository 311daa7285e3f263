/*
 * Modal dialog that asks for an email address, checks its format locally and sends it with
 * updateEmail. A subclass receives the address through onEmailSaved once the server accepts it.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.EditText;

import com.fenroza.app.application.FenrozaApp;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class EmailDialog extends Dialog {

    public EmailDialog(final Context context) {
        super(context);

        requestWindowFeature(Window.FEATURE_NO_TITLE);

        setContentView(R.layout.update_email_popup);
        setCancelable(false);

        final EditText editText_email = (EditText) findViewById(R.id.edittext_set_email);
        findViewById(R.id.btnSave).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Trimming makes whitespace-only input count as empty.
                final String email = editText_email.getText().toString().trim();
                if (email.length() == 0) {
                    FenrozaApp.showMessage(getContext(), "Please enter the email address");
                    return;
                }
                Pattern emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE);
                Matcher matcher = emailPattern.matcher(email);
                if (!matcher.find()) {
                    FenrozaApp.showMessage(getContext(), "Invalid email address");
                    return;
                }

                // Reported once the server confirms. The preference is stored and the dialog
                // closes only on a passing response.
                ApiClient.getMainService().updateEmail(email, new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement apiResponse, Response response) {
                        // There is no else branch, so a failing status shows no message and leaves
                        // the dialog open.
                        if (ApiClient.checkStatusPass(apiResponse, response)) {
                            UserPreferences.editor.putString("email", email).commit();
                            onEmailSaved(email);
                            dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError retrofitError) {
                        // The dialog stays open, so Save can be pressed again.
                        FenrozaApp.showMessage(getContext(), "Could not update the email address, please try again");
                    }
                });
            }
        });
        findViewById(R.id.btnCancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dismiss();
            }
        });
    }

    /**
     * Runs after the address is stored and just before the dialog closes.
     */
    public abstract void onEmailSaved(String email);
}
