/*
 * Non-cancelable dialog that lets a deactivated user either reactivate the account or cancel.
 * Subclasses supply onCancelled and onReactivated. A Cancel tap calls onCancelled straight away. A
 * Reactivate tap sends a reactivation request and reports its outcome through those two methods.
 * On a passing reply, the stored deactivated flag is cleared before onReactivated runs.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.custom.emoji.EmojiconTextView;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public abstract class ActivateAccountDialog extends Dialog implements android.view.View.OnClickListener {

    /**
     * Built once in the constructor from a string resource and the user's full name, then reused
     * as the success message after reactivation.
     */
    private String popupTitle;

    public ActivateAccountDialog(Context context) {
        super(context);
        // With cancel disabled, back presses and outside taps leave the dialog open, so one of the
        // two buttons must be used.
        setCancelable(false);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_activate_account);
        Button cancel = (Button) findViewById(R.id.btn_popup_cancel_acc);
        Button reactivate = (Button) findViewById(R.id.btn_popup_reactivate_acc);
        TextView textview_popup_delete_acc_title = (TextView) findViewById(R.id.textview_popup_delete_acc_title);
        popupTitle = context.getString(R.string.popup_deactivate_account_title, UserPreferences.getFullName());
        textview_popup_delete_acc_title.setText(popupTitle);
        EmojiconTextView textview_message = (EmojiconTextView) findViewById(R.id.textview_message);
        textview_message.setText("You had deactivated your account.\n\n To reactivate your account, just tap on 'Reactivate' and you will be able to use Rove like you used to \uD83D\uDE0A");
        reactivate.setOnClickListener(this);
        cancel.setOnClickListener(this);
    }

    /**
     * Called on a Cancel tap and also when the reactivation request fails.
     */
    public abstract void onCancelled();

    public abstract void onReactivated();

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_popup_cancel_acc: {
                FenrozaApp.trackEvent("Reactivate_Acc_Cancel");
                onCancelled();
            }
            break;
            case R.id.btn_popup_reactivate_acc: {
                FenrozaApp.trackEvent("Reactivate_Acc");
                // onReactivated runs only when the server reports a passing status. On failure,
                // onCancelled runs.
                ApiClient.getMainService().reactivateAccount(new Callback<JsonElement>() {
                    @Override
                    public void success(JsonElement response, Response r) {
                        // A reply that arrives but does not pass calls neither abstract method.
                        if (ApiClient.checkStatusPass(response, r)) {
                            FenrozaApp.trackEvent("Reactivate_Acc_Success");
                            // commit writes the flag synchronously, so it is stored before
                            // onReactivated runs.
                            UserPreferences.editor.putBoolean("KEY_IS_DEACTIVATED", false).commit();
                            onReactivated();
                            FenrozaApp.showMessage(getContext(), popupTitle);
                            dismiss();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        onCancelled();
                    }
                });
            }
            break;
        }
        // Runs for either button, so the dialog closes right after the request is sent, and the
        // callbacks above run once it is already dismissed.
        dismiss();
    }
}
