package com.fenroza.app;

import android.view.View;
import android.widget.AbsListView;

import java.util.HashMap;
import java.util.Map;

/**
 * State of a header that scrolls away with a list and comes back when the list scrolls back
 * (OnBoardingTopicsActivity moves it): state 0 follows the list, 1 hidden, 2 returning.
 * childHeights keeps the height of each row seen, by position, to tell how far the list scrolled.
 */
public final class HeaderScroller {
    public final View headerView;
    public final AbsListView listView;
    public final Map<Integer, Integer> childHeights = new HashMap<>();
    public final boolean trackChildHeights = true;
    /** When set, the header stops clampOffset px short of leaving the screen. */
    public final boolean clampTranslation;
    public int clampOffset = 0;
    public int listHeight;
    public int state = 0;
    public int lastTop = 0;

    public HeaderScroller(View headerView, AbsListView listView, float density, boolean clampTranslation) {
        this.headerView = headerView;
        this.listView = listView;
        this.clampTranslation = clampTranslation;
        this.listHeight = listView.getHeight();
    }

    /**
     * Starts over for new list content: the header follows the list again and the row heights
     * seen so far are forgotten.
     */
    public void refresh() {
        childHeights.clear();
        state = 0;
        lastTop = 0;
        listHeight = listView.getHeight();
    }
}
