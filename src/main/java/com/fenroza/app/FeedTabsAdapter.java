package com.fenroza.app;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;

/**
 * The feed's player host: the activity and the child fragment manager a post card's player is
 * shown with. BaseFeedFragment makes one only when the network and Play services are up, and
 * FeedAdapter hands it to each post card.
 */
public final class FeedTabsAdapter {
    final FragmentActivity activity;
    final FragmentManager fragmentManager;

    public FeedTabsAdapter(FragmentActivity activity, FragmentManager fragmentManager) {
        this.activity = activity;
        this.fragmentManager = fragmentManager;
    }
}
