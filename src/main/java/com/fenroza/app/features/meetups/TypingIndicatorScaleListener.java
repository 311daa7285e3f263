package com.fenroza.app.features.meetups;

import android.animation.ValueAnimator;

/**
 * Scale and alpha follow the animated value; with the overshoot interpolator they go briefly above
 * 1 before settling.
 */
final class TypingIndicatorScaleListener implements ValueAnimator.AnimatorUpdateListener {
    final MeetupDetailsActivity activity;

    TypingIndicatorScaleListener(MeetupDetailsActivity meetupDetailsActivity) {
        this.activity = meetupDetailsActivity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float floatValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.activity.someoneTypingView.setScaleX(floatValue);
        this.activity.someoneTypingView.setScaleY(floatValue);
        this.activity.someoneTypingView.setAlpha(floatValue);
    }
}
