/*
 * Text config that also carries the view id name used to find its TextView.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class IdentifiedTextConfig extends TextConfig
{
  public String id;
  
  @Override
  public final void parse(JSONObject json)
    throws JSONException
  {
    // id is read first, so a missing id throws before any inherited field changes.
    id = json.getString("id");
    super.parse(json);
  }
}
