package com.fenroza.app;

import android.animation.Animator;

/**
 * footerAnimating blocks new slides while one runs. Show makes the bar VISIBLE at the start; hide
 * makes it INVISIBLE (4) at the end, keeping its space.
 */
final class BaseFeedFragment$4 implements Animator.AnimatorListener {
    final BaseFeedFragment this$0;
    final boolean val$show;

    BaseFeedFragment$4(BaseFeedFragment feedFragment, boolean z) {
        this.this$0 = feedFragment;
        this.val$show = z;
    }

    @Override
    public final void onAnimationRepeat(Animator animator) {
    }

    @Override
    public final void onAnimationStart(Animator animator) {
        this.this$0.footerAnimating = true;
        if (this.val$show) {
            this.this$0.onlineUsersBar.setVisibility(0);
        }
    }

    /**
     * A cancelled hide leaves the bar VISIBLE.
     */
    @Override
    public final void onAnimationCancel(Animator animator) {
        this.this$0.footerAnimating = false;
    }

    @Override
    public final void onAnimationEnd(Animator animator) {
        this.this$0.footerAnimating = false;
        if (!this.val$show) {
            this.this$0.onlineUsersBar.setVisibility(4);
        }
    }
}
