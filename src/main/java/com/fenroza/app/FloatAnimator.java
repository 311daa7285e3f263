package com.fenroza.app;

import android.animation.ValueAnimator;

/**
 * Wraps a ValueAnimator running from 0 to 1.
 */
final class FloatAnimator {
    ValueAnimator animator;

    interface FloatListener {
        void onUpdate(float f);
    }

    FloatAnimator() {
        this.animator = ValueAnimator.ofFloat(new float[]{0.0f, 1.0f});
    }
}
