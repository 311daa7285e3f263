package com.fenroza.app.features.posts.create;

import android.app.Activity;

/**
 * After a post made from another screen (ARG_CALLING_CONTEXT), hands control back to that screen.
 */
final class CreatePostRecoActivity$10$1 implements Runnable {
    final CreatePostRecoActivity$10 callback;

    CreatePostRecoActivity$10$1(CreatePostRecoActivity$10 callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setResult(Activity.RESULT_OK);
        callback.activity.finish();
    }
}
