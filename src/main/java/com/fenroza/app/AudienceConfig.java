/*
 * Holds one audience definition: its type plus the user and session attribute objects that
 * ConfigItem.parseSettings fills. valid starts true and is cleared when that parsing fails.
 */
package com.fenroza.app;

import org.json.JSONObject;

public final class AudienceConfig {
    public final String audienceTypeKey;
    public final String attributesKey;
    public final String userKey;
    public final String sessionKey;
    public boolean valid;
    public String audienceType;
    JSONObject userAttributes;
    JSONObject sessionAttributes;

    AudienceConfig() {
        audienceTypeKey = "audience_type";
        attributesKey = "attributes";
        userKey = "user";
        sessionKey = "session";
        valid = true;
    }
}
