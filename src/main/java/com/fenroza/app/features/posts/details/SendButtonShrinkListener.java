/*
 * Shrinks and fades the activity's sendButton as the animated value rises, using 1 minus the value
 * for both scale and alpha.
 */
package com.fenroza.app.features.posts.details;

import android.animation.ValueAnimator;

final class SendButtonShrinkListener implements ValueAnimator.AnimatorUpdateListener {
    final PostDetailActivity activity;
    final float minScale = 0.4f;

    SendButtonShrinkListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float currentValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        // Scale is held at minScale or above while alpha keeps falling; at 0.9, scale is 0.4 and
        // alpha is 0.1.
        this.activity.sendButton.setScaleX(Math.max(this.minScale, 1.0f - currentValue));
        this.activity.sendButton.setScaleY(Math.max(this.minScale, 1.0f - currentValue));
        this.activity.sendButton.setAlpha(1.0f - currentValue);
    }
}
