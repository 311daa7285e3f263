/*
 * Starts an edit when the card's edit icon is tapped, passing the comment id, the trimmed text
 * captured at bind time, and the card's current mentions and position to onMentionsChanged.
 */
package com.fenroza.app;

import android.view.View;

final class EditCommentClickListener implements View.OnClickListener {
    final CommentCardView cardView;
    final String text;

    EditCommentClickListener(CommentCardView cardView, String text) {
        this.cardView = cardView;
        this.text = text;
    }
    
    @Override
    public final void onClick(View v) {
        this.cardView.listener.onMentionsChanged(this.cardView.commentId, this.text, this.cardView.mentions, this.cardView.position);
    }
}
