/*
 * Checks the comment text after each edit and sets the send button and the remaining-character
 * counter from it. It also keeps a typing-indicator entry under activity.typingRef in step with
 * whether the box holds any text. TypingKeyResetListener clears typingUserKey once a removal of
 * that entry completes.
 */
package com.fenroza.app.features.posts.details;

import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.TextView;

import com.fenroza.app.OnboardingState;
import com.rove.travel.app.R;

final class CommentTextWatcher
  implements TextWatcher
{
  final PostDetailActivity activity;
  final View sendBar;
  final TextView charCountView;

  CommentTextWatcher(PostDetailActivity activity, View sendBar, TextView charCountView)
  {
    this.activity = activity;
    this.sendBar = sendBar;
    this.charCountView = charCountView;
  }
  
  public final void afterTextChanged(Editable editable)
  {
    String text = activity.commentEditText.getText().toString();
    sendBar.setVisibility(View.VISIBLE);
    // Every limit uses the trimmed length, so leading and trailing spaces neither enable sending
    // nor use up characters. Up to 3 counted characters keep send disabled.
    int trimmedLength = text.trim().length();
    if (trimmedLength <= 3)
    {
      charCountView.setTextColor(Color.parseColor("#ff888888"));
      activity.sendButton.setEnabled(false);
      activity.sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
    }
    else if (trimmedLength <= activity.characterLimit)
    {
      charCountView.setTextColor(Color.parseColor("#ff888888"));
      activity.sendButton.setEnabled(true);
      activity.sendButton.setImageResource(R.drawable.footer_chat_send_normal);
    }
    else
    {
      // Red marks text over characterLimit.
      charCountView.setTextColor(Color.RED);
      activity.sendButton.setEnabled(false);
      activity.sendButton.setImageResource(R.drawable.footer_chat_send_disabled);
    }
    // The counter shows characterLimit minus the trimmed length. With a limit of 500, "  hello "
    // reads 495, and the value goes negative past the limit.
    charCountView.setText(String.valueOf(activity.characterLimit - trimmedLength));
    // publish or clear the typing indicator entry
    if (activity.typingRef != null)
    {
      // The indicator uses the raw length, so a box holding only spaces still counts as typing.
      if (editable.length() > 0)
      {
        // A non-null typingUserKey means an entry exists or its removal is still pending, so no
        // second entry is pushed.
        if (activity.typingUserKey == null)
        {
          activity.typingUserKey = activity.typingRef.push().getKey();
          activity.typingRef.child(activity.typingUserKey).setValue(OnboardingState.currentUser);
          return;
        }
      }
      else if (activity.typingUserKey != null) {
        activity.typingRef.child(activity.typingUserKey).removeValue().addOnCompleteListener(new TypingKeyResetListener(this));
      }
    }
  }
  
  public final void beforeTextChanged(CharSequence s, int start, int count, int after) {}
  
  public final void onTextChanged(CharSequence s, int start, int before, int count) {}
}
