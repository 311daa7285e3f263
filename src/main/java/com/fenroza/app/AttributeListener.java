/*
 * Callback that receives a JSON object of attributes from NotificationDispatcher.
 */
package com.fenroza.app;

import org.json.JSONObject;

public interface AttributeListener {
    void onAttributes(JSONObject attrs);
}
