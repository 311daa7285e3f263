package com.fenroza.app;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.google.gson.JsonObject;
import com.rove.travel.app.R;

/**
 * Feed card holding a horizontal row of meetups. FeedAdapter binds the row; an item whose
 * "show_in_feed" is false keeps the card out of sight.
 */
public final class MeetupsCardView extends LinearLayout {
    public JsonObject item;
    public int meetupCount;
    public View meetupsContainer;
    public RecyclerView meetupsList;
    public boolean showInFeed;

    public MeetupsCardView(Context context) {
        super(context);
        LayoutInflater.from(context).inflate(R.layout.cardview_feed_meetups, this);
        meetupsContainer = findViewById(R.id.meetups_container);
        meetupsList = (RecyclerView) findViewById(R.id.meetups_list);
    }

    public void updateShowInFeed(boolean showInFeed) {
        setVisibility(showInFeed ? View.VISIBLE : View.GONE);
    }
}
