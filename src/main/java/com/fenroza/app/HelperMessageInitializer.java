/*
 * Loads helper message settings from the app settings, marks the controller session active and
 * sets it ready depending on whether messages were loaded. It then gives the dispatcher the
 * controller's time multiplier and registers it as a tick callback.
 */
package com.fenroza.app;

import org.json.JSONObject;

public final class HelperMessageInitializer {
    public boolean helperEnabled;

    public SampleDispatcher helperListener = new SampleDispatcher();

    public MessageRegistry messageSettings = new MessageRegistry();

    public final void initialize(JSONObject appSettings) {
        // True only when the registry reports that messages were loaded; it also drives setReady
        // below.
        this.helperEnabled = this.messageSettings.loadMessages(appSettings);
        ApxController.getInstance().sessionActive = true;
        ApxController.getInstance().setReady(this.helperEnabled);
        // The rate is copied before the dispatcher is registered, so it is set from its first
        // tick.
        this.helperListener.rate = ApxController.getInstance().timeMultiplier;
        ApxController.getInstance().addSession((TickCallback) this.helperListener);
        new StringBuilder("initialize: HelperMessageController: ").append(this.helperEnabled);
    }
}
