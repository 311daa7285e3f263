/*
 * Completes an edit of the comment at a fixed list position. On success it clears the input, swaps
 * the comment returned by the server into the adapter at that position, and calls onReplyAdded. On
 * failure only onReplyAdded runs, and the input text is kept.
 */
package com.fenroza.app.features.posts.details;

import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class EditedCommentCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;
    final int position;

    EditedCommentCallback(PostDetailActivity activity, int position) {
        this.activity = activity;
        this.position = position;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        this.activity.commentEditText.setText("");
        // The response must be an object with a comment member, which replaceItem receives as a
        // raw JsonElement.
        this.activity.commentsAdapter.replaceItem(apiResponse.getAsJsonObject().get("comment"), this.position);
        this.activity.onReplyAdded(this.position);
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        // onReplyAdded gets the same position whether the request succeeds or fails.
        this.activity.onReplyAdded(this.position);
    }
}
