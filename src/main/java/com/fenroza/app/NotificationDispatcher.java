/*
 * Keeps per-key lists of helper and attribute listeners and dispatches notifications to every
 * listener in the matching list. Helper lookups try the message id first, then the id joined with
 * "___" and the source. Copy-on-write lists let a dispatch iterate while listeners are added or
 * removed. PendingNotification holds the same arguments that a data item carries.
 */
package com.fenroza.app;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

public final class NotificationDispatcher {
    public final HashMap<String, CopyOnWriteArrayList<HelperNotificationListener>> helperListeners = new HashMap<>();
    public final HashMap<String, CopyOnWriteArrayList<AttributeListener>> attributeListeners = new HashMap<>();
    public boolean enabled = false;
    public ArrayList<PendingNotification> pendingHelper = new ArrayList<>();
    public ArrayList<PendingNotification> pendingAttributes = new ArrayList<>();

    public final void notifyAttributeListeners(String name, JSONObject data) {
        CopyOnWriteArrayList<AttributeListener> attrListeners = this.attributeListeners.get(name);
        if (attrListeners == null) {
            Log.e("NotificationGateKeeper", "attributeListeners: is null for -> " + name);
        } else {
            for (AttributeListener v : attrListeners) {
                // Listeners registered under "user" are found but not called.
                if (!name.equals("user")) {
                    v.onAttributes(data);
                }
            }
        }
    }

    public final void notifyHelperListeners(String messageId, double timestamp, String source, EventAttribute screenInfo, HashMap<String, String> payload, JSONObject extra) {
        // An exact message id takes priority; for example, id "m1" with source "home" falls back
        // to the key "m1___home".
        if (this.helperListeners.containsKey(messageId)) {
            dispatchHelperNotification(messageId, timestamp, source, screenInfo, payload, extra);
            return;
        }
        // Falls back to listeners registered for a specific source
        String key = messageId.concat("___").concat(source);
        if (this.helperListeners.containsKey(key)) {
            dispatchHelperNotification(key, timestamp, source, screenInfo, payload, extra);
        } else {
            Log.e("NotificationGateKeeper", "helperNotificationListeners: is null for -> " + messageId);
        }
    }

    private void dispatchHelperNotification(String messageId, double timestamp, String source, EventAttribute screenInfo, HashMap<String, String> payload, JSONObject extra) {
        for (HelperNotificationListener v : this.helperListeners.get(messageId)) {
            // The source, not the message id, is passed as the listener's messageId argument.
            v.onHelperNotification(timestamp, source, screenInfo, payload, extra);
        }
    }

    public final class PendingNotification {
        public double value;
        public JSONObject details;
        public HashMap<String, String> params;
        public EventAttribute screenInfo;
        public String eventName;
        public String label;

        public PendingNotification(String name, double value, String label, EventAttribute screenInfo, HashMap<String, String> params, JSONObject details) {
            this.eventName = name;
            this.value = value;
            this.label = label;
            this.screenInfo = screenInfo;
            this.params = params;
            this.details = details;
        }
    }
}
