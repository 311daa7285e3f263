/*
 * Opens the report confirmation dialog for the card's current comment when its report button is
 * tapped.
 */
package com.fenroza.app;

import android.view.View;

final class ReportCommentClickListener implements View.OnClickListener {
    final CommentCardView cardView;

    ReportCommentClickListener(CommentCardView cardView) {
        this.cardView = cardView;
    }
    
    @Override
    public final void onClick(View v) {
        this.cardView.showReportDialog(this.cardView.commentId);
    }
}
