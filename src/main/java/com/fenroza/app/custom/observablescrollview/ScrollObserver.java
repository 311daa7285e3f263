/*
 * Tracks one gesture at a time. A down sets dragging and firstScroll and records the offset, each
 * changed offset goes to onScrollChanged with those flags, and an up or cancel clears them and
 * reports a direction by comparing the offset with the one at the down.
 */
package com.fenroza.app.custom.observablescrollview;

import android.view.MotionEvent;

import com.fenroza.app.ScrollCallbacks;
import com.fenroza.app.ScrollState;

/**
 * Touch and scroll bookkeeping shared by the observable lists: turns their scroll offsets into
 * ScrollCallbacks calls.
 */
final class ScrollObserver {
    /**
     * Set by the owning view. While it is null nothing is reported, but the state is still kept.
     */
    ScrollCallbacks callbacks;
    private boolean dragging;
    private boolean firstScroll;
    private int prevScrollY;
    private int downScrollY;

    void onTouchEvent(MotionEvent ev, int scrollY) {
        switch (ev.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                dragging = true;
                firstScroll = true;
                downScrollY = scrollY;
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                firstScroll = false;
                if (callbacks != null) {
                    int state = ScrollState.STOP;
                    // A larger offset than at the down gives UP, a smaller one gives DOWN, and an
                    // equal one gives STOP.
                    if (scrollY > downScrollY) {
                        state = ScrollState.UP;
                    } else if (scrollY < downScrollY) {
                        state = ScrollState.DOWN;
                    }
                    callbacks.onScrollStateChanged(state);
                }
                break;
            default:
                break;
        }
    }

    void onScrolled(int scrollY) {
        // Repeated offsets are dropped, so firstScroll stays set until the offset actually
        // changes.
        if (scrollY == prevScrollY) {
            return;
        }
        prevScrollY = scrollY;
        if (callbacks != null) {
            callbacks.onScrollChanged(scrollY, firstScroll, dragging);
        }
        // Only the first change after a down is reported with firstScroll true.
        firstScroll = false;
    }
}
