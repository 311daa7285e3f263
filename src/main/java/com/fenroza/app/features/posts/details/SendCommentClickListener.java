/*
 * Passes each click on its view straight to activity.postComment().
 */
package com.fenroza.app.features.posts.details;

import android.view.View;

final class SendCommentClickListener
  implements View.OnClickListener
{
  final PostDetailActivity activity;

  SendCommentClickListener(PostDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public final void onClick(View view)
  {
    activity.postComment();
  }
}
