/*
 * Animation listener that sets the given view to GONE once the animation ends, so a hiding
 * animation leaves the view out of the layout. Start and repeat events do nothing.
 */
package com.fenroza.app.features.posts.details;

import android.view.View;
import android.view.animation.Animation;

final class HideOnAnimationEndListener implements Animation.AnimationListener {
    final PostDetailActivity activity;
    final View view;

    HideOnAnimationEndListener(PostDetailActivity activity, View view) {
        this.activity = activity;
        this.view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        // GONE, unlike INVISIBLE, also frees the view's space in the layout.
        this.view.setVisibility(View.GONE);
    }
}
