/*
 * Sends each scroll's offset, taken from computeVerticalScrollOffset, and its touch events to a
 * ScrollObserver, which turns them into ScrollCallbacks calls. Fling velocities are scaled by
 * flingFactor before RecyclerView handles them.
 */
package com.fenroza.app.custom.observablescrollview;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.MotionEvent;

import com.fenroza.app.ScrollCallbacks;
import com.fenroza.app.ScrollableView;

/**
 * RecyclerView that reports its scroll offset to ScrollCallbacks and can slow its flings.
 */
public class ObservableRecyclerView extends RecyclerView implements ScrollableView {
    private final ScrollObserver observer = new ScrollObserver();
    /**
     * A factor of 1.0 leaves flings unchanged.
     */
    private float flingFactor = 1.0f;

    public ObservableRecyclerView(Context context) {
        super(context);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public ObservableRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void setScrollViewCallbacks(ScrollCallbacks callbacks) {
        observer.callbacks = callbacks;
    }

    @Override
    public int getCurrentScrollY() {
        // The offset comes from the layout manager, so its accuracy depends on that layout
        // manager.
        return computeVerticalScrollOffset();
    }

    /**
     * Fling velocities are multiplied by this factor: 0.5 halves them.
     */
    public void setFlingFactor(float flingFactor) {
        this.flingFactor = flingFactor;
    }

    @Override
    public boolean fling(int velocityX, int velocityY) {
        // The products are truncated to int, so a velocity of 1999 at 0.5 becomes 999.
        return super.fling((int) (velocityX * flingFactor), (int) (velocityY * flingFactor));
    }

    @Override
    public void onScrolled(int dx, int dy) {
        super.onScrolled(dx, dy);
        // The offset is read after the scroll, so it already includes dy.
        observer.onScrolled(getCurrentScrollY());
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent e) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // A down may be intercepted before onTouchEvent sees it, so the start of the gesture
            // is recorded here as well.
            observer.onTouchEvent(e, getCurrentScrollY());
        }
        return super.onInterceptTouchEvent(e);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        observer.onTouchEvent(e, getCurrentScrollY());
        return super.onTouchEvent(e);
    }
}
