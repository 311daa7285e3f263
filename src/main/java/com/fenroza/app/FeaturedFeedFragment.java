/*
 * Sets up a BaseFeedFragment for featured posts. onFeedSetup records the FEATURED_FEED dimension
 * and swaps the empty card's text, and updateOnlineViewers has an empty body, so the base
 * behaviour is skipped.
 */
package com.fenroza.app;

import android.os.Bundle;

import java.util.ArrayList;

public final class FeaturedFeedFragment extends BaseFeedFragment {
    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.feedKey = "FEATURED";
        this.itemIds = new ArrayList<>();
        this.feedType = "FEATURED";
        this.emptyMessage = "Nothing is featured as of now. <br/> Write a great post to get <b>featured</b>⭐";
    }

    @Override
    public final void onFeedSetup() {
        super.onFeedSetup();
        trackDimension("FEATURED_FEED");
        // The empty card may be null; when it is present, plain wording replaces the HTML empty
        // message.
        if (this.emptyFeedCard != null) {
            this.emptyFeedCard.setMessage("Nothing else is featured for now. Write a great post to get featured.");
        }
    }

    @Override
    public final void updateOnlineViewers() {
    }
}
