package com.fenroza.app;

import android.app.Dialog;
import android.view.View;

import com.fenroza.app.PostFeedAdapter.PostCallbacks;

/**
 * Confirms a delete or remove by passing the captured id, position and action to the callbacks.
 */
final class DeleteCommentConfirmListener implements View.OnClickListener {
    final PostCallbacks listener;
    final String commentId;
    final int position;
    final String action;
    final Dialog dialog;

    DeleteCommentConfirmListener(PostCallbacks postCallbacks, String str, int i, String str2, Dialog dialog) {
        this.listener = postCallbacks;
        this.commentId = str;
        this.position = i;
        this.action = str2;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        // The listener is notified before the dialog closes.
        listener.onPostAction(commentId, position, action);
        dialog.dismiss();
    }
}
