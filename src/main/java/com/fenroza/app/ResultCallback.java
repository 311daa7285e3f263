/*
 * Single callback that is handed a TouchEvent.
 */
package com.fenroza.app;

public interface ResultCallback {
    void onResult(TouchEvent touchEvent);
}
