package com.fenroza.app;

import java.util.concurrent.CopyOnWriteArrayList;

public final class TickDispatcher implements TickCallback {

    /*
    * CopyOnWriteArrayList for storing listeners - for thread safety.
    * Listeners are called in order or registration
    * */
    public CopyOnWriteArrayList<TickListener> listeners;

    /*
    * Scale applied to incoming tick values before they are dispatched to listeners.
    * */
    public double scale = 0.1;

    /*
    * Set once this dispatcher has registered itself with the session tracker.
    * */
    public boolean started = false;

    public TickDispatcher() {
        listeners = new CopyOnWriteArrayList<TickListener>();

    }

    @Override
    public final void onTimerTick(long time) {
        // A zero scale would map every tick to 0, so it is reset to 0.1. For example, tick 1234 at
        // scale 0.1 becomes 123 (truncated).
        if (scale == 0.0D) scale = 0.1D;

        // scale the incoming tick value
        time = (long) (time * scale);
        // Registers with the session tracker once, on the first tick while the list is empty;
        // registering again on every tick added a subscription each time, without end.
        if (listeners.size() == 0 && !started) {
            ApxController.getInstance().addSession(this);
            started = true;
        }

        for (TickListener listener: listeners) {
            if ((time % listener.getPeriod() == 0L)) {
                listener.onTick(time);
            }
        }
    }
}
