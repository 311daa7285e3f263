/*
 * Receives the result of the message request sent from AppSettings.fetchConfig, working through
 * the settings object it was given. It reads and sets that object's messagesFetched flag, so a
 * successful reply stops later fetchConfig calls from requesting messages again, while any outcome
 * that leaves the flag false runs the detach branch.
 */
package com.fenroza.app;

import android.util.Pair;

import org.json.JSONObject;

/**
 * Handles the messages response. If no messages were loaded, it detaches the lifecycle tracker from
 * every listener list and clears the pending notification state.
 */
final class ConfigResponseHandler implements ResponseCallback {

  final AppSettings settings;
  final String requestUrl;

  ConfigResponseHandler(AppSettings appSettings, String url) {
    this.settings = appSettings;
    this.requestUrl = url;
  }

  /**
   * On response.
   *
   * @param result the result
   */
  @Override
  public void onResponse(Pair<Integer, String> result) {
    try {
      if (result == null) {
        new StringBuilder("Unknown Response , URL: ").append(requestUrl);
      } else {
        if (result.first != 200) {
          new StringBuilder("Response Code: ").append(result.first).append(", URL: ").append(requestUrl);
        } else {
          JSONObject res = new JSONObject(result.second);
          JSONObject details = res.getJSONObject("details");
          boolean status = "IXTELIN_STATUS_SUCCESS".equals(res.getString("ixtelin_status"));
          // Messages count as fetched only with HTTP 200, a success status and a non-empty
          // messages array; an empty array leads to the detach branch below.
          if (!settings.messagesFetched && status && details.getJSONArray("messages").length() > 0) {
            ApxController controller = ApxController.getInstance();
            // While a session is active the manager is not initialized, yet messagesFetched is
            // still set, so these messages are not requested again.
            if (!controller.sessionActive) {
              controller.lineMessageManager.initialize(details);
            }
            settings.messagesFetched = true;
          }
        }
      }

      // Without messages, detach the lifecycle tracker from every listener list
      if (!settings.messagesFetched) {
        ApxController controller = ApxController.getInstance();
        AppLifecycleTracker lifecycleTracker = controller.lifecycleTracker;
        lifecycleTracker.listeners.clear();
        ApxController.getInstance().eventListeners.remove(lifecycleTracker);
        controller = ApxController.getInstance();
        if (controller.sessionState != null) {
          controller.sessionState.listeners.remove(lifecycleTracker);
        }
        ApxController.getInstance().listeners.remove(lifecycleTracker);
        ApxController.getInstance().sessionData.eventListeners.remove(lifecycleTracker);
        ApxController.getInstance().lineMessageManager.helperListener.listeners.remove(lifecycleTracker);
        ApxController.getInstance().userInfo.listeners.remove(lifecycleTracker);
        ApxController.getInstance().sessionData.completionListeners.remove(lifecycleTracker);
        NotificationDispatcher dispatcher = controller.callbacks;
        dispatcher.pendingHelper.clear();
        dispatcher.pendingAttributes.clear();
        dispatcher.helperListeners.clear();
        dispatcher.attributeListeners.clear();
      }
    } catch (Exception e) {
    }
  }
}
