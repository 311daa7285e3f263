/*
 * Fetches each further page of mention results as the list scrolls, calling searchMentionUsers
 * with the post id, the page, "POST" and activity.mentionQuery, and passes the results to
 * MentionSearchCallback.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.fenroza.app.PaginatedScrollListener;

final class MentionPageScrollListener
  extends PaginatedScrollListener
{
  final PostDetailActivity activity;

  MentionPageScrollListener(PostDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onLoadNextPage(int page)
  {
    ApiClient.getMainService().searchMentionUsers(activity.postId, page, "POST", activity.mentionQuery, new MentionSearchCallback(activity));
  }
  
  public final void onScrollIdle() {}
}
