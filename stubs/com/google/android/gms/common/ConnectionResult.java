// Stand-in for Play services' ConnectionResult, written for this project (see GoogleApiClient).
package com.google.android.gms.common;

public final class ConnectionResult {
    public static final int SUCCESS = 0;

    private ConnectionResult() {
    }
}
