package com.fenroza.app.features.posts.details;

import com.fenroza.app.application.FenrozaApp;

/**
 * Handles taps in a comment suggestions header. Both choices remove the header from the list.
 */
final class SuggestionsHeaderListener implements CommentSuggestionsLayout.CommentSuggestionListener {
    final CommentsPageCallback this$1;
    final CommentSuggestionsLayout val$suggestionsHeader;

    SuggestionsHeaderListener(CommentsPageCallback outer, CommentSuggestionsLayout commentSuggestionsLayout) {
        this.this$1 = outer;
        this.val$suggestionsHeader = commentSuggestionsLayout;
    }

    @Override
    public final void onSuggestionClicked(String suggestion) {
        // commentSource marks the next comment as coming from a suggestion.
        this.this$1.activity.commentSource = "POST_COMMENT_SUGGESTION";
        FenrozaApp.trackEvent("POST_DETAILS", "SUGGESTED_COMMENT", suggestion);
        this.this$1.activity.commentEditText.requestFocus();
        // A trailing space is added and the cursor placed after it: "Hi" becomes "Hi " with the
        // selection at 3.
        this.this$1.activity.commentEditText.setText(suggestion + " ");
        this.this$1.activity.commentEditText.setSelection(suggestion.length() + 1);
        this.this$1.activity.commentsAdapter.removeHeaderView(this.val$suggestionsHeader);
        this.this$1.activity.showCommentSendButton();
    }

    @Override
    public final void onCloseClicked() {
        this.this$1.activity.commentsAdapter.removeHeaderView(this.val$suggestionsHeader);
    }
}
