/*
 * Puts the grey menu icon back when the popup menu closes, undoing the selected icon that
 * PostMenuIconClickListener shows.
 */
package com.fenroza.app.features.posts.details;

import android.widget.ImageView;
import android.widget.PopupMenu;

import com.rove.travel.app.R;

final class PostMenuDismissListener
  implements PopupMenu.OnDismissListener
{
  final PostDetailActivity activity;
  final ImageView imageView;

  PostMenuDismissListener(PostDetailActivity activity, ImageView imageView)
  {
    this.activity = activity;
    this.imageView = imageView;
  }
  
  public final void onDismiss(PopupMenu menu)
  {
    imageView.setImageResource(R.drawable.header_menu_grey);
  }
}
