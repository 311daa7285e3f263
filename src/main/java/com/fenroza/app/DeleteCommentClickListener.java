/*
 * Opens the DELETE confirmation for the card's current comment when its delete icon is tapped,
 * reading commentId, position and listener from the card at click time.
 */
package com.fenroza.app;

import android.view.View;

final class DeleteCommentClickListener implements View.OnClickListener {
    final CommentCardView cardView;

    DeleteCommentClickListener(CommentCardView cardView) {
        this.cardView = cardView;
    }
    
    @Override
    public final void onClick(View v) {
        CommentCardView.showDeleteDialog(this.cardView.getContext(), this.cardView.commentId, this.cardView.position, "DELETE", this.cardView.listener);
    }
}
