package com.fenroza.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.view.View;

/**
 * Fade-out listener: the view is hidden once the animation ends, so it no longer takes touches.
 */
public final class HideOnAnimationEndListener extends AnimatorListenerAdapter {
    final View view;

    public HideOnAnimationEndListener(View view) {
        this.view = view;
    }

    @Override
    public void onAnimationEnd(Animator animation) {
        view.setVisibility(View.GONE);
    }
}
