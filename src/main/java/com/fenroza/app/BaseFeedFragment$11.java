package com.fenroza.app;

/**
 * Posted 3 s after a downward scroll to fade the link out.
 */
final class BaseFeedFragment$11 implements Runnable {
    final BaseFeedFragment this$0;

    BaseFeedFragment$11(BaseFeedFragment feedFragment) {
        this.this$0 = feedFragment;
    }

    @Override
    public final void run() {
        BaseFeedFragment.hideMoreLink(this.this$0);
    }
}
