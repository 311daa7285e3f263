/*
 * Fades the intro layer and icon together: alpha is one minus the animator value, so 0.25 into the
 * 0 to 1 run gives 0.75, and the end gives 0, fully transparent.
 */
package com.fenroza.app.features.login;

import android.animation.ValueAnimator;
import android.view.View;

final class FadeUpdateListener implements ValueAnimator.AnimatorUpdateListener {
    final AppLauncherActivity activity;
    final View gIcon;
    final View rootLayout;

    FadeUpdateListener(AppLauncherActivity activity, View rootLayout, View gIcon) {
        this.activity = activity;
        this.rootLayout = rootLayout;
        this.gIcon = gIcon;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animator) {
        float alpha = 1.0F - ((Float) animator.getAnimatedValue()).floatValue();
        rootLayout.setAlpha(alpha);
        gIcon.setAlpha(alpha);
    }
}
