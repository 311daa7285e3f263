/*
 * Keeps every parsed message config keyed by its meta id. loadMessages parses the initial list
 * once, and handlePush applies later changes. deleteAll clears everything; a known id is
 * re-initialised on "modify" and removed on any other operation; an unknown id is created. Created
 * and modified configs replay the session's events.
 */
package com.fenroza.app;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class MessageRegistry {
    public HashMap<String, ConfigItem> configs;
    private boolean loaded;

    public MessageRegistry() {
        configs = new HashMap();
    }

    public final boolean loadMessages(JSONObject jobj) {
        // A second call returns false without touching configs.
        if (loaded) {
            return false;
        }
        try {
            JSONArray items = jobj.getJSONArray("messages");
            for (int i = 0; i < items.length(); i++) {
                createConfig(items.getJSONObject(i));
            }
            // loaded is set only when the whole array was read. A bad entry stops the loop,
            // configs already added stay, and the method returns false.
            loaded = true;
        } catch (JSONException e) {
            ApxController.getInstance().logError("HM_CNF_PARSE", e);
        }

        return loaded;
    }

    private ConfigItem createConfig(JSONObject jobj) {
        ConfigItem config = new ConfigItem();
        config.init(jobj);
        configs.put(config.meta.id, config);
        return config;
    }

    public final void handlePush(JSONObject jobj) {
        try {
            String operation = jobj.getString("operation");
            if (operation.equals("deleteAll")) {
                for (String key : configs.keySet()) {
                    ConfigItem item = configs.get(key);
                    // Each config's conditions are unregistered before the map is cleared.
                    item.clearConditions();
                }
                configs.clear();
                return;
            }

            String id = jobj.getString("_id");
            if (configs.containsKey(id)) {
                ConfigItem config = configs.get(id);
                if (operation.equals("modify")) {
                    config.init(jobj);
                    config.replayAppEvents();
                } else {
                    config.clearConditions();
                    configs.remove(id);
                }
            } else {
                ConfigItem config = createConfig(jobj);
                config.replayAppEvents();
            }
        } catch (JSONException e) {
            ApxController.getInstance().logError("ON_RC_PSH_FRM_CNF", e);
        }
    }
}
