/*
 * Holds two mutable lists of Observation instances, with no logic.
 */
package com.fenroza.app;

import java.util.ArrayList;
import java.util.List;

public final class ObservationRegistry {

    public List<Observation> listeners= new ArrayList<>();
    public List<Observation> pendingListeners= new ArrayList<>();
}
