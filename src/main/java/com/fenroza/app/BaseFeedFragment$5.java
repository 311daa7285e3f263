package com.fenroza.app;

import android.support.v7.widget.LinearLayoutManager;

final class BaseFeedFragment$5 implements Runnable {
    final BaseFeedFragment this$0;

    BaseFeedFragment$5(BaseFeedFragment feedFragment) {
        this.this$0 = feedFragment;
    }

    /**
     * Removing first avoids stacking posts. This re-polls every 2 s while the recycler is missing
     * or its first visible item is below 15, then pops the link once. Needs an attached activity.
     */
    @Override
    public final void run() {
        this.this$0.handler.removeCallbacks(this.this$0.showLinkRunnable);
        if (!this.this$0.getActivity().isFinishing()) {
            if (this.this$0.recyclerView == null || ((LinearLayoutManager) this.this$0.recyclerView.getLayoutManager()).findFirstVisibleItemPosition() < 15) {
                this.this$0.handler.postDelayed(this.this$0.showLinkRunnable, 2000);
                return;
            }
            this.this$0.moreLinkView.setVisibility(0);
            this.this$0.showMoreLink();
        }
    }
}
