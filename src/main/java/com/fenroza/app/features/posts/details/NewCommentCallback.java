/*
 * Completes posting a new comment. On success it clears the input and the saved mention prefs for
 * this postId, increments commentsCount and the stored KEY_NUM_COMMENTS counter, appends the
 * returned comment, updates the header count and calls onReplyAdded. On failure only onReplyAdded
 * runs. Both paths skip adapter work while commentsAdapter is null.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.UserPreferences;
import com.google.gson.JsonElement;
import com.fenroza.app.custom.emoji.EmojiconEditText;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class NewCommentCallback implements Callback<JsonElement> {
    final PostDetailActivity activity;

    NewCommentCallback(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(JsonElement apiResponse, Response response) {
        this.activity.commentEditText.setText("");
        EmojiconEditText.clearMentionPrefs(UserPreferences.getSharedPreferences(), this.activity.postId);
        this.activity.commentsCount++;
        int numComments = UserPreferences.getSharedPreferences().getInt("KEY_NUM_COMMENTS", 0);
        // The stored total is read, raised by one and written back synchronously with commit; for
        // example, a stored 4 becomes 5.
        UserPreferences.editor.putInt("KEY_NUM_COMMENTS", numComments + 1).commit();
        if (this.activity.commentsAdapter != null) {
            this.activity.commentsAdapter.appendPost(apiResponse.getAsJsonObject().get("comment").getAsJsonObject());
            this.activity.postDetailHeader.setCommentsCount(this.activity.commentsCount);
            // getItemCount is read after appendPost, so the value passed already counts the new
            // comment.
            this.activity.onReplyAdded(this.activity.commentsAdapter.getItemCount());
        }
    }

    @Override
    public final void failure(RetrofitError retrofitError) {
        // onReplyAdded also runs on failure, with the current item count.
        if (this.activity.commentsAdapter != null) {
            this.activity.onReplyAdded(this.activity.commentsAdapter.getItemCount());
        }
    }
}
