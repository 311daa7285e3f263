package com.fenroza.app.features.posts.details;

import android.view.View;
import android.widget.TextView;

import com.fenroza.app.LocationHeaderActivity;

final class PostDetailActivity$7
  implements LocationHeaderActivity.KeyboardVisibilityListener
{
  final PostDetailActivity activity;
  final View commentBar;
  final View defaultView;
  final TextView scrollButton;

  PostDetailActivity$7(PostDetailActivity paramPostDetailActivity, View paramView1, View paramView2, TextView paramTextView)
  {
    activity = paramPostDetailActivity;
    commentBar = paramView1;
    defaultView = paramView2;
    scrollButton = paramTextView;
  }
  
  public final void onKeyboardVisibilityChanged(boolean paramBoolean)
  {
    // The comment bar hides only when the keyboard closes over an empty field, so a draft stays
    // visible.
    if ((!paramBoolean) && (activity.commentEditText.getText().length() == 0)) {
      commentBar.setVisibility(8);
    } else {
      commentBar.setVisibility(0);
    }
    // The default view and scroll button swap: exactly one of them is visible.
    defaultView.setVisibility(paramBoolean ? 8 : 0);
    scrollButton.setVisibility(paramBoolean ? 0 : 8);
    if (paramBoolean)
    {
      try
      {
        // Exceptions are swallowed here; with an empty adapter the target index is -1.
        activity.commentsList.scrollToPosition(activity.commentsAdapter.getItemCount() - 1);
      }
      catch (Exception localException) {}
    }
  }
}
