/*
 * Callbacks an observer receives on each tick and on keyed metric events.
 */
package com.fenroza.app;

public interface Observation {
    void onTick(long tick);

    void onMetricEvent(long tick, int keyCode);
}
