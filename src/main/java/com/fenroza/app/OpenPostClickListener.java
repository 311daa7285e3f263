/*
 * Opens PostDetailActivity for the card's post with postId as argPostId; the id is read when the
 * click happens, so it follows the card's current postId field.
 */
package com.fenroza.app;

import android.content.Intent;
import android.view.View;

import com.fenroza.app.features.posts.details.PostDetailActivity;

public final class OpenPostClickListener implements View.OnClickListener {
    final CommentCardView cardView;

    public OpenPostClickListener(CommentCardView cardView) {
        this.cardView = cardView;
    }
    
    @Override
    public final void onClick(View v) {
        Intent intent = new Intent(this.cardView.getContext(), PostDetailActivity.class);
        intent.putExtra("argPostId", this.cardView.postId);
        this.cardView.getContext().startActivity(intent);
    }
}
