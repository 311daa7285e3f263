/*
 * Callback for helper message notifications; NotificationDispatcher passes the source label in the
 * messageId position.
 */
package com.fenroza.app;

import java.util.HashMap;

import org.json.JSONObject;

public interface HelperNotificationListener {
    void onHelperNotification(double timestamp, String messageId, EventAttribute screenInfo, HashMap<String, String> payload, JSONObject extra);
}
