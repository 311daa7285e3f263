package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One captured exception, serialised into a report batch.
 */
public final class ExceptionRecord {
    public String name;
    public String stacktrace;

    public final JSONObject toJson() {
        JSONObject jSONObject = new JSONObject();
        try {
            // With the platform JSONObject, a null value removes the key, so null fields are left
            // out.
            jSONObject.put("name", this.name);
            jSONObject.put("stacktrace", this.stacktrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return jSONObject;
    }
}
