/*
 * Mutable wrapper around one LatLng; the public field can be replaced later.
 */
package com.fenroza.app;

import com.google.android.gms.maps.model.LatLng;

public final class LatLngHolder {
    public LatLng location;

    public LatLngHolder(LatLng location) {
        this.location = location;
    }
}
