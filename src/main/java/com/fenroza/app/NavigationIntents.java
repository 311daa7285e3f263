package com.fenroza.app;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.fenroza.app.features.externalShare.ExternalShareActivity;
import com.fenroza.app.features.tabscreen.TabScreenActivity;

/**
 * Intents that several screens start, and the offer to update the app.
 */
public final class NavigationIntents {

    static final String STORE_URL = "https://play.google.com/store/apps/details?id=com.rove.travel.app";

    private NavigationIntents() {
    }

    /** The home tabs, on top of a cleared task, so back leaves the app from there. */
    public static Intent getHomeIntent(Context context) {
        Intent intent = new Intent(context, TabScreenActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        return intent;
    }

    /** The screen that shares a link as a post. */
    public static Intent createIntent(Context context) {
        return new Intent(context, ExternalShareActivity.class);
    }

    /** Tells that a newer version is out; yes opens its store page. */
    public static void showUpdateDialog(final Activity activity) {
        YesNoDialog dialog = new YesNoDialog(activity) {
            @Override
            public void onYesClicked() {
                activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(STORE_URL)));
                dismiss();
            }
        };
        dialog.setTitle("Update available");
        dialog.setMessage("A new version of the app is available. Update now?");
        dialog.setYesText("Update");
        dialog.setNoText("Later");
        dialog.hideIcon();
        dialog.show();
    }
}
