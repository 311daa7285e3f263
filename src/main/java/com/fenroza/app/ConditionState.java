package com.fenroza.app;

import org.json.JSONObject;

import java.util.HashMap;

/**
 * Progress of one condition of a message: how often its trigger event came, whether that count
 * now satisfies the rule's operator, and the message (configId) to check each time it changes.
 */
public final class ConditionState implements HelperNotificationListener {
    public ConditionRule conditionRule;
    public String configId;
    public boolean completed;
    public int count;
    /** False once a reset tied this condition to the trigger's own activity. */
    public boolean forAllActivities = true;

    @Override
    public void onHelperNotification(double timestamp, String messageId, EventAttribute screenInfo, HashMap<String, String> payload, JSONObject extra) {
        if (conditionRule == null) {
            return;
        }
        if (!forAllActivities && (screenInfo == null || !screenInfo.matches(conditionRule.trigger.activity))) {
            return;
        }
        count++;
        completed = holds(count, conditionRule.countConfig.operator, conditionRule.countConfig.count);
        if (completed) {
            conditionRule.threshold = timestamp;
        }
        ApxController.getInstance().checkCondition(configId);
    }

    /** count compared with bound by one of =, <, <=, >, >=. */
    static boolean holds(int count, String operator, int bound) {
        switch (operator) {
            case "=":
                return count == bound;
            case "<":
                return count < bound;
            case "<=":
                return count <= bound;
            case ">=":
                return count >= bound;
            default:
                return count > bound;
        }
    }
}
