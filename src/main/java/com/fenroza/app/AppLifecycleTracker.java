/*
 * Turns Android activity, foreground/background, idle, observation, touch and custom-event
 * callbacks into data items passed to the ApxController singleton. Most items are stamped with the
 * tick count times the time multiplier and tagged with the current screen. onActivityResumed keeps
 * currentScreen up to date, and the other event callbacks attach it, so before the first resume
 * they pass null. User-property and session results go to addNotifyData instead of addDataItem.
 */
package com.fenroza.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

public final class AppLifecycleTracker implements Application.ActivityLifecycleCallbacks,
        SdkUserInfo.UserPropertiesListener, IxtelinStore.LifecycleListener, IdleListener, ObservationListener,
        Session.SessionEventListener, Session.SessionCallback, ResultCallback {

    /**
     * Screen of the last resumed activity; it stays null until the first onActivityResumed, which
     * uses that null to detect the first launch.
     */
    public EventAttribute currentScreen;
    /**
     * When this list is empty, onActivityResumed returns at once, so no screen is stored and no
     * app_start or activity_event item is recorded.
     */
    public ArrayList<ActionCallback> listeners = new ArrayList<>();

    @Override
    public final void onActivityResumed(Activity activity) {
        if (this.listeners.size() <= 0) {
            return;
        }
        // Must be read before currentScreen is replaced below, otherwise the first launch could
        // never be seen.
        boolean isFirstLaunch = this.currentScreen == null;
        if (this.currentScreen != null) {
            String activityName = activity.getLocalClassName();
            // When a different activity is resumed, each listener's onComplete runs before the new
            // screen is stored.
            if (!this.currentScreen.matches(activityName)) {
                double timestamp = ApxController.getInstance().tickScheduler.getTickCount() * ApxController.getInstance().timeMultiplier;
                EventAttribute exitScreen = new EventAttribute();
                exitScreen.amount = timestamp;
                exitScreen.label = activityName;
                Iterator<ActionCallback> it = this.listeners.iterator();
                while (it.hasNext()) {
                    it.next().onComplete();
                }
            }
        }
        ApxController core = ApxController.getInstance();
        // One timestamp is shared by the app_start and activity_event items; for example, tick 200
        // with multiplier 0.001 gives 0.2 for both.
        double timestamp = core.tickScheduler.getTickCount() * core.timeMultiplier;
        this.currentScreen = new EventAttribute();
        this.currentScreen.label = activity.getClass().getName();
        this.currentScreen.amount = core.tickScheduler.getTickCount() * core.timeMultiplier;
        // Happens once per tracker, because currentScreen is non-null after the first resume.
        if (isFirstLaunch) {
            EventAttribute appStart = new EventAttribute();
            appStart.label = "";
            core.addDataItem("app_start", timestamp, "", appStart, null, null);
        }
        core.addDataItem("activity_event", timestamp, activity.getClass().getName(), this.currentScreen, null, null);
    }

    @Override
    public final void onActivityPaused(Activity activity) {
    }

    @Override
    public final void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public final void onActivityStarted(Activity activity) {
    }

    @Override
    public final void onActivityStopped(Activity activity) {
    }

    @Override
    public final void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public final void onActivityDestroyed(Activity activity) {
    }

    @Override
    public final void onForegrounded() {
        ApxController core = ApxController.getInstance();
        double timestamp = core.tickScheduler.getTickCount() * core.timeMultiplier;
        // Foreground and background are recorded as the same item type and told apart only by
        // their label.
        core.addDataItem("system_event", timestamp, "FOREGROUND", this.currentScreen, null, null);
    }

    @Override
    public final void onBackgrounded() {
        ApxController core = ApxController.getInstance();
        double timestamp = core.tickScheduler.getTickCount() * core.timeMultiplier;
        core.addDataItem("system_event", timestamp, "BACKGROUND", this.currentScreen, null, null);
    }

    @Override
    public final void onEvent(double duration, String eventName, HashMap<String, String> params) {
        // The given duration is used as the item time as is, without the tick count or multiplier.
        ApxController.getInstance().addDataItem("app_event", duration, eventName, this.currentScreen, params, null);
    }

    @Override
    public final void onObservation(long runtime, String id, Incident incident) {
        ApxController core = ApxController.getInstance();
        // Uses the runtime carried by the observation, scaled by the multiplier, rather than the
        // current tick count.
        core.addDataItem("observation", core.timeMultiplier * runtime, id, this.currentScreen, null, incident.toJson());
    }

    @Override
    public final void onResult(TouchEvent event) {
        ApxController core = ApxController.getInstance();
        double timestamp = core.tickScheduler.getTickCount() * core.timeMultiplier;
        core.addDataItem("user_event", timestamp, event.eventType, this.currentScreen, null, event.toJson());
    }

    @Override
    public final void onIdle(double idleSeconds) {
        ApxController core = ApxController.getInstance();
        HashMap<String, String> attrs = new HashMap<>();
        // Idle time is rounded to whole seconds, so 4.6 is stored as "5".
        attrs.put("idle_time", String.valueOf(Math.round(idleSeconds)));
        double timestamp = core.tickScheduler.getTickCount() * core.timeMultiplier;
        core.addDataItem("observation", timestamp, "idle_time", this.currentScreen, attrs, null);
    }

    @Override
    public final void onUserPropertiesChanged(JSONObject data) {
        ApxController.getInstance().addNotifyData("user", data);
    }

    @Override
    public final void onComplete(JSONObject data) {
        ApxController.getInstance().addNotifyData("session", data);
    }
}
