package com.fenroza.app;

import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.StaggeredGridLayoutManager;

/**
 * Requests more once firstVisibleItem plus visibleThreshold passes the item count.
 */
public abstract class EndlessRecyclerScrollListener extends RecyclerView.OnScrollListener {
  RecyclerView.LayoutManager layoutManager;
  // The minimum amount of items to have below your current scroll position
  // before loading more.
  private int visibleThreshold = 5;
  // The current offset index of data you have loaded
  private int currentPage = 1;
  // The total number of items in the dataset after the last load
  private int previousTotalItemCount = 0;
  // True if we are still waiting for the last set of data to load.
  public boolean loading = true;
  // Sets the starting page index
  private int startingPage = 1;

  public EndlessRecyclerScrollListener(LinearLayoutManager layoutManager) {
    this.layoutManager = layoutManager;
  }


  @Override
  public final void onScrolled(RecyclerView view, int dx, int dy) {
    // The count falls back to 0 when the layout manager's RecyclerView or its adapter is null.
    int firstVisibleItem = 0, totalItemCount = layoutManager.getItemCount();

    if (layoutManager instanceof StaggeredGridLayoutManager) {
      StaggeredGridLayoutManager staggeredLayoutManager = (StaggeredGridLayoutManager) layoutManager;
      int[] lastPositions = new int[staggeredLayoutManager.getSpanCount()];

      // findLastVisibleItemPosition
      staggeredLayoutManager.findLastVisibleItemPositions(lastPositions);
      // Keeps the largest per-span value, so 12, 15 and 14 give 15. With no spans it stays 0.
      int maxSize = 0;
      for (int i = 0; i < lastPositions.length; i++) {
        if (i == 0) {
          maxSize = lastPositions[i];
        } else if (lastPositions[i] > maxSize) {
          maxSize = lastPositions[i];
        }
      }
      firstVisibleItem = maxSize;
    } else if (layoutManager instanceof LinearLayoutManager) {
      firstVisibleItem = ((LinearLayoutManager) layoutManager).findLastVisibleItemPosition();
    } else if (layoutManager instanceof GridLayoutManager) {
      firstVisibleItem = ((GridLayoutManager) layoutManager).findLastVisibleItemPosition();
    }

        /* If the total item count has dropped, assume the
        list is invalidated and should be reset back to initial state*/
    if (totalItemCount < previousTotalItemCount) {
      this.currentPage = this.startingPage;
      this.previousTotalItemCount = totalItemCount;
      // With no items, loading stays true, so an empty list never requests more until items
      // arrive.
      if (totalItemCount == 0) {
        this.loading = true;
      }
    }
        /* If it’s still loading, we check to see if the dataset count has
        changed, if so we conclude it has finished loading and update the
        total item count.*/
    if (loading && (totalItemCount > previousTotalItemCount)) {
      // Growth in the item count is taken as the end of the pending load.
      loading = false;
      previousTotalItemCount = totalItemCount;
    }

        /* If it isn’t currently loading, we check to see if we have breached
        the visibleThreshold and need to reload more data.
        If we do need to reload some more data, we execute onLoadMore to fetch the data.*/
    if (!loading && ((firstVisibleItem + visibleThreshold) > totalItemCount)) {
      currentPage++;
      onLoadMore();
      loading = true;
    }

    // Called on every scroll callback, after the load check. The default does nothing.
    onScrolledBy(dy);
  }

  public void onScrolledBy(int dy) {

  }

  // Defines the process for actually loading more data
  public abstract void onLoadMore();
}
