package com.fenroza.app.features.posts.create;

import android.app.Activity;

/**
 * After a post made from another screen (ARG_CALLING_CONTEXT), hands control back to that screen.
 */
final class ReturnToCallerTask implements Runnable {
    final CreatePostCallback callback;

    ReturnToCallerTask(CreatePostCallback callback) {
        this.callback = callback;
    }

    @Override
    public void run() {
        callback.activity.setResult(Activity.RESULT_OK);
        callback.activity.finish();
    }
}
