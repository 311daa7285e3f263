package com.fenroza.app;

import android.content.DialogInterface;

/**
 * Dismissal clears the IN_APP active state in ApxController, the same as ScreenTracker$4.
 */
final class ScreenTracker$5 implements DialogInterface.OnDismissListener {
  
  final ScreenTracker screenTracker;
  
  ScreenTracker$5(ScreenTracker screenTracker) {
    this.screenTracker = screenTracker;
  }
  
  @Override
  public final void onDismiss(DialogInterface dialog) {
    ApxController.getInstance().setActive("IN_APP", false);
  }
}
