// Stand-in for the Facebook SDK, written for this project: Facebook's login, Graph API and share
// are not reachable here (see LoginManager, GraphRequest, ShareDialog). Keeps the context it is
// initialized with.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {
    private static Context applicationContext;

    public static synchronized void sdkInitialize(Context context) {
        applicationContext = context.getApplicationContext();
    }

    public static synchronized Context getApplicationContext() {
        return applicationContext;
    }
}
