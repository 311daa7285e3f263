/*
 * Makes every scroll on this Scroller last duration milliseconds, whatever duration the caller
 * asks for.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

/**
 * Scroller that gives every scroll the same duration, in ms.
 */
public final class ViewPagerScroller extends Scroller {
    /**
     * Read each time a scroll starts, so a change takes effect on the next scroll, not on one
     * already running.
     */
    public int duration = 250;

    public ViewPagerScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy, int ignoredDuration) {
        // The caller's duration is dropped in favour of the field.
        super.startScroll(startX, startY, dx, dy, duration);
    }

    @Override
    public void startScroll(int startX, int startY, int dx, int dy) {
        super.startScroll(startX, startY, dx, dy, duration);
    }
}
