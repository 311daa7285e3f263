package com.fenroza.app.features.posts.details;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class PostDetailActivity$8$1
  implements OnCompleteListener<Void>
{
  final PostDetailActivity$8 parent;

  PostDetailActivity$8$1(PostDetailActivity$8 param8)
  {
    parent = param8;
  }
  
  /**
   * Clearing the key lets the next typing burst push a fresh entry.
   */
  public final void onComplete(Task<Void> paramTask)
  {
    parent.activity.typingUserKey = null;
  }
}
