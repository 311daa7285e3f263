/*
 * Holds one click action read from JSON, which ActionClickListener carries out only after parse
 * has fully succeeded.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class ActionConfig {
  String action;
  String activity;
  String deepLinkUri;
  
  String deepLinkIntentAction;
  JSONObject additionalInfo;
  
  boolean parsed = false;
  
  /**
   * The action and activity keys are required and throw JSONException when absent, while deep_link
   * and additional_info are optional. parsed becomes true only after every read succeeds, and a
   * null json leaves it false.
   */
  public final void parse(JSONObject json) throws JSONException {
    if (json != null) {
      action = json.getString("action");
      activity = json.getString("activity");
      
      if (json.has("deep_link")) {
        JSONObject deepLink = json.getJSONObject("deep_link");
        deepLinkUri = deepLink.getString("uri");
        deepLinkIntentAction = deepLink.getString("intent_action");
      }
      
      additionalInfo = json.optJSONObject("additional_info");
      parsed = true;
    }
  }
}
