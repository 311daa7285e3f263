package com.fenroza.app.features.login;

import android.animation.ValueAnimator;

import com.fenroza.app.CircleRevealView;

/**
 * Scales the reveal view uniformly by the animated value, from 0 up to the maxRadius factor.
 */
final class CircleRevealUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final AppLauncherActivity activity;
    final CircleRevealView revealView;

    CircleRevealUpdateListener(AppLauncherActivity activity, CircleRevealView circlerevealview) {
        this.activity = activity;
        revealView = circlerevealview;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float f = ((Float) animator.getAnimatedValue()).floatValue();
        revealView.setScaleX(f);
        revealView.setScaleY(f);
    }
}
