/*
 * Wraps a ValueAnimator running from 0 to 1; UpdateForwarder adapts the animator's update callback
 * to FloatListener by passing the current animated value as a float.
 */
package com.fenroza.app;

import android.animation.ValueAnimator;

final class FloatAnimator {
    ValueAnimator animator;

    interface FloatListener {
        void onUpdate(float value);
    }

    FloatAnimator() {
        this.animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
    }

    static final class UpdateForwarder implements ValueAnimator.AnimatorUpdateListener {
        final FloatAnimator floatAnimator;
        final FloatAnimator.FloatListener listener;

        UpdateForwarder(FloatAnimator floatAnimator, FloatAnimator.FloatListener floatListener) {
            this.floatAnimator = floatAnimator;
            this.listener = floatListener;
        }

        @Override
        public final void onAnimationUpdate(ValueAnimator valueAnimator) {
            // The animated value is a boxed Float because the animator was built with ofFloat.
            this.listener.onUpdate(((Float) valueAnimator.getAnimatedValue()).floatValue());
        }
    }
}
