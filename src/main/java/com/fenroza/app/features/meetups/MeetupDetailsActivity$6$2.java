package com.fenroza.app.features.meetups;

/** Scrolls the comment list to its newest comment once the loaded page is laid out. */
final class MeetupDetailsActivity$6$2 implements Runnable {
    final MeetupDetailsActivity$6 callback;

    MeetupDetailsActivity$6$2(MeetupDetailsActivity$6 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.commentList.scrollToPosition(callback.activity.commentAdapter.getItemCount() - 1);
    }
}
