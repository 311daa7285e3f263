/*
 * Tracks which activity is in the foreground so that showMessage can open a dialog on it through
 * helper. The callbacks must be registered with the Application, and helper must be assigned from
 * outside. Until both activity and helper are present, showMessage does nothing.
 */
package com.fenroza.app;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * Keeps the resumed activity, on which in-app (dialog) messages are shown through its helper.
 */
public final class ActivityCallbacks implements Application.ActivityLifecycleCallbacks {
    public Activity activity;
    public Runnable showRunnable;
    public ActivityHelper helper;

    /** Shows the dialog message on the resumed activity; nothing without one. */
    public final void showMessage(DialogLayoutConfig config) {
        if (activity != null && helper != null) {
            helper.show(activity, config);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onActivityPaused(Activity activity) {
        // Cleared only when the paused activity is the one recorded, so a pause that arrives after
        // another activity has resumed does not wipe the newer one.
        if (this.activity == activity) {
            this.activity = null;
        }
        // Runs on every pause, whichever activity is pausing, and flags IN_APP inactive on
        // ApxController.
        ApxController.getInstance().setActive("IN_APP", false);
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
