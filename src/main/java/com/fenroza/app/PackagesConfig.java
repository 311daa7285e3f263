/*
 * Builds the JSON body with SDK, device, identity and app info and an empty packages_info array.
 * On a JSONException the partly filled object is still returned. The three public flags are plain
 * fields with no logic here.
 */
package com.fenroza.app;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PackagesConfig {
  public boolean sent = false;
  public boolean inProgress = false;
  public boolean enabled = false;

  static JSONObject buildPayload() {
    JSONObject data = new JSONObject();
    ApxController core = ApxController.getInstance();
    try {
      data.put("sdk_version", 174);
      data.put("device_info", core.deviceInfo.getDeviceInfo());
      data.put("basic_info", SdkDeviceInfo.getIdentityInfo());
      data.put("app_info", core.deviceInfo.getAppInfo());
      JSONArray jsonArray = new JSONArray();
      data.put("packages_info", jsonArray);
    } catch (JSONException ex) {
      ex.printStackTrace();
    }
    return data;
  }

}
