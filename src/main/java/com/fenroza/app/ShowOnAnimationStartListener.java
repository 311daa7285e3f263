package com.fenroza.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Fade-in listener: the view is shown when the animation starts, so it can fade from transparent.
 */
public final class ShowOnAnimationStartListener extends AnimatorListenerAdapter {
    final View view;

    public ShowOnAnimationStartListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        view.setVisibility(View.VISIBLE);
    }
}
