/*
 * Single-method callback; onComplete takes no arguments and returns nothing.
 */
package com.fenroza.app;

public interface ActionCallback {

    void onComplete();
}
