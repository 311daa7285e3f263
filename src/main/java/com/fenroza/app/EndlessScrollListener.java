package com.fenroza.app;

import android.widget.AbsListView;

/**
 * Fires onLoadMore when the list nears its start or end. Only outside code clears loading; this
 * class only ever sets it true.
 */
public abstract class EndlessScrollListener implements AbsListView.OnScrollListener {
    // The minimum amount of items to have below your current scroll position
    // before loading more.
    private int visibleThreshold = 10;
    // The current offset index of data you have loaded
    private int currentPage = 0;
    // The total number of items in the dataset after the last load
    private int previousTotalItemCount = 0;
    // True if we are still waiting for the last set of data to load.
    public boolean loading = true;
    // Sets the starting page index
    private int startingPage = 0;
    // 1 loads more near the end of the list, 0 near its start
    private int loadMode = 0;

    // This happens many times a second during a scroll, so be wary of the code you place here.
    // We are given a few useful parameters to help us work out if we need to load some more data,
    // but first we check if we are waiting for the previous load to finish.
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,int totalItemCount) {
        // If the total item count has dropped, assume the
        // list is invalidated and should be reset back to initial state
        if (totalItemCount < previousTotalItemCount) {
            // A shrunk list restarts paging, and an empty one also blocks loads until loading is
            // cleared again.
            this.currentPage = this.startingPage;
            this.previousTotalItemCount = totalItemCount;
            if (totalItemCount == 0) {
                this.loading = true;
            }
        }
        // If it’s still loading, we check to see if the dataset count has
        // changed, if so we update the current page
        // number and total item count.
        if (loading && (totalItemCount > previousTotalItemCount)) {
            // Each growth seen while loading counts one page, but loading stays true here.
            previousTotalItemCount = totalItemCount;
            currentPage++;
        }

        // If it isn’t currently loading, we check to see if we have breached
        // the visibleThreshold and need to reload more data.
        // If we do need to reload some more data, we execute onLoadMore to fetch the data.
        if (!loading) {
            // Example: 50 items, 8 visible and the first at 33 give 42 <= 43, so it loads.
            if ((loadMode == 1) && (totalItemCount - visibleItemCount) <= (firstVisibleItem + visibleThreshold)) {
                // onLoadMore runs before loading is set, so clearing loading inside it is
                // overwritten.
                onLoadMore();
                loading = true;
            } else if ((loadMode == 0) && (firstVisibleItem <= visibleThreshold)) {
                onLoadMore();
                loading = true;
            }
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        // Don't take any action on changed
    }

    // Defines the process for actually loading more data
    public abstract void onLoadMore();

}
