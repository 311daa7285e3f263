package com.fenroza.app;

import android.view.View;

import com.fenroza.app.application.FenrozaApp;

final class BaseFeedFragment$6 implements View.OnClickListener {
    final BaseFeedFragment this$0;

    BaseFeedFragment$6(BaseFeedFragment feedFragment) {
        this.this$0 = feedFragment;
    }

    /**
     * Scrolls up, hides the link and reloads from page 1 with the loader shown. Pull-to-refresh
     * stays locked until enableRefreshRunnable next runs.
     */
    @Override
    public final void onClick(View view) {
        FenrozaApp.trackEvent("New_Recos");
        this.this$0.scrollToTop();
        BaseFeedFragment.hideMoreLink(this.this$0);
        this.this$0.moreLinkView.setVisibility(8);
        this.this$0.setLoaderVisible(true);
        this.this$0.resetFeed();
        this.this$0.firstSession = false;
        this.this$0.resetRequested = false;
        this.this$0.fetchFeed();
        this.this$0.refreshEnabled = false;
        BaseFeedFragment.scheduleNextMoreLink(this.this$0);
    }
}
