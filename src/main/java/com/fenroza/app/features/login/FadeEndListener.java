/*
 * Finishes the logged-out intro: when the fade ends it removes the intro layer and icon, sets the
 * static skipLoginScreen so later launches in this process skip the intro, and reruns
 * checkLoginState.
 */
package com.fenroza.app.features.login;

import android.animation.Animator;
import android.view.View;

final class FadeEndListener implements android.animation.Animator.AnimatorListener {
    final AppLauncherActivity activity;
    final View gIcon;
    final View rootLayout;
    final View splashContent;

    FadeEndListener(AppLauncherActivity activity, View splashContent, View rootLayout, View gIcon) {
        this.activity = activity;
        this.splashContent = splashContent;
        this.rootLayout = rootLayout;
        this.gIcon = gIcon;
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        // The splash appears under the fading layers.
        splashContent.setVisibility(View.VISIBLE);
    }

    @Override
    public final void onAnimationCancel(Animator animator) {
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        rootLayout.setVisibility(View.GONE);
        gIcon.setVisibility(View.GONE);
        // Static, so it stays set for new AppLauncherActivity instances in the same process, and
        // onResume then calls checkLoginState on every resume.
        AppLauncherActivity.skipLoginScreen = true;
        activity.checkLoginState();
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }
}
