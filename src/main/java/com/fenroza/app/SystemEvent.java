/*
 * Captures a named system event as JSON. Its time is fixed at construction as timestamp times the
 * controller's current timeMultiplier, for example 2000 × 0.001 = 2.0.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class SystemEvent {
    private String name;
    private Double time;

    public SystemEvent(String name, long timestamp) {
        this.name = name;
        this.time = ((double) timestamp) * ApxController.getInstance().timeMultiplier;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("time", this.time);
        } catch (JSONException e) {
        }
        return json;
    }
}
