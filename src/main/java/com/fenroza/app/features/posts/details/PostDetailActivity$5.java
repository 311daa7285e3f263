package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.fenroza.app.custom.mention.MentionEditText;

class PostDetailActivity$5
  extends MentionEditText.MentionDetectCallback
{
  final PostDetailActivity activity;

  PostDetailActivity$5(PostDetailActivity paramPostDetailActivity)
  {
    activity = paramPostDetailActivity;
  }
  
  public void onMentionQueryChanged(CharSequence paramCharSequence)
  {
    activity.typingEnabled = true;
    // Drops the leading trigger character, so a 4-character query searches its last 3.
    activity.mentionQuery = paramCharSequence.subSequence(1, paramCharSequence.length());
    ApiClient.getMainService().searchMentionUsers(activity.postId, 1, "POST", activity.mentionQuery, new PostDetailActivity$10(activity));
  }
  
  /**
   * A new mention starts from an empty query and reloads page 1.
   */
  public final void onMentionStarted()
  {
    activity.typingEnabled = true;
    activity.mentionQuery = "";
    ApiClient.getMainService().searchMentionUsers(activity.postId, 1, "POST", activity.mentionQuery, new PostDetailActivity$10(activity));
  }
}
