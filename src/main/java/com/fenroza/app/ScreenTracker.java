/*
 * Fills an AlertDialog.Builder from the same text and button configs that CustomDialog uses.
 * applyTitleAndMessage picks texts by their id, "title" or "description". addButtons maps the
 * button ids "positive", "neutral" and "negative" onto the builder's three button slots, and each
 * of those buttons only dismisses the dialog. The two dismiss listeners report the in-app view as
 * no longer active to ApxController.
 */
package com.fenroza.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.StyleSpan;

import java.util.ArrayList;

public final class ScreenTracker {
  /**
   * Same styling as CustomDialog.applyStyle: one span across the whole text, and NORMAL for
   * unknown style names.
   */
  private static SpannableString applyStyle(String text, String style) {
    SpannableString styled = new SpannableString(text);
    
    int span;
    switch (style) {
      default:
        span = Typeface.NORMAL;
        break;
      case "bold": 
        span = Typeface.BOLD;
        break;
      case "italic": 
        span = Typeface.ITALIC;
        break;
      case "bold_italic": 
        span = Typeface.BOLD_ITALIC;
        break;
    }
    styled.setSpan(new StyleSpan(span), 0, text.length(), 0);
    
    return styled;
  }
  
  static void applyTitleAndMessage(AlertDialog.Builder builderAlertDialog, ArrayList<IdentifiedTextConfig> headlines) {
    for (IdentifiedTextConfig analyticsTextConfig : headlines)
    {
      // Other ids are ignored. A later entry with the same id replaces the earlier title or
      // message, and a null id throws from the switch.
      switch (analyticsTextConfig.id)
      {
      case "title": 
        builderAlertDialog.setTitle(applyStyle(analyticsTextConfig.text, analyticsTextConfig.style));
        break;
      case "description": 
        builderAlertDialog.setMessage(applyStyle(analyticsTextConfig.text, analyticsTextConfig.style));
        break;
      }
      
    }
  }
  
  final void addButtons(AlertDialog.Builder builderAlertDialog, ArrayList<ButtonConfig> buttons) {
    for (ButtonConfig buttonConfig : buttons) {
      DialogInterface.OnClickListener l;
      // Buttons with other ids add nothing. The builder keeps one button per slot, so a repeated
      // id replaces the earlier button.
      switch (buttonConfig.viewId) {
        case "positive": 
          l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          };
          builderAlertDialog.setPositiveButton(applyStyle(buttonConfig.text.text, buttonConfig.text.style), l);
          
          break;
        case "neutral": 
          l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          };
          builderAlertDialog.setNeutralButton(applyStyle(buttonConfig.text.text, buttonConfig.text.style), l);
          
          break;
        case "negative": 
          l = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              dialog.dismiss();
            }
          };
          builderAlertDialog.setNegativeButton(applyStyle(buttonConfig.text.text, buttonConfig.text.style), l);
        }
      }
    
  }
  
  /**
   * Dismissal clears the IN_APP active state in ApxController.
   */
  static final class InAppDismissListener implements DialogInterface.OnDismissListener {
    
    final ScreenTracker screenTracker;
    
    InAppDismissListener(ScreenTracker screenTracker) {
      this.screenTracker = screenTracker;
    }
    
    @Override
    public final void onDismiss(DialogInterface dialog) {
      ApxController.getInstance().setActive("IN_APP", false);
    }
  }
  
  /**
   * Dismissal clears the IN_APP active state in ApxController, the same as InAppDismissListener.
   */
  static final class OtherInAppDismissListener implements DialogInterface.OnDismissListener {
    
    final ScreenTracker screenTracker;
    
    OtherInAppDismissListener(ScreenTracker screenTracker) {
      this.screenTracker = screenTracker;
    }
    
    @Override
    public final void onDismiss(DialogInterface dialog) {
      ApxController.getInstance().setActive("IN_APP", false);
    }
  }
}
