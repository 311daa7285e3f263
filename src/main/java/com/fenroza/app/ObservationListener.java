/*
 * Callback taking a tick value, an observation name and its Incident.
 */
package com.fenroza.app;

public interface ObservationListener {
    void onObservation(long tick, String observationName, Incident observation);
}
