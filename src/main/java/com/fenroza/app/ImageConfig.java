/*
 * Holds one image's source, description, visibility, click action and spacing, as filled by
 * DialogLayoutConfig.parseImages.
 */
package com.fenroza.app;

public final class ImageConfig {
  String uri;
  String description;
  String viewId;
  String url;
  int visibility;
  ActionConfig action = new ActionConfig();
  
  SpacingConfig margin = new SpacingConfig();
  SpacingConfig padding = new SpacingConfig();
}
