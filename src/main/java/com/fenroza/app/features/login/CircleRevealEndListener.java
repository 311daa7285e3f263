/*
 * Continues the launch flow when the circle reveal ends: for a logged-out user it starts an 800 ms
 * fade of the intro layer and icon, and in every case it calls checkLoginState.
 */
package com.fenroza.app.features.login;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.fenroza.app.CircleRevealView;
import com.fenroza.app.UserPreferences;
import com.rove.travel.app.R;

final class CircleRevealEndListener implements android.animation.Animator.AnimatorListener {
    final AppLauncherActivity activity;
    final CircleRevealView revealView;
    final ViewGroup rootLayout;

    CircleRevealEndListener(AppLauncherActivity activity, CircleRevealView revealView, ViewGroup rootLayout) {
        this.activity = activity;
        this.revealView = revealView;
        this.rootLayout = rootLayout;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // The reveal view was added invisible; it appears only when the animator starts, after its
        // 200 ms delay.
        revealView.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // Logged-out users get a fade starting 100 ms later whose listeners hide the intro and set
        // skipLoginScreen; checkLoginState below runs at once, and FadeEndListener calls it again
        // when the fade ends.
        if (!UserPreferences.isLoggedIn()) {
            final View splashContent = activity.findViewById(R.id.splash_content);
            final View gIcon = activity.findViewById(R.id.g_icon);
            ValueAnimator valueAnimator = ValueAnimator.ofFloat(0.0F, 1.0F).setDuration(800L);
            valueAnimator.setStartDelay(100L);
            valueAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            valueAnimator.addUpdateListener(new FadeUpdateListener(activity, rootLayout, gIcon));
            valueAnimator.addListener(new FadeEndListener(activity, splashContent, rootLayout, gIcon));
            valueAnimator.start();
        }
        activity.checkLoginState();
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
