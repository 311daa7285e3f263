// Stand-in for Play services' LocationSettingsStates, written for this project (see LocationServices).
package com.google.android.gms.location;

public final class LocationSettingsStates {
    LocationSettingsStates() {
    }
}
