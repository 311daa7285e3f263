package com.fenroza.app;

/**
 * Holder of ready and running flags and config and data references, with a lock object for callers
 * to synchronize on.
 */
public final class SharedState {
    public final Object lock = new Object();

    public boolean ready;
    public boolean running;
    public ActivityCallbacks config;
    public InAppMessageManager data;
}
