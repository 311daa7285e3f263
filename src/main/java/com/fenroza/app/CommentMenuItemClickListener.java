/*
 * Handles taps on the comment options popup built in CommentCardView.onClick and maps each item id
 * to an action on the card. Delete and remove open the shared confirmation dialog with different
 * action strings. Edit hands the captured text and the card's mentions to onMentionsChanged.
 * Report opens the report dialog, and view profile opens the author's profile screen.
 */
package com.fenroza.app;

import android.content.Intent;
import android.view.MenuItem;
import android.widget.PopupMenu;

import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

final class CommentMenuItemClickListener implements PopupMenu.OnMenuItemClickListener {
    final CommentCardView cardView;
    /**
     * Comment text and author id are captured when the menu opens, while commentId, position and
     * listener are read from the card at click time.
     */
    final String text;
    final String uid;

    CommentMenuItemClickListener(CommentCardView cardView, String text, String uid) {
        this.cardView = cardView;
        this.text = text;
        this.uid = uid;
    }
    
    @Override
    public final boolean onMenuItemClick(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.delete) {
            CommentCardView.showDeleteDialog(this.cardView.getContext(), this.cardView.commentId, this.cardView.position, "DELETE", this.cardView.listener);
        } else if (id != R.id.edit) {
            if (id == R.id.message) {
                CommentCardView.noop();
            } else if (id == R.id.remove_comment) {
                CommentCardView.showDeleteDialog(this.cardView.getContext(), this.cardView.commentId, this.cardView.position, "REMOVE", this.cardView.listener);
            } else if (id == R.id.report) {
                this.cardView.showReportDialog(this.cardView.commentId);
            } else if (id == R.id.view_profile) {
                ParentActivity context = (ParentActivity) this.cardView.getContext();
                Intent intent = new Intent(context, UserProfileActivity.class);
                intent.putExtra("argUserID", this.uid);
                context.startActivity(intent);
            }
        } else {
            this.cardView.listener.onMentionsChanged(this.cardView.commentId, this.text, this.cardView.mentions, this.cardView.position);
        }
        // Returns false for every item, which tells PopupMenu the click was not consumed.
        return false;
    }
}
