package com.fenroza.app;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.LinearLayout;

import com.rove.travel.app.R;

/**
 * Feed divider between the local and the worldwide part of the feed; also shown for unknown items.
 */
public final class DividerCardView extends LinearLayout {

    public DividerCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cardview_feed_divider, this);
    }
}
