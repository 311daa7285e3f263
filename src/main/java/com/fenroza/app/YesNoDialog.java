/*
 * Builds a dialog with no window title from the dialog_yes_no layout and sends taps on its two
 * buttons to onYesClicked and onNoClicked. The constructor finds the five views and registers the
 * dialog itself as the listener on both buttons, so the setters can be called any time after
 * construction. Subclasses supply the yes action, and the no action dismisses unless it is
 * overridden.
 */
package com.fenroza.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.rove.travel.app.R;

/**
 * A question with yes and no buttons, an icon, a title and a message. Yes runs onYesClicked; no
 * runs onNoClicked, which closes the dialog unless overridden.
 */
public abstract class YesNoDialog extends Dialog implements View.OnClickListener {

    ImageView iconView;
    TextView titleView;
    TextView messageView;
    Button yesButton;
    Button noButton;

    public YesNoDialog(Context context) {
        super(context);
        // This must come before setContentView, because a window feature has to be requested
        // before content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_yes_no);
        iconView = (ImageView) findViewById(R.id.yes_no_icon);
        titleView = (TextView) findViewById(R.id.yes_no_title);
        messageView = (TextView) findViewById(R.id.yes_no_message);
        yesButton = (Button) findViewById(R.id.yes_no_yes);
        noButton = (Button) findViewById(R.id.yes_no_no);
        yesButton.setOnClickListener(this);
        noButton.setOnClickListener(this);
    }

    public YesNoDialog(Context context, Activity ownerActivity) {
        this(context);
        // Lets getOwnerActivity return this activity.
        setOwnerActivity(ownerActivity);
    }

    /**
     * Nothing dismisses the dialog after yes, so the subclass must call dismiss if the dialog
     * should close.
     */
    public abstract void onYesClicked();

    public void onNoClicked() {
        dismiss();
    }

    @Override
    public void onClick(View view) {
        // The view is compared by identity with the two buttons, and a click from any other view
        // does nothing.
        if (view == yesButton) {
            onYesClicked();
        } else if (view == noButton) {
            onNoClicked();
        }
    }

    @Override
    public void setTitle(CharSequence title) {
        // Writes into the layout's own title view, because the window title was turned off in the
        // constructor.
        titleView.setText(title);
    }

    @Override
    public void setTitle(int titleId) {
        titleView.setText(titleId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessage(int messageId) {
        messageView.setText(messageId);
    }

    public void setYesText(String text) {
        yesButton.setText(text);
    }

    public void setNoText(String text) {
        noButton.setText(text);
    }

    public void setIconResource(int drawableId) {
        iconView.setImageResource(drawableId);
        // Setting VISIBLE is needed because hideIcon may have set the icon to GONE.
        iconView.setVisibility(View.VISIBLE);
    }

    public void hideIcon() {
        iconView.setVisibility(View.GONE);
    }
}
