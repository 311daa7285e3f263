/*
 * Mutable holder for one boolean; the public flag can change after construction.
 */
package com.fenroza.app;

public final class BooleanValue {
    public boolean flag = false;
    public BooleanValue(boolean flag) {
        this.flag = flag;
    }
}
