/*
 * Tracks whether a message's audience rules are met. Session rules are matched step by step: each
 * attribute update passed to onAttributes marks matching keys in sessionSatisfied. Once every key
 * is marked, satisfied flips and ApxController is asked to check the condition for this filter's
 * id. User rules are evaluated on demand by checkUserAttributes against a user property object.
 */
package com.fenroza.app;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AudienceFilter implements AttributeListener {
    public AudienceConfig audience;
    public boolean satisfied;
    HashMap<String, Boolean> userSatisfied;
    HashMap<String, Boolean> sessionSatisfied;
    String id;

    AudienceFilter() {
        audience = new AudienceConfig();
        userSatisfied = new HashMap<>();
        sessionSatisfied = new HashMap<>();
    }

    /**
     * Resets the map to one false entry per key of attributes, so a re-parsed config starts
     * unmatched. A null attributes object leaves the map untouched.
     */
    static void fillAttributeMap(HashMap<String, Boolean> attrMap, JSONObject attributes) {
        if (attributes == null) {
            return;
        }
        if (attrMap == null) {
            attrMap = new HashMap<>();
        } else {
            attrMap.clear();
        }
        Iterator<String> keyIter = attributes.keys();
        while (keyIter.hasNext()) {
            attrMap.put(keyIter.next(), false);
        }
    }

    /**
     * Ignored once satisfied or for null input. Each incoming key that is also a configured
     * session rule is marked matched when its value equals any string in the rule's array. For
     * example, rule {"country":["DE","AT"]} with update {"country":"AT"} marks country. Marks
     * persist across calls, so rules can be met by separate updates.
     */
    @Override
    public final void onAttributes(final JSONObject attributes) {

        final JSONObject forSession = audience.sessionAttributes;
        final HashMap<String, Boolean> sessAttrMap = sessionSatisfied;

        if (!satisfied && attributes != null) {

            JSONArray values;

            //some session attribute is set
            Iterator<String> keys = attributes.keys();

            while (keys.hasNext()) {
                String name = keys.next();
                if (forSession.has(name)) {
                    try {
                        values = forSession.getJSONArray(name);
                        int valueNum = values.length();
                        for (int i = 0; i < valueNum; i++) {
                            if (values.getString(i).equals(attributes.getString(name))) {
                                sessAttrMap.put(name, true);
                            }
                        }
                    } catch (JSONException e) {
                        ApxController.getInstance().logError("ON_LOG_ATTR", e);
                    }
                }
            }

            // An empty map starts the check at true, so a config with no session rules is
            // satisfied on its first non-null update. Otherwise every entry must be true, and the
            // first false stops the scan.
            Iterator<String> it = sessionSatisfied.keySet().iterator();
            boolean sessionAudienceChecker = it.hasNext() ? false : true;
            while (it.hasNext()) {
                sessionAudienceChecker = sessionSatisfied.get(it.next());

                if (!sessionAudienceChecker) {
                    break;
                }
            }

            // satisfied is set before notifying, so later updates return early and checkCondition
            // is requested only once until parseSettings resets the flag.
            if (sessionAudienceChecker) {
                satisfied = true;
                ApxController.getInstance().checkCondition(id);
            }
        }
    }

    /**
     * Returns true when no user rules exist. Each configured attribute must be present, and at
     * least one of its conditions must pass: OR within an attribute, AND across attributes. Only
     * EQ and NEQ are understood; any other operator fails. Example: rules
     * {"plan":[{"operator":"EQ","value":"pro"},{"operator":"NEQ","value":"free"}]} with user plan
     * "basic": EQ fails, NEQ passes, so plan is accepted.
     */
    public final boolean checkUserAttributes(JSONObject userprops) {

        final JSONObject forUser = audience.userAttributes;
        Iterator<String> ukeys = forUser.keys();

        if (!ukeys.hasNext()) {
            return true;
        }

        boolean found = false;
        while (ukeys.hasNext()) {
            String attrName = ukeys.next();
            // every configured attribute has to be present in user attributes
            if (!userprops.has(attrName)) {
                return false;
            }
            try {
                JSONArray values = forUser.getJSONArray(attrName);
                int valueNum = values.length();

                for (int i = 0; i < valueNum; i++) {
                    JSONObject condition = values.getJSONObject(i);
                    String operator = condition.getString("operator");
                    String value = condition.getString("value");

                    String userValue = userprops.getString(attrName);

                    switch (operator) {
                        case "EQ":
                            found = value.equals(userValue);
                            break;
                        case "NEQ":
                            found = !value.equals(userValue);
                            break;
                        default:
                            found = false;
                            break;
                    }

                    if (found) {
                        break;
                    }
                }
                if (!found) {
                    return false;
                }
            } catch (JSONException e) {
                // A malformed rule is logged and the attribute counts as unmatched.
                ApxController.getInstance().logError("CHCK_FOR_USR_ATTR_SAT", e);
                return false;
            }
        }

        return found;
    }
}
