package com.fenroza.app;

import android.graphics.Canvas;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.HashSet;
import java.util.Set;

/**
 * Brings a list's rows in when they are first drawn. Added to a RecyclerView as a decoration; once
 * started, each row not yet shown is put in its start state by the callbacks and animated to rest
 * over the duration. Rows already shown are left alone until reset.
 */
public class EntryAnimator extends RecyclerView.ItemDecoration {

    final AnimatorCallbacks callbacks;
    final Set<Long> shown = new HashSet<>();
    long duration = 300;
    boolean enabled;

    public EntryAnimator(AnimatorCallbacks callbacks) {
        this.callbacks = callbacks;
    }

    public void setDuration(int duration) {
        this.duration = duration;
    }

    public void start() {
        enabled = true;
    }

    /** Forgets which rows were shown, so the next draw animates every visible row again. */
    public void reset() {
        shown.clear();
    }

    @Override
    public void onDraw(Canvas canvas, RecyclerView parent, RecyclerView.State state) {
        if (!enabled) {
            return;
        }
        int index = 0;
        for (int i = 0; i < parent.getChildCount(); i++) {
            View child = parent.getChildAt(i);
            int position = parent.getChildAdapterPosition(child);
            if (position == RecyclerView.NO_POSITION || !shown.add((long) position)) {
                continue;
            }
            callbacks.prepare(child, index);
            ViewPropertyAnimator animator = child.animate().setDuration(duration);
            callbacks.apply(child, index, animator);
            animator.start();
            index++;
        }
    }
}
