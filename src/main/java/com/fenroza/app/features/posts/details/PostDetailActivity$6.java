package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.fenroza.app.PaginatedScrollListener;

final class PostDetailActivity$6
  extends PaginatedScrollListener
{
  final PostDetailActivity activity;

  PostDetailActivity$6(PostDetailActivity paramPostDetailActivity)
  {
    activity = paramPostDetailActivity;
  }
  
  /**
   * Passes the active mention query, so further pages of a filtered list stay filtered.
   */
  public final void onLoadNextPage(int paramInt)
  {
    ApiClient.getMainService().searchMentionUsers(activity.postId, paramInt, "POST", activity.mentionQuery, new PostDetailActivity$10(activity));
  }
  
  public final void onScrollIdle() {}
}
