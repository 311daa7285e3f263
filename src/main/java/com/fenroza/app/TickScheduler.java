/*
 * Counts fixed-period ticks on a java.util.Timer and calls each subscribed TickCallback on every
 * tick that is a multiple of its interval. The count is a static field, so all schedulers share
 * and advance it, and it carries over stop and start until resetTicks clears it. Subscribers can
 * be added or removed while ticking, because the copy-on-write list is iterated as a snapshot.
 */
package com.fenroza.app;

import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public final class TickScheduler {
    private static long tickCount;
    public boolean running = false;
    private TimerTask task = null;
    private CopyOnWriteArrayList<Subscription> subscribers = new CopyOnWriteArrayList();
    private double intervalSeconds;
    private Timer timer = null;

    final class Subscription {
        int interval;
        TickCallback callback;

        Subscription(TickCallback tickCallback, int interval) {
            this.interval = interval;
            this.callback = tickCallback;
        }
    }

    public TickScheduler(double intervalSeconds) {
        this.intervalSeconds = intervalSeconds;
    }

    public final void start() {
        this.running = true;
        // Non-daemon timer thread. stop cancels the task and the timer.
        if (this.timer != null) {
            this.timer.cancel();
        }
        Timer timer = new Timer(false);
        this.timer = timer;
        this.task = new TimerTask() {
            @Override
            public final void run() {
                long ticks;
                synchronized (TickScheduler.class) {
                    ticks = ++TickScheduler.tickCount;
                }
                Iterator it = TickScheduler.this.subscribers.iterator();
                while (it.hasNext()) {
                    Subscription subscription = (Subscription) it.next();
                    // The interval must be positive, since ticks % 0 throws inside the timer
                    // thread. With interval 5 the callback fires at ticks 5, 10 and 15.
                    if (ticks % ((long) subscription.interval) == 0) {
                        subscription.callback.onTimerTick(ticks);
                    }
                }
            }
        };
        // Truncated to whole milliseconds, so 0.5 s gives 500 ms. Below 0.001 s the period becomes
        // 0, which Timer.schedule rejects. The first tick runs with no delay.
        long periodMillis = (long) (1000 * this.intervalSeconds);
        timer.schedule(this.task, 0, periodMillis);
    }

    public final void stop() {
        if (this.task != null) {
            this.task.cancel();
            if (this.timer != null) {
                this.timer.cancel();
                this.timer = null;
            }
            this.running = false;
        }
    }

    /**
     * A null callback is ignored. The same callback can be added more than once, and each entry
     * fires separately.
     */
    public final void subscribe(TickCallback tickCallback, int interval) {
        if (tickCallback != null) {
            this.subscribers.add(new Subscription(tickCallback, interval));
        }
    }

    public static synchronized void resetTicks() {
        tickCount = 0;
    }

    /**
     * Removes only the first entry whose callback equals the argument.
     */
    public final void unsubscribe(TickCallback tickCallback) {
        Iterator it = this.subscribers.iterator();
        while (it.hasNext()) {
            Subscription subscription = (Subscription) it.next();
            if (subscription.callback.equals(tickCallback)) {
                this.subscribers.remove(subscription);
                return;
            }
        }
    }

    public final synchronized long getTickCount() {
        return tickCount;
    }
}
