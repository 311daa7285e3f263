package com.fenroza.app.features.posts.details;

import com.fenroza.app.custom.mention.MentionEditText;

final class PostDetailActivity$5
  extends MentionEditText.MentionDetectCallback
{
  final PostDetailActivity activity;

  PostDetailActivity$5(PostDetailActivity paramPostDetailActivity)
  {
    activity = paramPostDetailActivity;
  }
  
  public final void onMentionQueryChanged(CharSequence paramCharSequence)
  {
    activity.typingEnabled = true;
    // Drops the leading trigger character, so a 4-character query searches its last 3.
    activity.pendingSequence = paramCharSequence.subSequence(1, paramCharSequence.length());
    PostDetailActivity.loadCommentsPage(activity, 1, activity.pendingSequence);
  }
  
  /**
   * A new mention starts from an empty query and reloads page 1.
   */
  public final void onMentionStarted()
  {
    activity.typingEnabled = true;
    activity.pendingSequence = "";
    PostDetailActivity.loadCommentsPage(activity, 1, activity.pendingSequence);
  }
}
