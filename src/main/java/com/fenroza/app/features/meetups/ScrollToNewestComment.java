package com.fenroza.app.features.meetups;

/** Scrolls the comment list to its newest comment once the loaded page is laid out. */
final class ScrollToNewestComment implements Runnable {
    final MeetupCommentsPageCallback callback;

    ScrollToNewestComment(MeetupCommentsPageCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.commentList.scrollToPosition(callback.activity.commentAdapter.getItemCount() - 1);
    }
}
