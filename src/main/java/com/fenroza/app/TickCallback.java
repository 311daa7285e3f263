/*
 * Receives the running tick count from TickScheduler at each subscribed interval.
 */
package com.fenroza.app;

public interface TickCallback {
    void onTimerTick(long tick);
}
