/*
 * Holds one exception's name and stack trace and turns them into a JSON object; a JSON failure is
 * printed and the partial object returned.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class ExceptionRecord {
    public String name;
    public String stacktrace;

    public final JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("name", this.name);
            json.put("stacktrace", this.stacktrace);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }
}
