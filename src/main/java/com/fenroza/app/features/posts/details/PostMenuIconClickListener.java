/*
 * Opens the post's popup menu when its icon is tapped. Before that, it relabels the notifications
 * and comments items from postJson, so each title names the opposite of the current state.
 */
package com.fenroza.app.features.posts.details;

import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupMenu;

import com.rove.travel.app.R;

final class PostMenuIconClickListener
  implements View.OnClickListener
{
  final PostDetailActivity activity;
  final MenuItem notificationsItem;
  final MenuItem commentsItem;
  final ImageView menuIcon;
  final PopupMenu popupMenu;

  PostMenuIconClickListener(PostDetailActivity activity, MenuItem notificationsItem, MenuItem commentsItem, ImageView menuIcon, PopupMenu popupMenu)
  {
    this.activity = activity;
    this.notificationsItem = notificationsItem;
    this.commentsItem = commentsItem;
    this.menuIcon = menuIcon;
    this.popupMenu = popupMenu;
  }
  
  public final void onClick(View view)
  {
    // The titles are set again on every tap from postJson as it is at that moment, not once when
    // the menu is built.
    if (activity.postJson.get("is_notification_on").getAsBoolean()) {
      notificationsItem.setTitle("Turn off notifications");
    } else {
      notificationsItem.setTitle("Turn on notifications");
    }
    if (activity.postJson.get("comments_enabled").getAsBoolean()) {
      commentsItem.setTitle("Turn off comments");
    } else {
      commentsItem.setTitle("Turn on comments");
    }
    // The icon shows as selected while the menu is open; PostMenuDismissListener resets it on
    // dismiss.
    menuIcon.setImageResource(R.drawable.header_menu_selected);
    // show() comes after the relabelling, so the menu opens with the updated titles.
    popupMenu.show();
  }
}
