package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * The status check runs, but its result is not used.
 */
final class PostDetailActivity$47
  implements Callback
{
  final PostDetailActivity activity;

  PostDetailActivity$47(PostDetailActivity paramPostDetailActivity)
  {
    activity = paramPostDetailActivity;
  }
  
  public final void failure(RetrofitError paramRetrofitError) {}
  
  public final void success(Object paramObject, Response paramResponse)
  {
    ApiClient.checkStatusPass((JsonElement)paramObject, paramResponse);
  }
}
