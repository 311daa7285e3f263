/*
 * Installs its own scroll listener in every constructor, forwards each callback to the listener
 * set by callers, and then passes the recomputed offset to a ScrollObserver, which turns it into
 * ScrollCallbacks calls. Touch events also go to the observer along with the current offset, so it
 * can compare where a gesture starts and ends. The offset comes from a cache of row heights that
 * is filled from whatever rows are on screen each time it is computed.
 */
package com.fenroza.app.custom.observablescrollview;

import android.content.Context;
import android.util.AttributeSet;
import android.util.SparseIntArray;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsListView;
import android.widget.ListView;

import com.fenroza.app.ScrollCallbacks;
import com.fenroza.app.ScrollableView;

/**
 * ListView that reports its scroll offset to ScrollCallbacks. The offset is the first visible
 * row's hidden part plus the heights of the rows above it, as far as they have been seen.
 */
public class ObservableListView extends ListView implements ScrollableView {
    private final ScrollObserver observer = new ScrollObserver();
    /**
     * Keyed by adapter position, with each value being the row height plus the divider. Rows never
     * laid out read as 0, so the offset comes out low until those rows have been seen.
     */
    private final SparseIntArray childHeights = new SparseIntArray();
    /**
     * The listener set by callers. It may be null.
     */
    private OnScrollListener userScrollListener;

    private final OnScrollListener scrollListener = new OnScrollListener() {
        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState) {
            if (userScrollListener != null) {
                userScrollListener.onScrollStateChanged(view, scrollState);
            }
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            if (userScrollListener != null) {
                userScrollListener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
            }
            observer.onScrolled(getCurrentScrollY());
        }
    };

    public ObservableListView(Context context) {
        super(context);
        // Calling super bypasses the override below, which would only store the listener.
        super.setOnScrollListener(scrollListener);
    }

    public ObservableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnScrollListener(scrollListener);
    }

    public ObservableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        super.setOnScrollListener(scrollListener);
    }

    /**
     * The given listener is kept and called before the scroll is reported.
     */
    @Override
    public void setOnScrollListener(OnScrollListener listener) {
        // This never replaces the internal listener, so offsets keep being reported.
        userScrollListener = listener;
    }

    @Override
    public void setScrollViewCallbacks(ScrollCallbacks callbacks) {
        observer.callbacks = callbacks;
    }

    @Override
    public int getCurrentScrollY() {
        if (getChildCount() == 0) {
            return 0;
        }
        int first = getFirstVisiblePosition();
        // Records the height of every row now on screen, including the divider after it.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            childHeights.put(first + i, child.getHeight() + getDividerHeight());
        }
        // For example, with first visible position 2 at top -30, and rows 0 and 1 seen earlier at
        // 100 px with a 1 px divider, the offset is 30 + 101 + 101 = 232.
        int scrollY = -getChildAt(0).getTop();
        for (int position = 0; position < first; position++) {
            scrollY += childHeights.get(position);
        }
        return scrollY;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // On a down the list may intercept the gesture before onTouchEvent sees it, so the start
        // of the gesture is recorded here as well.
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            observer.onTouchEvent(ev, getCurrentScrollY());
        }
        return super.onInterceptTouchEvent(ev);
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        observer.onTouchEvent(ev, getCurrentScrollY());
        return super.onTouchEvent(ev);
    }
}
