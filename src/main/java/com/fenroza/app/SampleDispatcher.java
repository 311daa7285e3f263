/*
 * Turns timer ticks into an idle count that restarts on onComplete or onResult and notifies
 * IdleListeners whenever the count is a multiple of 5. Example with rate 0.1 and threshold 0:
 * ticks 50 to 59 all truncate to 5, so listeners fire on each of those ticks.
 */
package com.fenroza.app;

import java.util.ArrayList;

public final class SampleDispatcher implements ActionCallback, TickCallback, ResultCallback {
    public ArrayList<IdleListener> listeners = new ArrayList();
    public double rate = 0.1d;
    private double threshold = 0.0d;

    @Override
    public final void onTimerTick(long tick) {
        long state = (long) ((((double) tick) * this.rate) - this.threshold);
        for (IdleListener listener : this.listeners) {
            double value = state;
            if (value % 5.0d == 0.0d) {
                listener.onIdle(value);
            }
        }
    }

    @Override
    public final void onComplete() {
        // Sets threshold to the current scaled tick, which brings the count back near 0, itself a
        // multiple of 5.
        this.threshold = ApxController.getInstance().tickScheduler.getTickCount() * this.rate;
    }

    @Override
    public final void onResult(TouchEvent result) {
        this.threshold = ApxController.getInstance().tickScheduler.getTickCount() * this.rate;
    }
}
