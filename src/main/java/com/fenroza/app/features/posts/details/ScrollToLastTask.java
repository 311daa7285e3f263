package com.fenroza.app.features.posts.details;

/**
 * Like the other position task, but it also removes any queued copies of itself from commentsList.
 */
final class ScrollToLastTask implements Runnable {
    final CommentsPageCallback this$1;
    final int val$position;

    ScrollToLastTask(CommentsPageCallback outer, int i) {
        this.this$1 = outer;
        this.val$position = i;
    }

    @Override
    public final void run() {
        this.this$1.activity.commentsList.scrollToPosition(this.val$position);
        this.this$1.activity.commentsList.removeCallbacks(this);
    }
}
