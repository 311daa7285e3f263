/*
 * Base type for tasks; onReset is an empty hook for subclasses.
 */
package com.fenroza.app;

public abstract class AbstractTask {
    public void onReset() {
    }
}
