/*
 * Shows a focusable popup with a title, a message and a button inflated from one layout; callers
 * set the texts, then place it above or below an anchor view. The button closes the popup and then
 * starts the subscription screen, passing along the source string given to the constructor.
 */
package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.fenroza.app.features.inapp.GetSubscription;
import com.rove.travel.app.R;

/**
 * A small popup beside a control that tells of a limit and offers the subscription. Its button
 * ("know more", hidden by screens that only inform) opens the subscription screen, telling it
 * which screen sent the user; a tap outside closes it.
 */
public class KnowMorePopup extends PopupWindow {

    final String source;
    final TextView titleView;
    final TextView messageView;
    public TextView tvButton;

    public KnowMorePopup(final Context context, String source) {
        // The last argument makes the popup focusable, so it takes touches and the back key while
        // shown.
        super(LayoutInflater.from(context).inflate(R.layout.popup_know_more, null),
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        this.source = source;
        setOutsideTouchable(true);
        View root = getContentView();
        titleView = (TextView) root.findViewById(R.id.know_more_title);
        messageView = (TextView) root.findViewById(R.id.know_more_message);
        tvButton = (TextView) root.findViewById(R.id.know_more_button);
        tvButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Closing first means the popup is not still on screen when the user comes back
                // from the subscription screen.
                dismiss();
                Intent intent = new Intent(context, GetSubscription.class);
                intent.putExtra("source", KnowMorePopup.this.source);
                context.startActivity(intent);
            }
        });
    }

    public void setTitle(String title) {
        titleView.setText(title);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void showAboveAnchor(View anchor) {
        View root = getContentView();
        // The popup is not shown yet, so its height is unknown until it is measured with no size
        // limit.
        root.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        // A drop-down sits below the anchor; moving it up by anchor height plus popup height puts
        // it just above. Example: anchor 48 px, popup 120 px gives an offset of -168.
        showAsDropDown(anchor, 0, -(anchor.getHeight() + root.getMeasuredHeight()), Gravity.START);
    }

    public void showBelowAnchor(View anchor, Context context) {
        // Leaves a 4 dp gap under the anchor, with left edges aligned.
        showAsDropDown(anchor, 0, ViewUtils.dpToPx(context.getResources(), 4), Gravity.START);
    }
}
