/*
 * Tells the user through a toast how a request to report a post for moderation ended.
 */
package com.fenroza.app.features.posts.details;

import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Shows a long toast only when the report call passes the status check.
 */
final class ReportPostCallback
  implements Callback
{
  final PostDetailActivity activity;

  ReportPostCallback(PostDetailActivity activity)
  {
    this.activity = activity;
  }
  
  /**
   * Any failure Retrofit reports lands here, and this toast is the only response.
   */
  public final void failure(RetrofitError error)
  {
    Toast.makeText(activity.getApplicationContext(), "Could not report post", Toast.LENGTH_LONG).show();
  }
  
  /**
   * The class implements the raw Callback type, so the result arrives as Object and is cast to
   * JsonElement for the status check.
   */
  public final void success(Object result, Response response)
  {
    // When checkStatusPass returns false, no toast is shown at all.
    if (ApiClient.checkStatusPass((JsonElement)result, response)) {
      Toast.makeText(activity.getApplicationContext(), "Post reported for moderation", Toast.LENGTH_LONG).show();
    }
  }
}
