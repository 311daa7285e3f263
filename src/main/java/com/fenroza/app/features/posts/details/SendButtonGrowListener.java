/*
 * Grows the activity's sendButton in step with a ValueAnimator. Each Float update is used directly
 * for both scales and for alpha; at 0.5, for example, the button is drawn at half size and half
 * opacity.
 */
package com.fenroza.app.features.posts.details;

import android.animation.ValueAnimator;

final class SendButtonGrowListener implements ValueAnimator.AnimatorUpdateListener {
    final PostDetailActivity activity;
    final float minScale = 0.0f;

    SendButtonGrowListener(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float currentValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.activity.sendButton.setScaleX(currentValue);
        this.activity.sendButton.setScaleY(currentValue);
        this.activity.sendButton.setAlpha(currentValue);
    }
}
