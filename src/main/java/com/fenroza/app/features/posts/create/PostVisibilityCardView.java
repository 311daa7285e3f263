package com.fenroza.app.features.posts.create;

import android.content.Context;
import android.graphics.Color;
import android.support.v7.widget.AppCompatTextView;
import android.util.AttributeSet;
import android.view.Gravity;

/**
 * One choice of who sees a post ("Everywhere", "Only <city>"): the chosen card is filled, the other
 * outlined in plain text.
 */
public class PostVisibilityCardView extends AppCompatTextView {

    public PostVisibilityCardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
        int padding = (int) (12 * getResources().getDisplayMetrics().density);
        setPadding(padding, padding, padding, padding);
        setChosen(false);
    }

    public void setChosen(boolean chosen) {
        setSelected(chosen);
        setBackgroundColor(chosen ? Color.parseColor("#2E7D32") : Color.parseColor("#EEEEEE"));
        setTextColor(chosen ? Color.WHITE : Color.parseColor("#212121"));
    }
}
