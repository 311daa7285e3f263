/*
 * Shrinks and fades done_progress_bar as the animated value rises. Alpha is 1 minus the value.
 * Scale is also 1 minus the value, but it never drops below minScale.
 */
package com.fenroza.app.features.posts.details;

import android.animation.ValueAnimator;
import android.view.View;

import com.rove.travel.app.R;

final class ProgressBarShrinkListener implements ValueAnimator.AnimatorUpdateListener {
    final PostDetailActivity activity;
    final float minScale = 0.4f;

    ProgressBarShrinkListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        View secondaryActionButton = this.activity.findViewById(R.id.done_progress_bar);
        float currentValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        // Example: at 0.3, scale and alpha are both 0.7; at 0.8, scale is held at 0.4 while alpha
        // falls to 0.2.
        secondaryActionButton.setScaleX(Math.max(this.minScale, 1.0f - currentValue));
        secondaryActionButton.setScaleY(Math.max(this.minScale, 1.0f - currentValue));
        secondaryActionButton.setAlpha(1.0f - currentValue);
    }
}
