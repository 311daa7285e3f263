/*
 * Shows a modal dialog where the user types a message and sends a chat request to the user held in
 * the public user field, through the main API service. The caller must set user before send is
 * tapped, because its id is read when the button is clicked. listener is optional: it gets onSend
 * before the request starts, and onError if the call fails or the response does not pass the
 * status check. The dialog dismisses itself right after the request is fired, so results arrive
 * after it is gone. Cancel only dismisses.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.fenroza.app.datamodel.User;
import com.google.gson.JsonElement;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public final class ChatRequestDialog extends Dialog {

    public ChatRequestListener listener;
    public User user;
    private Button sendButton, cancelButton;
    private EditText messageInput;
    private TextView titleView;

    public ChatRequestDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With cancel disabled, back presses and outside touches leave the dialog open, so the two
        // buttons are the only ways to close it.
        setCancelable(false);
        // Must run before setContentView, because window features cannot be requested once content
        // is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.popup_chat_request_new);

        sendButton = (Button) findViewById(R.id.btn_send);
        cancelButton = (Button) findViewById(R.id.btn_cancel);

        titleView = (TextView) findViewById(R.id.tv_add_friend_title);
        Typeface titleTypeface = titleView.getTypeface();
        titleView.setTypeface(titleTypeface, Typeface.BOLD);

        messageInput = (EditText) findViewById(R.id.edittext_message);

        sendButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // onSend fires before the network call, so it marks the attempt, not a successful
                // send.
                if(listener != null) {
                    listener.onSend();
                }
                String message = messageInput.getText().toString();
                ApiClient.getMainService().requestChat(user.id, message, new Callback() {
                    @Override
                    public void success(Object o, Response response) {
                        JsonElement apiResponse = (JsonElement) o;
                        if (!ApiClient.checkStatusPass(apiResponse, response)) {
                            if(listener != null)
                                listener.onError();
                        }
                    }

                    @Override
                    public void failure(RetrofitError error) {
                        if(listener != null)
                            listener.onError();
                    }
                });
                // Dismissed without waiting for the callback, so a later onError reaches the
                // listener after the dialog is already closed.
                dismiss();
            }
        });

        cancelButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }

    /**
     * A successful request produces no callback at all, and onError may arrive after dismissal.
     */
    public interface ChatRequestListener {
        void onSend();
        void onError();
    }

}
