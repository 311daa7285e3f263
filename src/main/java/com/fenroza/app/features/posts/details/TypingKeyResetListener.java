/*
 * Clears the activity's typingUserKey when the removal of the typing entry completes, whether it
 * succeeded or not, so CommentTextWatcher pushes a fresh entry on the next non-empty text.
 */
package com.fenroza.app.features.posts.details;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

final class TypingKeyResetListener
  implements OnCompleteListener<Void>
{
  final CommentTextWatcher watcher;

  TypingKeyResetListener(CommentTextWatcher watcher)
  {
    this.watcher = watcher;
  }
  
  public final void onComplete(Task<Void> task)
  {
    watcher.activity.typingUserKey = null;
  }
}
