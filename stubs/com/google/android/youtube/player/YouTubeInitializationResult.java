// Stand-in for the YouTube Android Player API's initialization result, written for this project
// (see YouTubePlayerView). getErrorDialog offers the YouTube app's store page, or its settings when
// it is disabled, and starts that with the caller's request code.
package com.google.android.youtube.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

public enum YouTubeInitializationResult {
    SERVICE_MISSING,
    SERVICE_VERSION_UPDATE_REQUIRED,
    SERVICE_DISABLED;

    static final String SERVICE_PACKAGE = "com.google.android.youtube";

    public Dialog getErrorDialog(final Activity activity, final int requestCode) {
        final Intent intent = this == SERVICE_DISABLED
                ? new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + SERVICE_PACKAGE))
                : new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + SERVICE_PACKAGE));
        String title = this == SERVICE_MISSING ? "Get YouTube App"
                : this == SERVICE_DISABLED ? "Enable YouTube App" : "Update YouTube App";
        String message = this == SERVICE_MISSING ? "This app won't work unless you get the YouTube app."
                : this == SERVICE_DISABLED ? "This app won't work unless you enable the YouTube app."
                : "This app won't work unless you update the YouTube app.";
        return new AlertDialog.Builder(activity).setTitle(title).setMessage(message)
                .setPositiveButton(title, (dialog, which) -> {
                    try {
                        activity.startActivityForResult(intent, requestCode);
                    } catch (android.content.ActivityNotFoundException e) {
                        dialog.dismiss();
                    }
                }).create();
    }
}
