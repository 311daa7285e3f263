package com.fenroza.app.features.posts.details;

import com.fenroza.app.ApiClient;
import com.google.gson.JsonElement;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.fenroza.app.PostFeedAdapter;
import com.fenroza.app.PostType;
import com.fenroza.app.UserPreferences;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Handles one page of comments. reset empties the adapter first. A non-null targetId scrolls to
 * that comment once it is in primaryList.
 */
final class CommentsPageCallback
  implements Callback
{
  final PostDetailActivity activity;
  final boolean reset;
  final String targetId;

  CommentsPageCallback(PostDetailActivity paramPostDetailActivity, boolean paramBoolean, String paramString)
  {
    activity = paramPostDetailActivity;
    reset = paramBoolean;
    targetId = paramString;
  }
  
  public final void failure(RetrofitError paramRetrofitError) {}
  
  public final void success(Object paramObject, Response paramResponse)
  {
    JsonElement localApiResponse = (JsonElement)paramObject;
    // The header spinner is hidden before the status check, so it stops even when the response
    // does not pass.
    activity.postDetailHeader.setLoadingVisible(false);
    JsonObject localJsonObject = localApiResponse.getAsJsonObject();
    if (ApiClient.checkStatusPass(localApiResponse, paramResponse))
    {
      int i = localJsonObject.get("page").getAsInt();
      activity.updatePagination(localJsonObject, i);
      JsonArray localJsonArray = localJsonObject.getAsJsonArray("post_comments");
      // Only the first empty page sets hasLoadedComments. Any non-empty page clears it, and a
      // later empty page leaves it unchanged.
      if ((localJsonArray.size() == 0) && (!activity.hasLoadedComments)) {
        activity.hasLoadedComments = true;
      } else if (localJsonArray.size() > 0) {
        activity.hasLoadedComments = false;
      }
      if (reset)
      {
        PostFeedAdapter localPostFeedAdapter = activity.commentsAdapter;
        if (localPostFeedAdapter.primaryList.size() > 0) {
          localPostFeedAdapter.primaryList = new JsonArray();
        }
        if (localPostFeedAdapter.secondaryList.size() > 0) {
          localPostFeedAdapter.secondaryList = new JsonArray();
        }
        localPostFeedAdapter.notifyDataSetChanged();
      }
      // A page above maxLoadedIndex goes through appendItems, and one below minLoadedIndex is
      // added to primaryList directly. A page inside the loaded range adds nothing.
      if (i > activity.maxLoadedIndex)
      {
        for (JsonElement comment : localJsonArray) activity.commentsAdapter.appendPost(comment.getAsJsonObject());
      }
      else if (i < activity.minLoadedIndex)
      {
        PostFeedAdapter localPostFeedAdapter = activity.commentsAdapter;
        localPostFeedAdapter.primaryList.addAll(localJsonArray);
        localPostFeedAdapter.notifyDataSetChanged();
      }
      if (targetId != null)
      {
        PostFeedAdapter localPostFeedAdapter = activity.commentsAdapter;
        String str = targetId;
        // find the adapter position of the comment with the target id
        int j = 0;
        int k;
        for (;;)
        {
          k = -1;
          // If no comment matches, j and k both stay -1 and no scroll is posted.
          if (j >= localPostFeedAdapter.primaryList.size())
          {
            j = -1;
            break;
          }
          if (localPostFeedAdapter.primaryList.get(j).getAsJsonObject().get("id").getAsString().equals(str)) {
            break;
          }
          j++;
        }
        if (j >= 0) {
          // The adapter position counts header views. For example, index 2 with one header gives
          // position 3.
          k = j + localPostFeedAdapter.getHeaderCount();
        }
        if (k >= 0) {
          // Posting runs the scroll after this callback returns.
          activity.commentsList.post(new ScrollToCommentTask(this, k));
        }
      }
      else if (activity.pendingReload)
      {
        activity.pendingReload = false;
        // This is the last adapter position, header views included.
        int m = activity.commentsAdapter.getItemCount() - 1;
        activity.commentsList.post(new ScrollToLastTask(this, m));
      }
      activity.commentsAdapter.notifyDataSetChanged();
      // Suggestions need the preference on, a post by someone else, a recommendation post and an
      // empty commentSuggestionText.
      if ((UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_COMMENT_SUGGESTIONS", false)) && (!UserPreferences.isCurrentUserId(activity.creatorId)) && (PostType.recommend.equals(activity.postType)) && (activity.commentSuggestionText.equals("")))
      {
        if (i == 1) {
          activity.showCommentSuggestions(true);
        }
        // With 4 or fewer comments no suggestions layout is created. It is added as a header only
        // for page 1, so later pages add no duplicates.
        if (activity.commentsCount > 4)
        {
          CommentSuggestionsLayout localCommentSuggestionsLayout = new CommentSuggestionsLayout(activity);
          localCommentSuggestionsLayout.setCommentSuggestionListener(new SuggestionsHeaderListener(this, localCommentSuggestionsLayout));
          if (i == 1) {
            activity.commentsAdapter.addHeaderView(localCommentSuggestionsLayout);
          }
        }
      }
      activity.updateLoadedRange(i);
      activity.postDetailHeader.setCommentsCount(activity.commentsCount);
    }
  }
}
