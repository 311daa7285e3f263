/*
 * Handles the server's answer to a post deletion started from the post menu's confirm dialog.
 */
package com.fenroza.app.features.posts.details;

import android.app.Activity;
import android.content.Intent;
import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * After a passing delete, this returns RESULT_OK with action "user_post_deleted" to the
 * caller and closes the screen.
 */
final class DeletePostCallback
  implements Callback
{
  final PostDetailActivity activity;

  DeletePostCallback(PostDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Only a failed request shows a toast here. A reply that fails checkStatusPass closes nothing
   * and shows no message.
   */
  public final void failure(RetrofitError error)
  {
    Toast.makeText(activity.getApplicationContext(), "Could not delete post", Toast.LENGTH_LONG).show();
  }
  
  public final void success(Object result, Response response)
  {
    if (ApiClient.checkStatusPass((JsonElement)result, response))
    {
      Intent intent = new Intent();
      intent.setAction("user_post_deleted");
      activity.setResult(Activity.RESULT_OK, intent);
      activity.finish();
      // The toast uses the application context, so it still shows after finish() closes the
      // screen.
      Toast.makeText(activity.getApplicationContext(), "Post deleted", Toast.LENGTH_LONG).show();
    }
  }
}
