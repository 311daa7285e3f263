package com.fenroza.app;

import android.app.Activity;

/**
 * Opens an in-app message as a {@link CustomDialog} on an activity and counts it as shown.
 */
public final class ActivityHelper {

    final CustomDialog show(Activity activity, DialogLayoutConfig config) {
        CustomDialog dialog = new CustomDialog(activity, config);
        dialog.show();
        ApxController.getInstance().incrementMessageCount(config.eventName);
        return dialog;
    }
}
