package com.fenroza.app.features.posts.details;

/**
 * Posted task that scrolls commentsList to the position captured at creation.
 */
final class PostDetailActivity$46$1 implements Runnable {
    final PostDetailActivity$46 this$1;
    final int val$position;

    PostDetailActivity$46$1(PostDetailActivity$46 outer, int i) {
        this.this$1 = outer;
        this.val$position = i;
    }

    @Override
    public final void run() {
        this.this$1.activity.commentsList.scrollToPosition(this.val$position);
    }
}
