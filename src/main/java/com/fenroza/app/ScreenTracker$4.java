package com.fenroza.app;

import android.content.DialogInterface;

/**
 * Dismissal clears the IN_APP active state in ApxController.
 */
final class ScreenTracker$4 implements DialogInterface.OnDismissListener {
  
  final ScreenTracker screenTracker;
  
  ScreenTracker$4(ScreenTracker screenTracker) {
    this.screenTracker = screenTracker;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
    ApxController.getInstance().setActive("IN_APP", false);
  }
}
