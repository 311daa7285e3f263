/*
 * Window-level settings read by CustomDialog: gravity, cancelling on an outside touch, dimming,
 * background colour and animation.
 */
package com.fenroza.app;

public final class DialogConfig
{
  public String gravity;
  public boolean canceledOnTouchOutside;
  public String dimming;
  public String backgroundColor;
  public String animation;
}
