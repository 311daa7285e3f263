package com.fenroza.app.custom.widgets;

import android.animation.ValueAnimator;

/**
 * Listens to value changes in an animator and sets the
 * ratio of a {@link ProportionalLayout} accordingly.
 */
public final class ProportionalLayoutRatioListener implements ValueAnimator.AnimatorUpdateListener {

    final ProportionalLayout layout;

    public ProportionalLayoutRatioListener(ProportionalLayout layout) {
        this.layout = layout;
    }

    /**
     * The animator must produce Float values, for example from ValueAnimator.ofFloat, or the cast
     * throws. requestLayout re-runs onMeasure with the new ratio.
     */
    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        float ratio = (Float) animation.getAnimatedValue();
        layout.ratio = ratio;
        layout.requestLayout();
    }
}
