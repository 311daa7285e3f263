package com.fenroza.app;

/**
 * A list that reports its scrolls to ScrollCallbacks.
 */
public interface ScrollableView {
    void setScrollViewCallbacks(ScrollCallbacks callbacks);

    int getCurrentScrollY();
}
