package com.fenroza.app.features.posts.details;

import android.view.View;

final class PostDetailActivity$9
  implements View.OnClickListener
{
  final PostDetailActivity activity;

  PostDetailActivity$9(PostDetailActivity paramPostDetailActivity)
  {
    activity = paramPostDetailActivity;
  }
  
  /**
   * The text watcher controls whether this button is enabled.
   */
  public final void onClick(View paramView)
  {
    activity.postComment();
  }
}
