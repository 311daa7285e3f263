/*
 * Runs the action for each item of the post's popup menu, by calling PostDetailActivity methods or
 * opening another screen. The two toggles read the same postJson flags that
 * PostMenuIconClickListener uses for their titles, so the title shown matches the action taken.
 * Delete and report first ask in a dialog and call the server only on yes.
 */
package com.fenroza.app.features.posts.details;

import android.app.Dialog;
import android.content.Intent;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.PopupMenu;

import com.fenroza.app.ApiClient;
import com.fenroza.app.PostType;
import com.fenroza.app.features.meetups.AskRecomendationActivity;
import com.fenroza.app.features.posts.create.CreatePostRecoActivity;
import com.fenroza.app.features.userprofile.UserProfileActivity;
import com.rove.travel.app.R;

final class PostMenuClickListener
  implements PopupMenu.OnMenuItemClickListener
{
  final PostDetailActivity activity;
  final String postType;

  PostMenuClickListener(PostDetailActivity activity, String postType)
  {
    this.activity = activity;
    this.postType = postType;
  }
  
  public final boolean onMenuItemClick(MenuItem menuItem)
  {
    switch (menuItem.getItemId())
    {
    default: 
      return false;
    case R.id.share_post: 
      // Share and copy-link hand straight to the activity's helpers.
      activity.showShareSheet();
      return false;
    case R.id.copy_post_link: 
      activity.copyPostLink();
      return false;
    case R.id.follow_post: 
      // With notifications on, this item reads "Turn off notifications" and mutes; otherwise it
      // unmutes.
      if (activity.postJson.get("is_notification_on").getAsBoolean())
      {
        activity.mutePostNotifications();
        return false;
      }
      activity.unmutePostNotifications();
      return false;
    case R.id.stop_comments: 
      // In the same way, enabled comments get turned off and disabled ones get turned on.
      if (activity.postJson.get("comments_enabled").getAsBoolean())
      {
        activity.turnOffComments();
        return false;
      }
      activity.turnOnComments();
      return false;
    case R.id.suggest_changes: 
    {
      // The post's text and id go to SuggestChangesActivity as the extras postText and argUserID.
      String postText = activity.postJson.get("text").getAsString();
      Intent intent = new Intent(activity, SuggestChangesActivity.class);
      intent.putExtra("postText", postText);
      intent.putExtra("argUserID", activity.postId);
      activity.startActivity(intent);
      return false;
    }
    case R.id.delete_post: 
    {
      final Dialog dialog = new Dialog(activity);
      // Window.FEATURE_NO_TITLE has to be requested before setContentView.
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.popup_delete_post);
      ((Button)dialog.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          // The event is logged and the delete request is sent before the dialog closes.
          // DeletePostCallback ends the screen on success.
          activity.logAnalyticsEvent("Delete_Post");
          ApiClient.getMainService().deletePost(activity.postId, new DeletePostCallback(activity));
          dialog.dismiss();
        }
      });
      ((Button)dialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          // No only closes the dialog and sends nothing.
          dialog.dismiss();
        }
      });
      dialog.show();
      return false;
    }
    case R.id.report_post: 
    {
      final Dialog dialog = new Dialog(activity);
      dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
      dialog.setContentView(R.layout.popup_report_post);
      ((Button)dialog.findViewById(R.id.btnYes)).setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          activity.logAnalyticsEvent("Report_Post");
          // Same flow as delete, with ReportPostCallback handling the reply.
          ApiClient.getMainService().reportPost(activity.postId, new ReportPostCallback(activity));
          dialog.dismiss();
        }
      });
      ((Button)dialog.findViewById(R.id.btnNo)).setOnClickListener(new View.OnClickListener()
      {
        public final void onClick(View view)
        {
          dialog.dismiss();
        }
      });
      dialog.show();
      return false;
    }
    case R.id.view_profile: 
    {
      // Opens the creator's profile, passing creatorId as argUserID.
      Intent intent = new Intent(activity, UserProfileActivity.class);
      intent.putExtra("argUserID", activity.creatorId);
      activity.startActivity(intent);
      return false;
    }
    case R.id.edit_post: 
    {
      Intent intent;
      // Recommend posts open CreatePostRecoActivity and every other type opens
      // AskRecomendationActivity; both get the post id.
      if (PostType.recommend.equals(postType)) {
        intent = new Intent(activity, CreatePostRecoActivity.class);
      } else {
        intent = new Intent(activity, AskRecomendationActivity.class);
      }
      intent.putExtra("argPostId", activity.postId);
      // The result comes back to onActivityResult with requestCodeComment.
      activity.startActivityForResult(intent, activity.requestCodeComment);
      return false;
    }
    }
  }
}
