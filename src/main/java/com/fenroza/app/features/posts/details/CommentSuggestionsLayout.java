/*
 * Shows saved comment suggestions as tappable cards between two fixed-width spacers, with a close
 * icon. The cards are built once during construction from a '$'-separated string in shared
 * preferences. A tap on a card passes the card's text to the CommentSuggestionListener, and a tap
 * on the close icon calls onCloseClicked. Both clicks do nothing while no listener is set.
 */
package com.fenroza.app.features.posts.details;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

import java.util.StringTokenizer;

public class CommentSuggestionsLayout extends LinearLayout{

    /**
     * Set after construction, so every click handler checks it for null.
     */
    CommentSuggestionListener listener;

    View rootView;

    LinearLayout suggestionsContainer;

    public CommentSuggestionsLayout(Context context) {
        super(context);
        setupViews();
    }

    public CommentSuggestionsLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setupViews();
    }

    public CommentSuggestionsLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        setupViews();
    }

    public void setCommentSuggestionListener( CommentSuggestionListener listener ){
        this.listener = listener;
    }

    private void setupViews(){

        rootView = LayoutInflater.from(getContext()).inflate(R.layout.view_comment_suggestions, this);
        suggestionsContainer = (LinearLayout)rootView.findViewById(R.id.ll_comment_suggestions);

        ((ImageView)this.findViewById(R.id.close_icon)).setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if( listener != null ){
                    listener.onCloseClicked();
                }
            }
        });

        // An absent key yields the empty string, which produces no cards, only the two spacers.
        String savedSuggestions = UserPreferences.getSharedPreferences().getString("KEY_COMMENT_SUGGESTIONS", "");

        suggestionsContainer.removeAllViews();

        // Spacer widths are given in dp and multiplied by the screen density; at density 2.0 this
        // one is 10 * 2.0 = 20 pixels wide.
        View fakeHeader = LayoutInflater.from(getContext()).inflate(R.layout.view_fake_header, null);
        fakeHeader.setMinimumWidth((int)(10 * getResources().getDisplayMetrics().density));
        suggestionsContainer.addView(fakeHeader);

        // StringTokenizer skips empty pieces, so "a$$b" gives two cards, and a '$' at the start or
        // end adds nothing.
        StringTokenizer tokenizer = new StringTokenizer(savedSuggestions, "$");

        while (tokenizer.hasMoreTokens()) {
            String suggestion = tokenizer.nextToken();

            View cardview_comment_suggestion = LayoutInflater.from(getContext()).inflate(R.layout.cardview_comment_suggestion, null);
            TextView tv = (TextView)cardview_comment_suggestion.findViewById(R.id.tv_comment_suggestion);
            tv.setText(suggestion);
            // The text is kept in the tag so the click handler can read it from the clicked view.
            cardview_comment_suggestion.setTag(suggestion);
            cardview_comment_suggestion.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (listener != null) {
                        listener.onSuggestionClicked(view.getTag().toString());
                    }
                }
            });
            suggestionsContainer.addView(cardview_comment_suggestion);
        }

        fakeHeader = LayoutInflater.from(getContext()).inflate(R.layout.view_fake_header, null);
        fakeHeader.setMinimumWidth((int)(8 * getResources().getDisplayMetrics().density));
        suggestionsContainer.addView(fakeHeader);

    }

    public interface CommentSuggestionListener {

        void onSuggestionClicked(String commentText);

        void onCloseClicked();
    }
}
