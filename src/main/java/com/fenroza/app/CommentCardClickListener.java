package com.fenroza.app;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.fenroza.app.features.posts.details.PostDetailActivity;

/**
 * Click handler of a comment shown as a search result: every tap opens the comment's post, where
 * the comment can be liked, answered or reported.
 */
final class CommentCardClickListener implements View.OnClickListener {
    final CommentCardView cardView;

    CommentCardClickListener(CommentCardView cardView) {
        this.cardView = cardView;
    }

    @Override
    public final void onClick(View v) {
        // postId and commentId are read at click time, so they follow the latest bind.
        Context context = this.cardView.getContext();
        Intent intent = new Intent(context, PostDetailActivity.class);
        intent.putExtra("argPostId", this.cardView.postId);
        intent.putExtra("commentId", this.cardView.commentId);
        context.startActivity(intent);
    }
}
