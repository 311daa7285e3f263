/*
 * Reacts to the comment-suggestions header in the comments list. Picking a suggestion sets
 * commentSource to mark a suggested comment, tracks the event, and fills commentEditText with the
 * suggestion plus a trailing space. It then removes the header and shows the send button. Closing
 * only removes the header.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.application.FenrozaApp;

final class SuggestionsHeaderListener implements CommentSuggestionsLayout.CommentSuggestionListener {
    final CommentsPageCallback pageCallback;
    final CommentSuggestionsLayout suggestionsHeader;

    SuggestionsHeaderListener(CommentsPageCallback pageCallback, CommentSuggestionsLayout suggestionsHeader) {
        this.pageCallback = pageCallback;
        this.suggestionsHeader = suggestionsHeader;
    }

    @Override
    public final void onSuggestionClicked(String suggestion) {
        this.pageCallback.activity.commentSource = "POST_COMMENT_SUGGESTION";
        FenrozaApp.trackEvent("POST_DETAILS", "SUGGESTED_COMMENT", suggestion);
        this.pageCallback.activity.commentEditText.requestFocus();
        this.pageCallback.activity.commentEditText.setText(suggestion + " ");
        // length + 1 puts the caret after the added space; for example, "Nice" becomes "Nice "
        // with the caret at 5.
        this.pageCallback.activity.commentEditText.setSelection(suggestion.length() + 1);
        this.pageCallback.activity.commentsAdapter.removeHeaderView(this.suggestionsHeader);
        // The send button is shown directly, since the input now holds text.
        this.pageCallback.activity.showCommentSendButton();
    }

    @Override
    public final void onCloseClicked() {
        this.pageCallback.activity.commentsAdapter.removeHeaderView(this.suggestionsHeader);
    }
}
