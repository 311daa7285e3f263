/*
 * Handles the server's answer to a new post sent by CreatePostRecoActivity. An accepted post
 * raises the stored post count and then takes one of two routes. If the activity was opened with a
 * calling context, it hands back to the caller after a short delay. Otherwise it opens the new
 * post's detail screen and closes the activity. A refused post or a network failure brings the
 * post buttons back so the user can try again.
 */
package com.fenroza.app.features.posts.create;

import android.content.Intent;
import android.os.Handler;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.fenroza.app.UserPreferences;
import com.fenroza.app.application.FenrozaApp;
import com.fenroza.app.features.posts.details.PostDetailActivity;
import com.rove.travel.app.R;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

final class CreatePostCallback implements Callback {
    final CreatePostRecoActivity activity;

    CreatePostCallback(CreatePostRecoActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void success(Object result, Response response) {
        JsonElement element = (JsonElement) result;
        if (ApiClient.checkStatusPass(element, response)) {
            // The stored count is read and written back plus one, so each accepted post adds one.
            // submitPost reads the same key and shows the community rules when the count is 1.
            UserPreferences.editor.putInt("KEY_NUM_POSTS",
                    UserPreferences.getSharedPreferences().getInt("KEY_NUM_POSTS", 0) + 1);
            UserPreferences.editor.commit();
            FenrozaApp.trackUserAction(activity.getApplicationContext(), "Submit Share");
            Toast.makeText(activity, "Posted successfully!", Toast.LENGTH_SHORT).show();
            if (activity.callingContext != null) {
                // Only this route skips incrementNumPostsToday. The task is given this callback,
                // and through it the activity, and runs 300 ms later on a new Handler.
                new Handler().postDelayed(new ReturnToCallerTask(this), 300);
            } else {
                Intent intent = new Intent(activity, PostDetailActivity.class);
                // The detail screen is opened with the id from the response body's post_id field
                // and flagged as a new post.
                intent.putExtra("argPostId", element.getAsJsonObject().getAsJsonPrimitive("post_id").getAsString());
                intent.putExtra("isNewPost",true);
                activity.startActivity(intent);
                UserPreferences.incrementNumPostsToday();
                activity.finish();
            }
        } else {
            // Unlike failure, a refused answer does not call updateSubmitButtons, so the buttons
            // keep the look they had before the tap.
            activity.showPostButtons();
            Toast.makeText(activity, activity.getResources().getString(R.string.cannot_post), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public final void failure(RetrofitError error) {
        // A network failure restores the buttons and re-enables posting.
        activity.showPostButtons();
        activity.updateSubmitButtons();
    }
}
