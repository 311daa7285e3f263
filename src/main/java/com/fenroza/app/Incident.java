/*
 * Wraps one detected incident and serializes it to JSON. At construction it is stamped with the
 * current session id, a process-wide sequence number and the controller's time multiplier.
 */
package com.fenroza.app;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public final class Incident {
    /**
     * Static and never reset, so ids keep counting across sessions within one process.
     */
    private static int sequence = 0;

    private String incidentId;
    private String type;
    private JSONObject details;
    private long time;
    private String absoluteTime;
    private double timeScale;

    public Incident(String type, HashMap<String, Object> incidentDetail, long time, String absoluteTime) {
        // Captured once here, so later changes to timeMultiplier do not affect this incident's
        // toJson.
        this.timeScale = ApxController.getInstance().timeMultiplier;
        this.incidentId = ApxController.getInstance().sessionData.sessionId + "-" + sequence++;
        this.type = type;
        this.details = new JSONObject(incidentDetail);
        this.time = time;
        this.absoluteTime = absoluteTime;
    }

    public final JSONObject toJson() {
        JSONObject eventDetails = new JSONObject();
        try {
            // get event type
            eventDetails.put("incident_type", this.type);
            eventDetails.put("incident_id", this.incidentId);
            // Raw time is multiplied by the captured scale: time 40 with scale 0.5 gives 20.0. A
            // non-finite product makes put throw JSONException, which is swallowed, so the result
            // then lacks this key and the later ones.
            eventDetails.put("time_of_occurrence", this.time * this.timeScale);
            eventDetails.put("absolute_time_of_occurrence", this.absoluteTime);
            // The key is new, so accumulate stores the details object as a plain value.
            eventDetails.accumulate("incident_specific_details", this.details);
        } catch (JSONException e) {}
        return eventDetails;
    }
}
