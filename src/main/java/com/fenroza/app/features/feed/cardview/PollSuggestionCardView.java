/*
 * Feed card with a message and an action link. Tapping the action container opens
 * UserAccountActivity with SHOW_TAB set to 2 and logs a FEED / IMPROVE_NETWORK event. The message
 * and action text are set through String or resource-id overloads.
 */
package com.fenroza.app.features.feed.cardview;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.account.UserAccountActivity;
import com.rove.travel.app.R;

public class PollSuggestionCardView extends FrameLayout {

    private View actionContainer;
    private TextView messageView;
    private TextView actionTextView;
    /**
     * Public, but the class itself only assigns it.
     */
    public View cardLayout;

    public PollSuggestionCardView(Context context) {
        // Delegates to the two-argument constructor, so inflation and the click listener are set
        // up in one place.
        this(context, null);
    }

    public PollSuggestionCardView(Context context, AttributeSet attrs) {
        super(context, attrs);

        View view = LayoutInflater.from(context).inflate(R.layout.poll_suggestion_cardview, this);
        cardLayout = findViewById(R.id.card_layout);
        // With a non-null parent, inflate attaches the layout and returns this view, so
        // view.findViewById and findViewById search the same children.
        messageView = (TextView) view.findViewById(R.id.poll_suggestion_card_message);
        actionTextView = (TextView) view.findViewById(R.id.poll_suggestion_card_action_text);

        actionContainer = findViewById(R.id.poll_suggestion_card_action_container);
        actionContainer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), UserAccountActivity.class);
                // The value 2 is passed as-is; how it is read is up to UserAccountActivity.
                intent.putExtra("SHOW_TAB", 2);
                getContext().startActivity(intent);
                FenrozaApp.trackEvent("FEED", "IMPROVE_NETWORK");
            }
        });
    }

    public void setActionText(String actionText) {
        actionTextView.setText(actionText);
    }

    /**
     * The int overloads take string resource ids; TextView.setText(int) throws
     * Resources.NotFoundException for an unknown id.
     */
    public void setActionText(int resId) {
        actionTextView.setText(resId);
    }

    public void setMessage(String message) {
        messageView.setText(message);
    }

    public void setMessage(int resId) {
        messageView.setText(resId);
    }
}
