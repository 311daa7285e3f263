// Stand-in for Play services' availability check, written for this project: the stand-ins in
// stubs/ take the place of Play services, so they are always available.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
    public static int isGooglePlayServicesAvailable(Context context) {
        return ConnectionResult.SUCCESS;
    }

    /** Nothing to tell the user: these stand-ins are always available. */
    public static void showErrorNotification(int errorCode, Context context) {
    }
}
