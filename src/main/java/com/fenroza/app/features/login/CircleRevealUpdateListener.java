/*
 * Scales the reveal view evenly on both axes by the animator's value, from 0 up to the factor
 * computed in playIntro, about 2.04 for a 1080 by 1920 layout.
 */
package com.fenroza.app.features.login;

import android.animation.ValueAnimator;

import com.fenroza.app.CircleRevealView;

final class CircleRevealUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final AppLauncherActivity activity;
    final CircleRevealView revealView;

    CircleRevealUpdateListener(AppLauncherActivity activity, CircleRevealView revealView) {
        this.activity = activity;
        this.revealView = revealView;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float scale = ((Float) animator.getAnimatedValue()).floatValue();
        revealView.setScaleX(scale);
        revealView.setScaleY(scale);
    }
}
