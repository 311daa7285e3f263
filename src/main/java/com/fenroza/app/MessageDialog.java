/*
 * A titleless dialog built from the dialog_message layout, whose header, body and OK views it
 * finds once in the constructor. Subclasses supply onOkClicked. The setters may change the texts
 * at any time, and showWithText sets header and body before showing.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.rove.travel.app.R;

/**
 * A message with a header, a body and one OK button. OK runs onOkClicked, then closes the dialog.
 */
public abstract class MessageDialog extends Dialog {

    public TextView headerView;
    public TextView bodyView;
    Button okButton;

    public MessageDialog(Context context) {
        super(context);
        // The window accepts requestWindowFeature only before content is set, so this call has to
        // stay ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_message);
        headerView = (TextView) findViewById(R.id.message_dialog_header);
        bodyView = (TextView) findViewById(R.id.message_dialog_body);
        okButton = (Button) findViewById(R.id.message_dialog_ok);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // onOkClicked runs before dismiss, so the subclass still sees the dialog and its
                // views while it handles the press.
                onOkClicked();
                dismiss();
            }
        });
    }

    public abstract void onOkClicked();

    public void setHeaderText(String text) {
        headerView.setText(text);
    }

    public void setBodyText(String text) {
        bodyView.setText(text);
    }

    public void setOkText(String text) {
        okButton.setText(text);
    }

    public void showWithText(String header, String body) {
        setHeaderText(header);
        setBodyText(body);
        show();
    }
}
