// Stand-in for Crashlytics, written for this project: there is no crash-report service here, so a
// logged exception goes to the device log.
package com.crashlytics.android;

import android.util.Log;

public class Crashlytics {
    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", "logException", throwable);
    }
}
