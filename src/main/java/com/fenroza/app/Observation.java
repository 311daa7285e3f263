package com.fenroza.app;

/**
 * Receives tick callbacks and metric events carrying an int.
 */
public interface Observation {
    void onTick(long j);

    void onMetricEvent(long j, int i);
}
