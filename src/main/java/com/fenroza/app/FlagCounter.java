/*
 * The int constructor sets count only; the no-arg constructor sets enabled to true.
 */
package com.fenroza.app;

public final class FlagCounter {
    public int count = 0;
    public boolean enabled = false;

    public FlagCounter(int count) {
        this.count = count;
    }

    public FlagCounter() {
        enabled = true;
    }

}
