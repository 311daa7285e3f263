/*
 * Names an event and its additional_info; parse throws JSONException when either key is missing or
 * mistyped.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public class NamedConfig {
    String name;
    JSONObject additionalInfo;

    public void parse(JSONObject jobj) throws JSONException {
        name = jobj.getString("name");
        additionalInfo = jobj.getJSONObject("additional_info");
    }
}
