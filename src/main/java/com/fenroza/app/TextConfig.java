/*
 * Describes one styled text, with its font, size, style, colour, spacing and content, using the
 * defaults below until parse overwrites them.
 */
package com.fenroza.app;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class TextConfig
{
  String fontFamily = "regular";
  /**
   * Passed to setTextSize, whose single-argument form reads the value in scaled pixels (sp).
   */
  int size = 16;
  public String style = "bold";
  int color = -16777216;
  
  SpacingConfig margin = new SpacingConfig();
  SpacingConfig padding = new SpacingConfig();
  public String text;
  
  /**
   * font_family, size, style and text are required and are assigned in that order, so a missing
   * later key throws after the earlier fields have already changed. A bad or missing color is only
   * logged and keeps the previous colour.
   */
  public void parse(JSONObject json) throws JSONException {
    fontFamily = json.getString("font_family");
    size = json.getInt("size");
    style = json.getString("style");
    text = json.getString("text");
    try {
      color = Color.parseColor(json.getString("color"));
    } catch (Exception e) {
      e.getLocalizedMessage();
      ApxController.getInstance().logError("TXT_CNF_INIT", e);
    }
    
    margin.parseBounds(json.optJSONObject("margin_config"));
    padding.parseBounds(json.optJSONObject("padding_config"));
  }
}
