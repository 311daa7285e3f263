/*
 * Holds one button's colour, visibility, text, spacing and click action as filled by
 * DialogLayoutConfig.parseButtons.
 */
package com.fenroza.app;

public final class ButtonConfig
{
  public String viewId;
  int backgroundColor = -1;
  /**
   * 8 matches none of the -1, 0 and 1 codes CustomDialog maps, so this default leaves the inflated
   * visibility untouched.
   */
  int visibility = 8;
  ActionConfig action = new ActionConfig();
  public TextConfig text = new TextConfig();
  SpacingConfig margin = new SpacingConfig();
  SpacingConfig padding = new SpacingConfig();
}
