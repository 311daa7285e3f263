package com.fenroza.app.features.login;

import android.animation.Animator;
import android.view.View;

final class FadeEndListener implements android.animation.Animator.AnimatorListener {
    final AppLauncherActivity activity;
    final View gIcon;
    final View rootLayout;
    final View splashContent;

    /**
     * Argument order is splashContent, rootLayout, gIcon.
     */
    FadeEndListener(AppLauncherActivity activity, View view, View view1, View view2) {
        this.activity = activity;
        splashContent = view;
        rootLayout = view1;
        gIcon = view2;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // 0 is View.VISIBLE; the splash appears under the fading layers.
        splashContent.setVisibility(0);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        // 8 is View.GONE.
        rootLayout.setVisibility(8);
        gIcon.setVisibility(8);
        // Set before checkLoginState, so later onCreate and onResume calls skip the intro for the
        // rest of the process.
        AppLauncherActivity.skipLoginScreen = true;
        activity.checkLoginState();
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
