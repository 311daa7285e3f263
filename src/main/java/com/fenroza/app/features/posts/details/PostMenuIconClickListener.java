package com.fenroza.app.features.posts.details;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.rove.travel.app.R;

/**
 * Sets the toggle titles from postJson just before showing the menu, so each title names the
 * action a tap will perform.
 */
final class PostMenuIconClickListener
  implements View.OnClickListener
{
  final PostDetailActivity activity;
  final MenuItem localMenuItem1;
  final MenuItem localMenuItem2;
  final ImageView menuIcon;
  final PopupMenu popupMenu;

  PostMenuIconClickListener(PostDetailActivity paramPostDetailActivity, MenuItem paramMenuItem1, MenuItem paramMenuItem2, ImageView paramImageView, PopupMenu paramPopupMenu)
  {
    activity = paramPostDetailActivity;
    localMenuItem1 = paramMenuItem1;
    localMenuItem2 = paramMenuItem2;
    menuIcon = paramImageView;
    popupMenu = paramPopupMenu;
  }
  
  public final void onClick(View paramView)
  {
    if (activity.postJson.get("is_notification_on").getAsBoolean()) {
      localMenuItem1.setTitle("Turn off notifications");
    } else {
      localMenuItem1.setTitle("Turn on notifications");
    }
    if (activity.postJson.get("comments_enabled").getAsBoolean()) {
      localMenuItem2.setTitle("Turn off comments");
    } else {
      localMenuItem2.setTitle("Turn on comments");
    }
    // The icon shows as selected while the menu is open; PostMenuDismissListener resets it on
    // dismiss.
    menuIcon.setImageResource(R.drawable.header_menu_selected);
    popupMenu.show();
  }
}
