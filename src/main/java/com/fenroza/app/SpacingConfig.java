/*
 * Spacing on four sides as doubles; parsed tells whether the values came from JSON.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class SpacingConfig {
    public boolean parsed = false;
    public double top;
    public double left;
    public double right;
    public double bottom;

    /**
     * A null object changes nothing. A missing side throws after earlier sides were assigned,
     * leaving parsed false.
     */
    public final void parseBounds(JSONObject jobj) throws JSONException {
        if (jobj != null) {
            top = jobj.getDouble("top");
            left = jobj.getDouble("left");
            bottom = jobj.getDouble("bottom");
            right = jobj.getDouble("right");
            parsed = true;
        }
    }
}
