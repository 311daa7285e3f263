/*
 * Detects a stalled main thread by posting a toggle to the main looper and checking on a later run
 * whether it flipped. Runs share static HangState: an unarmed run records startTime and the tick
 * value and posts resetTask, and an armed run more than 50 units later disarms and compares. An
 * unchanged tick marks a suspected hang and, once per hang while in the foreground, sends an
 * ApplicationHangedError incident with the main thread's stack. TaskMonitor gets stage 0 after the
 * priority change, stage 1 only on runs without an early return, and -1 with a null thread at the
 * end.
 */
package com.fenroza.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;

public final class ApplicationHangWatcher extends BaseTask {
    /**
     * Static, so every watcher instance continues the probe armed by an earlier one; only
     * startTime differs per instance.
     */
    private static HangState state = new HangState();
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Runs on the main thread; tick is volatile because this write and the reads in run happen on
     * different threads.
     */
    private final Runnable resetTask = new Runnable() {
        @Override
        public final void run() {
            ApplicationHangWatcher.state.tick = !ApplicationHangWatcher.state.tick;
        }
    };
    private ApxController agent = ApxController.getInstance();
    private final TaskMonitor callback;
    private final int thresholdMs = 50;
    private long startTime;

    static final class HangState {
        boolean active = false;
        volatile boolean tick = false;
        boolean lastTick = true;
        long lastTime = 0;
        boolean hangSuspected = false;
        boolean hangLogged = false;

        HangState() {
        }
    }

    public ApplicationHangWatcher(TaskMonitor callback, long startTime) {
        this.callback = callback;
        this.startTime = startTime;
    }

    @Override
    public final void run() {
        this.callback.onThreadChanged(Thread.currentThread());
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            this.callback.onPriorityChanged(0);
            if (Thread.currentThread().isInterrupted()) {
                throw new InterruptedException();
            }
            if (!state.active) {
                state.lastTime = this.startTime;
                state.lastTick = state.tick;
                this.handler.post(this.resetTask);
                state.active = true;
            } else if (this.startTime - state.lastTime > 50) {
                // Disarms either way; if tick did change, control falls to stage 1 without
                // clearing a suspected hang, which only the branch below does.
                state.active = false;
                if (state.tick == state.lastTick) {
                    state.hangSuspected = true;
                    // Outside the foreground nothing is sent and hangLogged stays false, so a
                    // later foreground check can still report the same hang.
                    if (!state.hangLogged) {
                        if (this.agent.sessionState != null && this.agent.sessionState.inForeground) {
                            state.hangLogged = true;
                            Double occurredTime = this.agent.tickScheduler.getTickCount() * this.agent.timeMultiplier;
                            Thread mainThread = Looper.getMainLooper().getThread();
                            StackTraceElement[] mainStack = mainThread.getStackTrace();
                            ColumnMapper.getInstance();
                            String mainThreadStack = ColumnMapper.formatStackTrace(mainThread, mainStack);
                            IsoDateFormatter formatter = IsoDateFormatter.getInstance();
                            HashMap<String, Object> attributes = new HashMap();
                            attributes.put("occurred_time", occurredTime);
                            attributes.put("stack_trace", mainThreadStack);
                            long currentTimeMillis = System.currentTimeMillis();
                            Incident incident = new Incident("ApplicationHangedError", attributes, this.agent.tickScheduler.getTickCount(), formatter.formatMillis(currentTimeMillis));
                            this.agent.notifyNamedListeners("ApplicationHangedError", incident);
                        }
                    }
                    return;
                }
            } else if (state.tick != state.lastTick) {
                state.active = false;
                if (state.hangSuspected) {
                    state.hangSuspected = false;
                    state.hangLogged = false;
                    this.agent.updateUserData("ApplicationHangedError");
                }
                return;
            }
            this.callback.onPriorityChanged(1);
        } catch (Exception e) {
        } finally {
            this.callback.onPriorityChanged(-1);
            this.callback.onThreadChanged(null);
            Thread.interrupted();
        }
    }
}
