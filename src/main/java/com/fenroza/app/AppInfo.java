/*
 * Holds app version, mode, name and bundle id that the host app can set, and renders them as JSON
 * with a fixed android platform tag. EventSender uses toJson instead of device-read app info only
 * when useCustom is true.
 */
package com.fenroza.app;

import org.json.JSONException;
import org.json.JSONObject;

public final class AppInfo {
    public boolean useCustom;
    public String version;
    public String mode;
    public String appName;
    public String bundleId;

    public AppInfo() {
        this.useCustom = false;
    }

    public final JSONObject toJson() {
        JSONObject res = new JSONObject();
        try {
            res.put("platform", "android");
            // Null fields drop their key, because org.json removes a mapping when put is given
            // null.
            res.put("app_version", this.version);
            res.put("app_mode", this.mode);
            res.put("app_name", this.appName);
            res.put("bundle_id", this.bundleId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return res;
    }
}
