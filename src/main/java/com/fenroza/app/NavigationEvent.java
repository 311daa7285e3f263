/*
 * Holds one navigation's id, name and tick timings and renders them as JSON, scaling ticks by the
 * timeMultiplier read when the event is built.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class NavigationEvent {
    public long duration = -1;
    public String name = null;
    private String navigationId = null;
    public long startTime = -1;
    private double timeScale = ApxController.getInstance().timeMultiplier;
    public long transitionTime = 0;

    public NavigationEvent(String navigationId, long transitionTimeTicks) {
        this.navigationId = navigationId;
        this.transitionTime = transitionTimeTicks;
    }

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            // Writes the placeholder back into the field, so later reads also see unknown.
            if (this.navigationId == null) {
                this.navigationId = "unknown";
            }
            json.put("navigation_id", this.navigationId);
            if (this.name == null) {
                this.name = "unknown";
            }
            json.put("name", this.name);
            json.put("transition_time", ((double) this.transitionTime) * this.timeScale);
            // An unset duration stays -1, so with a multiplier of 10 the JSON shows -10.0;
            // startTime is not serialized.
            json.put("duration", ((double) this.duration) * this.timeScale);
        } catch (JSONException e) {
        }
        return json;
    }
}
