/*
 * TickDispatcher calls onTick only for scaled times that are multiples of getPeriod.
 */
package com.fenroza.app;

public interface TickListener {

    void onTick(long time);

    long getPeriod();
}
