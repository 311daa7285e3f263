/*
 * Shows or hides parts of the comment bar as the soft keyboard opens or closes. While the keyboard
 * is up, the bar and the scroll button show, defaultView hides, and the comments list jumps to its
 * last item.
 */
package com.fenroza.app.features.posts.details;

import android.view.View;
import android.widget.TextView;

import com.fenroza.app.LocationHeaderActivity;

final class CommentBarKeyboardListener
  implements LocationHeaderActivity.KeyboardVisibilityListener
{
  final PostDetailActivity activity;
  final View commentBar;
  final View defaultView;
  final TextView scrollButton;

  CommentBarKeyboardListener(PostDetailActivity activity, View commentBar, View defaultView, TextView scrollButton)
  {
    this.activity = activity;
    this.commentBar = commentBar;
    this.defaultView = defaultView;
    this.scrollButton = scrollButton;
  }
  
  public final void onKeyboardVisibilityChanged(boolean visible)
  {
    // The bar hides only when the keyboard closes and the comment box is empty, so a draft keeps
    // it visible.
    if ((!visible) && (activity.commentEditText.getText().length() == 0)) {
      commentBar.setVisibility(View.GONE);
    } else {
      commentBar.setVisibility(View.VISIBLE);
    }
    defaultView.setVisibility(visible ? View.GONE : View.VISIBLE);
    scrollButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    if (visible)
    {
      try
      {
        // Any exception thrown by this scroll is caught and dropped.
        activity.commentsList.scrollToPosition(activity.commentsAdapter.getItemCount() - 1);
      }
      catch (Exception e) {}
    }
  }
}
