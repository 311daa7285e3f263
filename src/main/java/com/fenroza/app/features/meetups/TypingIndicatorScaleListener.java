/*
 * Pop-in step for the someone-typing view, used by updateTypingIndicator. Each frame copies the
 * animated value to the view's X scale, Y scale and alpha, so with its OvershootInterpolator the
 * view briefly grows past full size.
 */
package com.fenroza.app.features.meetups;

import android.animation.ValueAnimator;

final class TypingIndicatorScaleListener implements ValueAnimator.AnimatorUpdateListener {
    final MeetupDetailsActivity activity;

    TypingIndicatorScaleListener(MeetupDetailsActivity meetupDetailsActivity) {
        this.activity = meetupDetailsActivity;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator valueAnimator) {
        float animatedValue = ((Float) valueAnimator.getAnimatedValue()).floatValue();
        this.activity.someoneTypingView.setScaleX(animatedValue);
        this.activity.someoneTypingView.setScaleY(animatedValue);
        this.activity.someoneTypingView.setAlpha(animatedValue);
    }
}
