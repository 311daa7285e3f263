package com.fenroza.app.features.posts.details;

import android.view.View;
import android.view.animation.Animation;

/**
 * When the animation ends, the captured view is set to GONE, so it no longer takes layout space.
 */
final class PostDetailActivity$44 implements Animation.AnimationListener {
    final PostDetailActivity activity;
    final View val$view;

    PostDetailActivity$44(PostDetailActivity activity, View view) {
        this.activity = activity;
        this.val$view = view;
    }

    @Override
    public final void onAnimationStart(Animation animation) {
    }

    @Override
    public final void onAnimationRepeat(Animation animation) {
    }

    @Override
    public final void onAnimationEnd(Animation animation) {
        this.val$view.setVisibility(8);
    }
}
