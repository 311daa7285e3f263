package com.fenroza.app;

import android.view.View;
import android.view.ViewAnimationUtils;

/**
 * The view a circular reveal shows, with the reveal's centre and radii.
 */
public final class RevealTarget {
    private final View view;
    private final int centerX;
    private final int centerY;
    private final float startRadius;
    private final float endRadius;

    RevealTarget(View view, int centerX, int centerY, float startRadius, float endRadius) {
        this.view = view;
        this.centerX = centerX;
        this.centerY = centerY;
        this.startRadius = startRadius;
        this.endRadius = endRadius;
    }

    RevealAnimation start() {
        return new RevealAnimation(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, startRadius, endRadius), this);
    }

    /**
     * The same reveal backwards, from the end radius to the start radius; not started yet.
     */
    public RevealAnimation startReverse() {
        return new RevealAnimation(ViewAnimationUtils.createCircularReveal(view, centerX, centerY, endRadius, startRadius), this);
    }
}
