/*
 * Routes actions from the comment rows of a PostFeedAdapter back to the owning PostDetailActivity:
 * deleting a comment, replying to a user, loading a comment's text and mentions into the input,
 * liking or unliking, and loading state. Every method works on the activity's fields directly,
 * chiefly commentEditText, so the activity must have created those before the adapter sends
 * events. Requests go through ApiClient.getMainService(). Deletion results go to
 * DeleteCommentCallback, while like and unlike responses are discarded.
 */
package com.fenroza.app.features.posts.details;

import android.media.MediaPlayer;

import com.fenroza.app.ApiClient;
import com.fenroza.app.Mention;
import com.fenroza.app.PostFeedAdapter;
import com.fenroza.app.application.FenrozaApp;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.fenroza.app.datamodel.User;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class CommentListCallbacks implements PostFeedAdapter.PostCallbacks {
    final PostDetailActivity activity;

    CommentListCallbacks(PostDetailActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onPostAction(String postId, int position, String action) {
        FenrozaApp.trackEvent("POST_DETAILS", "DELETE_POST_COMMENT");
        this.activity.logAnalyticsEvent("Delete_Comment");
        // The position and action are handed to DeleteCommentCallback, which handles the server's
        // answer; this method itself issues a delete whatever the action string is.
        ApiClient.getMainService().deleteComment(postId, new DeleteCommentCallback(this.activity, position, action));
    }

    @Override
    public final void onUserClicked(User user) {
        this.activity.logAnalyticsEvent("Reply_Comment");
        // The mention is added to the existing input text, and the field is then refocused through
        // showKeyboard.
        this.activity.commentEditText.mentionUser(user);
        this.activity.commentEditText.clearFocus();
        this.activity.showKeyboard(this.activity.commentEditText);
    }

    @Override
    public final void onMentionsChanged(String commentID, String text, JsonArray mentions, int position) {
        // setText comes first because it replaces the field's content, which would drop any
        // mention spans inserted before it.
        this.activity.commentEditText.setText(text);
        Gson gson = new GsonBuilder().create();
        for (int i = 0; i < mentions.size(); i++) {
            // Each mention entry must be a JSON object with the Mention fields; its id, offset and
            // length mark a span in the text just set.
            Mention mention = gson.fromJson((JsonObject) mentions.get(i), Mention.class);
            this.activity.commentEditText.insertMentionSpan(mention.id, mention.offset, mention.length);
        }
        // Putting the caret at the end lets the user continue typing after the loaded text.
        this.activity.commentEditText.setSelection(this.activity.commentEditText.length());
        // Records the comment id and list position of the comment being edited.
        this.activity.replyToCommentId = commentID;
        this.activity.replyCommentIndex = position;
        this.activity.showKeyboard(this.activity.commentEditText);
    }

    @Override
    public final void onLikeChanged(String postId, boolean isChecked) {
        if (isChecked) {
            MediaPlayer mp = MediaPlayer.create(this.activity.getApplicationContext(), R.raw.like_sound);
            if (mp != null) {
                // Each like creates its own player and releases it when playback ends; if create
                // returns null, for example when the sound can't be loaded, playback is skipped
                // but the like is still sent.
                mp.setOnCompletionListener(MediaPlayer::release);
                mp.start();
            }
            FenrozaApp.trackEvent("POST_DETAILS", "LIKE_POST_COMMENT");
            FenrozaApp.trackEvent("Liked Post in PD");
            this.activity.logAnalyticsEvent("Like_Comment");
            ApiClient.getMainService().likeComment(postId, new Callback<JsonElement>() {
                @Override
                public final void success(JsonElement apiResponse, Response response) {
                }

                @Override
                public final void failure(RetrofitError retrofitError) {
                }
            });
            // Returning here keeps the unlike branch below from running for a checked box.
            return;
        }
        FenrozaApp.trackEvent("POST_DETAILS", "UNLIKE_POST_COMMENT");
        ApiClient.getMainService().unlikeComment(postId, new Callback<JsonElement>() {
            @Override
            public final void success(JsonElement apiResponse, Response response) {
            }

            @Override
            public final void failure(RetrofitError retrofitError) {
            }
        });
    }

    @Override
    public final void onLoadingChanged(boolean isLoading) {
        this.activity.animateOnlineBar(isLoading);
    }
}
