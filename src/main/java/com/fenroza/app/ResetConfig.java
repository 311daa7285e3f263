/*
 * Reset-event settings for a config; the event name and additional info come from the nested
 * details object.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class ResetConfig extends NamedConfig {
    boolean enabled;
    String activity;
    String eventType;
    JSONObject details;

    public ResetConfig() {
        enabled = false;
    }

    /**
     * Errors are logged, not thrown. Fields read before the failing key keep their new values, so
     * enabled can be true while later fields stay as before.
     */
    @Override
    public final void parse(JSONObject jobj) {
        try {
            enabled = jobj.getBoolean("enable");
            activity = jobj.getString("activity");
            eventType = jobj.getString("event_type");
            details = jobj.getJSONObject("details");

            super.parse(details);

        } catch (JSONException e) {
            ApxController.getInstance().logError("RESET_CONF_INIT", e);
        }
    }
}
