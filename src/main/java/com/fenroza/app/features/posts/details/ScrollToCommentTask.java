package com.fenroza.app.features.posts.details;

/**
 * Posted task that scrolls commentsList to the position captured at creation.
 */
final class ScrollToCommentTask implements Runnable {
    final CommentsPageCallback pageCallback;
    final int position;

    ScrollToCommentTask(CommentsPageCallback pageCallback, int position) {
        this.pageCallback = pageCallback;
        this.position = position;
    }

    @Override
    public final void run() {
        this.pageCallback.activity.commentsList.scrollToPosition(this.position);
    }
}
