/*
 * Callback for idle time in seconds; AppLifecycleTracker rounds it and records an idle_time
 * observation.
 */
package com.fenroza.app;

public interface IdleListener {
    void onIdle(double idleSeconds);
}
