package com.fenroza.app;

import android.view.View;

final class BaseFeedFragment$15 implements Runnable {
    final BaseFeedFragment this$0;
    final View val$view;

    BaseFeedFragment$15(BaseFeedFragment feedFragment, View view) {
        this.this$0 = feedFragment;
        this.val$view = view;
    }

    /**
     * Ends the intro. The feed fades in over 1 s while the intro view fades out over 0.5 s, stops
     * taking clicks and is marked shown. It becomes GONE only after its fade.
     */
    @Override
    public final void run() {
        this.this$0.swipeRefresh.setAlpha(0.0f);
        this.this$0.swipeRefresh.animate().alpha(1.0f).setDuration(1000);
        this.val$view.animate().alpha(0.0f).setDuration(500);
        this.val$view.setClickable(false);
        BaseFeedFragment.markIntroShown(this.this$0);
        this.val$view.postDelayed(new Runnable() {
            @Override
            public final void run() {
                BaseFeedFragment$15.this.val$view.setVisibility(8);
            }
        }, 500);
    }
}
