package com.fenroza.app.features.posts.details;

import android.animation.ValueAnimator;

/**
 * The animated value drives the scale and alpha of secondaryActionButton directly. At 0.5 the
 * button is half size and half opaque.
 */
final class PostDetailActivity$25 implements ValueAnimator.AnimatorUpdateListener {
    final PostDetailActivity activity;
    final float minScale = 0.0f;

    PostDetailActivity$25(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float currentValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.activity.secondaryActionButton.setScaleX(currentValue);
        this.activity.secondaryActionButton.setScaleY(currentValue);
        this.activity.secondaryActionButton.setAlpha(currentValue);
    }
}
