package com.fenroza.app.features.posts.details;

import android.widget.Toast;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The comment is removed from the list only when the server's reply passes the status check. A
 * failure leaves it in place.
 */
final class DeleteCommentCallback
  implements Callback
{
  final PostDetailActivity activity;
  final int position;
  final String action;

  DeleteCommentCallback(PostDetailActivity activity, int position, String action)
  {
    this.activity = activity;
    this.position = position;
    this.action = action;
  }
  
  public final void failure(RetrofitError error) {}
  
  public final void success(Object result, Response response)
  {
    if (!ApiClient.checkStatusPass((JsonElement)result, response)) {
      return;
    }
    this.activity.commentsAdapter.removeItem(position);
    this.activity.commentsCount--;
    this.activity.postDetailHeader.setCommentsCount(this.activity.commentsCount);
    // The action string is reused as the toast text. "DELETE" and "REMOVE" get their own
    // messages, and anything else gives an empty toast.
    String text = "DELETE".equals(action) ? "Comment deleted" : "REMOVE".equals(action) ? "Comment removed" : "";
    Toast.makeText(this.activity.getApplicationContext(), text, Toast.LENGTH_LONG).show();
    // Once the last comment is gone, the share footer is dropped, if one exists.
    if (this.activity.commentsCount == 0 && this.activity.postShareFooter != null) {
      this.activity.commentsAdapter.removeFooterView(this.activity.postShareFooter);
    }
  }
}
