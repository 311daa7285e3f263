/*
 * Scroller that multiplies every five-argument startScroll duration by durationScale, which
 * defaults to 1.0 and so leaves timing unchanged.
 */
package com.fenroza.app;

import android.content.Context;
import android.view.animation.Interpolator;
import android.widget.Scroller;

public final class DurationScaledScroller extends Scroller {
    public double durationScale = 1.0;

    public DurationScaledScroller(Context context, Interpolator interpolator) {
        super(context, interpolator);
    }

    @Override
    public final void startScroll(int startX, int startY, int dx, int dy, int duration) {
        // The cast truncates: a 250 ms scroll at scale 0.33 gives 82.5, then 82.
        super.startScroll(startX, startY, dx, dy, (int) (duration * durationScale));
    }
}
