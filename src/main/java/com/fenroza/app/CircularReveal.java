package com.fenroza.app;

import android.view.View;

/**
 * Makes circular reveals of views.
 */
public final class CircularReveal {

    private CircularReveal() {
    }

    /**
     * A reveal of view growing from startRadius to endRadius around (centerX, centerY), in the
     * view's coordinates; call start() to play it.
     */
    public static RevealAnimation createCircularReveal(View view, int centerX, int centerY, float startRadius, float endRadius) {
        return new RevealTarget(view, centerX, centerY, startRadius, endRadius).start();
    }
}
