/*
 * Watches an AbsListView, asks for the next page once the user scrolls within preloadThreshold
 * rows of the end, and calls onScrollIdle half a second after scrolling stops. loading starts
 * true, so no request is sent until the item count first grows. Each growth clears loading and
 * advances pageIndex, and each request sets loading again until the next growth. A falling item
 * count, as after the adapter is cleared, resets pageIndex to pageBase.
 */
package com.fenroza.app;

import android.os.Handler;
import android.view.View;
import android.widget.AbsListView;
import android.widget.HeaderViewListAdapter;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

/**
 * Paginated list scroll listener that also reports when scrolling has stopped.
 */

public abstract class PaginatedScrollListener implements AbsListView.OnScrollListener {

    private static final ScheduledExecutorService SCHEDULER = Executors.newSingleThreadScheduledExecutor();
    private View firstVisibleChild;
    private View previousFirstChild;
    private View lastVisibleChild;
    private View previousLastChild;
    private int preloadThreshold = 4;
    private int pageIndex = 0;
    private int lastTotalItemCount = 0;
    public boolean loading = true;
    private int pageBase = 0;
    private int lastFirstVisibleItem = -1;
    private int firstChildTop = -1;
    private int lastFirstChildTop = -1;
    private int lastChildTop = -1;
    private int lastLastChildTop = -1;

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            // The Handler posts to the calling thread's looper. The delayed call still runs if
            // scrolling starts again within the 500 ms.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    onScrollIdle();
                }
            }, 500);
        }
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

        firstVisibleChild = view.getChildAt(0);
        if (firstVisibleChild != null) {
            firstChildTop = firstVisibleChild.getTop();
        }
        lastVisibleChild = view.getChildAt((visibleItemCount - 1));
        if (lastVisibleChild != null) {
            lastChildTop = lastVisibleChild.getTop();
        }
        // With a header adapter the header counts as an item. After a drop from 21 to 1,
        // lastTotalItemCount becomes 1 while totalItemCount becomes 0, which sets loading to wait
        // for the list to grow again.
        if (totalItemCount < lastTotalItemCount) {
            pageIndex = pageBase;
            lastTotalItemCount = totalItemCount;
            if (view.getAdapter() instanceof HeaderViewListAdapter) {
                totalItemCount = totalItemCount - 1;
            }
            if (totalItemCount == 0){
                loading = true;
            }
        }

        // Example: loading true, lastTotalItemCount 0 and 20 items now; loading clears, 20 is
        // stored and pageIndex becomes 1.
        if (loading && (totalItemCount > lastTotalItemCount)) {
            loading = false;
            lastTotalItemCount = totalItemCount;
            pageIndex++;
        }

        // Example: 20 items, 8 visible, first visible 9; 12 is at most 9 + 4, so onLoadNextPage(2)
        // runs and loading blocks more requests until the count grows.
        if (totalItemCount >= visibleItemCount && !loading && ((totalItemCount - visibleItemCount) <= (firstVisibleItem + preloadThreshold))) {
            onLoadNextPage(pageIndex + 1);
            loading = true;
        }

        float density = view.getContext().getApplicationContext().getResources().getDisplayMetrics().density;

        lastFirstVisibleItem = firstVisibleItem;
        previousFirstChild = firstVisibleChild;
        previousLastChild = lastVisibleChild;
        if (firstVisibleChild != null) {
            lastFirstChildTop = firstVisibleChild.getTop();
        }
        if (lastVisibleChild != null) {
            lastLastChildTop = lastVisibleChild.getTop();
        }
    }

    public abstract void onScrollIdle();

    public abstract void onLoadNextPage(int pageIndex);
}
