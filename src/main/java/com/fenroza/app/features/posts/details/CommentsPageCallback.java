/*
 * Handles one page of a comments request for PostDetailActivity. It checks the reply, updates
 * paging, optionally clears the adapter, adds the page's comments, and then scrolls either to a
 * target comment or to the end. On a recommend post it can also show comment suggestions. It
 * finishes by recording the page as loaded and refreshing the header's comment count.
 */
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

final class CommentsPageCallback
  implements Callback
{
  final PostDetailActivity activity;
  final boolean reset;
  final String targetId;

  CommentsPageCallback(PostDetailActivity activity, boolean reset, String targetId)
  {
    this.activity = activity;
    this.reset = reset;
    this.targetId = targetId;
  }
  
  public final void failure(RetrofitError error) {}
  
  public final void success(Object result, Response response)
  {
    JsonElement apiResponse = (JsonElement)result;
    // The loading indicator is hidden before the status check, so it also goes away for a rejected
    // reply.
    activity.postDetailHeader.setLoadingVisible(false);
    JsonObject data = apiResponse.getAsJsonObject();
    if (ApiClient.checkStatusPass(apiResponse, response))
    {
      int page = data.get("page").getAsInt();
      activity.updatePagination(data, page);
      JsonArray comments = data.getAsJsonArray("post_comments");
      // An empty page sets hasLoadedComments to true and a non-empty page sets it to false.
      if ((comments.size() == 0) && (!activity.hasLoadedComments)) {
        activity.hasLoadedComments = true;
      } else if (comments.size() > 0) {
        activity.hasLoadedComments = false;
      }
      // With reset, both adapter lists are emptied before this page's comments are considered.
      if (reset)
      {
        PostFeedAdapter adapter = activity.commentsAdapter;
        if (adapter.primaryList.size() > 0) {
          adapter.primaryList = new JsonArray();
        }
        if (adapter.secondaryList.size() > 0) {
          adapter.secondaryList = new JsonArray();
        }
        adapter.notifyDataSetChanged();
      }
      // These checks compare against the loaded range as it was before this page, since
      // updateLoadedRange(page) runs last. With pages 2 to 3 loaded, page 4 goes through
      // appendPost, page 1 is added to primaryList with addAll, and page 3 adds nothing.
      if (page > activity.maxLoadedIndex)
      {
        for (JsonElement comment : comments) activity.commentsAdapter.appendPost(comment.getAsJsonObject());
      }
      else if (page < activity.minLoadedIndex)
      {
        PostFeedAdapter adapter = activity.commentsAdapter;
        adapter.primaryList.addAll(comments);
        adapter.notifyDataSetChanged();
      }
      if (targetId != null)
      {
        PostFeedAdapter adapter = activity.commentsAdapter;
        // find the adapter position of the comment with the target id
        int index = 0;
        int position;
        for (;;)
        {
          position = -1;
          // If no comment matches, index and position both stay -1 and no scroll is posted.
          if (index >= adapter.primaryList.size())
          {
            index = -1;
            break;
          }
          if (adapter.primaryList.get(index).getAsJsonObject().get("id").getAsString().equals(targetId)) {
            break;
          }
          index++;
        }
        if (index >= 0) {
          // Header rows come before primaryList in the adapter, so with one header a match at
          // index 2 scrolls to position 3.
          position = index + adapter.getHeaderCount();
        }
        if (position >= 0) {
          activity.commentsList.post(new ScrollToCommentTask(this, position));
        }
      }
      else if (activity.pendingReload)
      {
        // The flag is cleared here, so the jump to the last item happens once each time
        // pendingReload is set.
        activity.pendingReload = false;
        int lastPosition = activity.commentsAdapter.getItemCount() - 1;
        activity.commentsList.post(new ScrollToLastTask(this, lastPosition));
      }
      activity.commentsAdapter.notifyDataSetChanged();
      if ((UserPreferences.getSharedPreferences().getBoolean("KEY_SHOW_COMMENT_SUGGESTIONS", false)) && (!UserPreferences.isCurrentUserId(activity.creatorId)) && (PostType.recommend.equals(activity.postType)) && (activity.commentSuggestionText.equals("")))
      {
        if (page == 1) {
          activity.showCommentSuggestions(true);
        }
        // The suggestions header is added only on page 1 and only when commentsCount exceeds 4.
        // For example, 5 comments add it and 4 do not.
        if (activity.commentsCount > 4)
        {
          CommentSuggestionsLayout suggestionsHeader = new CommentSuggestionsLayout(activity);
          suggestionsHeader.setCommentSuggestionListener(new SuggestionsHeaderListener(this, suggestionsHeader));
          if (page == 1) {
            activity.commentsAdapter.addHeaderView(suggestionsHeader);
          }
        }
      }
      activity.updateLoadedRange(page);
      activity.postDetailHeader.setCommentsCount(activity.commentsCount);
    }
  }
}
