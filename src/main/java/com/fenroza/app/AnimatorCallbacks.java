package com.fenroza.app;

import android.view.View;
import android.view.ViewPropertyAnimator;

/**
 * How a list item comes into view: prepare puts it in its start state, apply sets where the
 * animator takes it. The int is the item's index for entry animations, or the scroll direction
 * (1 down, -1 up) for scroll animations.
 */
public interface AnimatorCallbacks {

    void prepare(View view, int position);

    void apply(View view, int position, ViewPropertyAnimator animator);
}
