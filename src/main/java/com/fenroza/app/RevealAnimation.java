package com.fenroza.app;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;

import java.lang.ref.WeakReference;

/**
 * A running or ready circular reveal of a view. target can play the same reveal backwards.
 */
public final class RevealAnimation {
    public final WeakReference<RevealTarget> target;
    private final Animator animator;
    private final RevealTarget revealTarget;

    RevealAnimation(Animator animator, RevealTarget target) {
        this.animator = animator;
        this.revealTarget = target;
        this.target = new WeakReference<>(target);
    }

    public boolean isRunning() {
        return animator.isRunning();
    }

    public void addListener(Listener listener) {
        animator.addListener(listener);
    }

    public void setDuration(long duration) {
        animator.setDuration(duration);
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        animator.setInterpolator(interpolator);
    }

    public void start() {
        animator.start();
    }

    /**
     * Hears the reveal start and end; override only what is needed.
     */
    public static class Listener extends AnimatorListenerAdapter {
    }
}
