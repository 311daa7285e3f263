package com.fenroza.app;

/**
 * Receives the scrolls of an observable list (ObservableListView, ObservableRecyclerView).
 */
public interface ScrollCallbacks {
    /**
     * scrollY is the list's current scroll offset in pixels. firstScroll is true for the first
     * scroll after the finger went down, dragging while the finger stays down.
     */
    void onScrollChanged(int scrollY, boolean firstScroll, boolean dragging);

    /**
     * Called when the finger is lifted or the touch cancelled, with ScrollState.UP, DOWN or STOP
     * for the direction the content moved during that touch.
     */
    void onScrollStateChanged(int scrollState);
}
