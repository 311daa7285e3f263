/*
 * Fades and grows the done_progress_bar view in, as an animator update listener. Each Float the
 * animator produces is applied unchanged to scale X, scale Y and alpha, so an animator running
 * from 0 to 1 takes the view from zero size and fully transparent to full size and opaque.
 */
package com.fenroza.app.features.posts.details;

import android.animation.ValueAnimator;
import android.view.View;

import com.rove.travel.app.R;

final class ProgressBarGrowListener implements ValueAnimator.AnimatorUpdateListener {
    final PostDetailActivity activity;
    final float minScale = 0.0f;

    ProgressBarGrowListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The view is looked up on every frame, and the animator must produce Float values or the
        // cast fails.
        View secondaryActionButton = this.activity.findViewById(R.id.done_progress_bar);
        float currentValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        secondaryActionButton.setScaleX(currentValue);
        secondaryActionButton.setScaleY(currentValue);
        secondaryActionButton.setAlpha(currentValue);
    }
}
