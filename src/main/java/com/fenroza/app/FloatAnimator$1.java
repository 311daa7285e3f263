package com.fenroza.app;

import android.animation.ValueAnimator;

/**
 * Forwards each animation frame's value to the listener. The value lies between 0 and 1.
 */
final class FloatAnimator$1 implements ValueAnimator.AnimatorUpdateListener {
    final FloatAnimator floatAnimator;
    final FloatAnimator.FloatListener listener;

    FloatAnimator$1(FloatAnimator floatAnimator, FloatAnimator.FloatListener floatListener) {
        this.floatAnimator = floatAnimator;
        this.listener = floatListener;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        // The cast holds because the animator is built with ofFloat.
        this.listener.onUpdate(((Float) valueAnimator.getAnimatedValue()).floatValue());
    }
}
