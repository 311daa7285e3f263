/*
 * Runnable that scrolls commentsList to the position fixed when it was made. It then removes
 * itself from the list's queue, so further pending posts of this same instance are dropped.
 */
package com.fenroza.app.features.posts.details;

final class ScrollToLastTask implements Runnable {
    final CommentsPageCallback pageCallback;
    final int position;

    ScrollToLastTask(CommentsPageCallback pageCallback, int position) {
        this.pageCallback = pageCallback;
        this.position = position;
    }

    @Override
    public final void run() {
        this.pageCallback.activity.commentsList.scrollToPosition(this.position);
        this.pageCallback.activity.commentsList.removeCallbacks(this);
    }
}
