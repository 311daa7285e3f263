package com.fenroza.app;

/**
 * A scrolling list (ObservableListView, ObservableRecyclerView) that reports its scrolling to
 * ScrollCallbacks, which LocationHeaderActivity uses to hide and show its header.
 */
public interface ScrollableView {

    void setScrollViewCallbacks(ScrollCallbacks callbacks);

    int getCurrentScrollY();
}
