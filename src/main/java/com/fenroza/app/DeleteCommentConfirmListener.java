/*
 * Confirms a delete or remove from the dialog built by CommentCardView.showDeleteDialog. It
 * forwards the comment id, list position and action string to onPostAction, then dismisses the
 * dialog. All of these values are fixed when the dialog is built.
 */
package com.fenroza.app;

import android.app.Dialog;
import android.view.View;

import com.fenroza.app.PostFeedAdapter.PostCallbacks;

final class DeleteCommentConfirmListener implements View.OnClickListener {
    final PostCallbacks listener;
    final String commentId;
    final int position;
    final String action;
    final Dialog dialog;

    DeleteCommentConfirmListener(PostCallbacks postCallbacks, String commentId, int position, String action, Dialog dialog) {
        this.listener = postCallbacks;
        this.commentId = commentId;
        this.position = position;
        this.action = action;
        this.dialog = dialog;
    }
    
    @Override
    public void onClick(View v) {
        listener.onPostAction(commentId, position, action);
        dialog.dismiss();
    }
}
