/*
 * Answers mention typing in a post's comment field: when a mention starts or its query changes,
 * typing is turned on, the query is stored on the screen, and users matching it on this post are
 * searched, with MentionSearchCallback taking the reply.
 */
package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.fenroza.app.custom.mention.MentionEditText;

class CommentMentionCallback
  extends MentionEditText.MentionDetectCallback
{
  final PostDetailActivity activity;

  CommentMentionCallback(PostDetailActivity activity)
  {
    this.activity = activity;
  }
  
  public void onMentionQueryChanged(CharSequence query)
  {
    activity.typingEnabled = true;
    // The query's first character is dropped, so it must hold at least one; a one-character query
    // searches with "".
    activity.mentionQuery = query.subSequence(1, query.length());
    ApiClient.getMainService().searchMentionUsers(activity.postId, 1, "POST", activity.mentionQuery, new MentionSearchCallback(activity));
  }
  
  public final void onMentionStarted()
  {
    activity.typingEnabled = true;
    activity.mentionQuery = "";
    ApiClient.getMainService().searchMentionUsers(activity.postId, 1, "POST", activity.mentionQuery, new MentionSearchCallback(activity));
  }
}
