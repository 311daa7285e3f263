/*
 * Moves a header view with the list while the user drags, then snaps it fully shown or fully
 * hidden when scrolling settles, driven by the ScrollCallbacks events. onScrollChanged sets the
 * header's offset directly while dragging, and onScrollStateChanged runs a 200 ms animation to one
 * end. savedScrollY, shared by both callbacks, is the scroll position the current drag is measured
 * from, and onScrollStateChanged resets it to 0.
 */
package com.fenroza.app;

import android.view.View;
import android.widget.AbsListView;

/**
 * Base fragment that supports header that will hide on scrolling down for scrollable list views
 */

public abstract class HideOnScrollFragment extends AnalyticsFragment implements ScrollCallbacks {

    private ScrollableView scrollable;
    private View headerView;
    private int headerHeight;
    private int savedScrollY = 0;

    @Override
    public final void onScrollChanged(int y, boolean firstScroll, boolean dragging) {
        if (dragging && headerView != null) {
            // The start position is taken on a drag's first event only while the header is not
            // fully hidden; if it is fully hidden, the earlier savedScrollY is kept.
            if (firstScroll) {
                float currentHeaderTranslationY = headerView.getTranslationY();
                if (-headerHeight < currentHeaderTranslationY) {
                    savedScrollY = y;
                }
            }
            // The offset is the negated drag distance: with savedScrollY 40 and y 90 it is -50,
            // which MathUtils.clamp then bounds by -headerHeight.
            float translationY = MathUtils.clamp(-(y - savedScrollY), -headerHeight);
            headerView.animate().cancel();
            headerView.setTranslationY(translationY);
        }
    }

    @Override
    public final void onScrollStateChanged(int scrollState) {
        savedScrollY = 0;
        // DOWN always shows the header. UP hides it fully once the list has scrolled at least
        // headerHeight, and shows it otherwise. Any other state, or a missing scrollable or
        // header, leaves it as it is.
        if (scrollState != ScrollState.DOWN) {
            if (scrollState != ScrollState.UP || scrollable == null || headerView == null) {
                return;
            }
            int scrollY = scrollable.getCurrentScrollY();
            if (headerHeight <= scrollY) {
                if (headerView.getTranslationY() != -headerHeight) {
                    headerView.animate().cancel();
                    headerView.animate()
                            .translationY(-headerHeight)
                            .setDuration(200)
                            .start();
                }
                return;
            }
        }
        showHeader();

    }

    private void showHeader() {
        if (headerView != null && headerView.getTranslationY() != 0) {
            headerView.animate().cancel();
            headerView.animate()
                    .translationY(0)
                    .setDuration(200)
                    .start();
        }
    }

    public void scrollToTop() {
        showHeader();
        // Lists scrolled past row 5 first jump to row 5, so the smooth scroll to the top covers at
        // most five rows.
        if (scrollable != null && scrollable instanceof AbsListView) {
            if (((AbsListView) scrollable).getFirstVisiblePosition() > 5) {
                ((AbsListView) scrollable).setSelection(5);
            }
            ((AbsListView) scrollable).smoothScrollToPosition(0);
        }
    }

}
