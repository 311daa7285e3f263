/*
 * Holds one condition rule read from JSON: a trigger with its own details and time bounds, rule
 * details, a count comparison, time bounds, an event type and an activity. parseFromJson fills the
 * fields in order, and any missing required key throws a JSONException. That exception is logged
 * as "CON_PARSE" and makes the method return false, leaving the fields set before the failure in
 * place.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class ConditionRule {

    public double threshold = 0.0;
    /**
     * -1 stays when the JSON has no "sequence" key.
     */
    public int sequence = -1;
    /**
     * Default kept when the JSON has no "combine_operator" key.
     */
    public String combineOperator = "AND";
    Trigger trigger = new Trigger();
    NamedConfig conditionDetails = new NamedConfig();
    CountConfig countConfig = new CountConfig();
    TimeBounds timeBounds = new TimeBounds();
    String eventType;
    String activity;

    public final boolean parseFromJson(JSONObject data) {
        boolean success = true;
        try {
            this.trigger.eventType = data.getJSONObject("trigger").getString("event_type");
            this.trigger.activity = data.getJSONObject("trigger").getString("activity");
            this.trigger.details.parse(data.getJSONObject("trigger").getJSONObject("details"));
            this.trigger.timeBounds.parseTimeBounds(data.getJSONObject("trigger").getJSONObject("time_bounds"));
            this.conditionDetails.parse(data.getJSONObject("details"));
            this.countConfig.count = data.getJSONObject("count_config").getInt("count");
            String op = data.getJSONObject("count_config").getString("operator");
            // Turns operator codes into symbols, for example "LTE" into "<=".
            if ("EQ".equals(op)) {
                this.countConfig.operator = "=";
            } else if ("LT".equals(op)) {
                this.countConfig.operator = "<";
            } else if ("LTE".equals(op)) {
                this.countConfig.operator = "<=";
            } else if ("GT".equals(op)) {
                this.countConfig.operator = ">";
            } else if ("GTE".equals(op)) {
                this.countConfig.operator = ">=";
            } else {
                // Unknown operators fall back to ">"
                this.countConfig.operator = ">";
            }
            this.timeBounds.parseTimeBounds(data.getJSONObject("time_bounds"));
            this.eventType = data.getString("event_type");
            this.activity = data.getString("activity");
            // These two keys are optional; the current field values serve as fallbacks, unlike the
            // required keys above.
            this.combineOperator = data.optString("combine_operator", this.combineOperator);
            this.sequence = data.optInt("sequence", this.sequence);
        } catch (JSONException e) {
            success = false;
            ApxController.getInstance().logError("CON_PARSE", e);
        }
        return success;
    }

    final class Trigger {
        /**
         * Not set by parseFromJson, so it keeps the default 0.0.
         */
        double weight;
        String activity;
        NamedConfig details = new NamedConfig();
        TimeBounds timeBounds = new TimeBounds();
        String eventType;

        Trigger() {

        }
    }

    final class TimeBounds {
        double lower;
        double upper;

        TimeBounds() {

        }

        /**
         * Both bounds are required and read as doubles; a missing one throws to the caller.
         */
        public final void parseTimeBounds(JSONObject data) throws JSONException {
            this.lower = data.getDouble("lower");
            this.upper = data.getDouble("upper");
        }
    }

    final class CountConfig {
        int count;
        String operator;

        private CountConfig() {

        }
    }
}
