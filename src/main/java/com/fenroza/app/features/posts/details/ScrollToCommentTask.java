package com.fenroza.app.features.posts.details;

/**
 * Posted task that scrolls commentsList to the position captured at creation.
 */
final class ScrollToCommentTask implements Runnable {
    final CommentsPageCallback this$1;
    final int val$position;

    ScrollToCommentTask(CommentsPageCallback outer, int i) {
        this.this$1 = outer;
        this.val$position = i;
    }

    @Override
    public final void run() {
        this.this$1.activity.commentsList.scrollToPosition(this.val$position);
    }
}
