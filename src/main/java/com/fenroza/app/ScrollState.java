package com.fenroza.app;

/**
 * Direction of a finished touch scroll: UP when the content moved up (scrollY grew), DOWN when it
 * moved back down, STOP when it did not move.
 */
public final class ScrollState {
    public static final int STOP = 0;
    public static final int UP = 1;
    public static final int DOWN = 2;

    private ScrollState() {
    }
}
