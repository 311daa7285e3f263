/*
 * Singleton that runs metric tasks on two pausable executors, one for monitoring and one for
 * observing, and recycles WatchdogMonitor objects through a pool. obtainMonitoringTask and
 * obtainObservingTask take a pooled or new monitor, start it and submit its runnable, returning
 * null while the matching executor is paused. Results come back on the main looper: a message with
 * what 2 stores the task's sample into the event sink's current or previous metrics by type, then
 * returns the monitor to the pool.
 */
package com.fenroza.app;

import android.annotation.TargetApi;
import com.fenroza.app.Feature.Metric;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public final class TaskManager {
    private static TaskManager instance = null;
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    /**
     * Each executor may grow to this many threads, but both queues are unbounded, so in practice
     * each runs tasks on its single core thread.
     */
    private static int processorCount = Runtime.getRuntime().availableProcessors();
    private final BlockingQueue<Runnable> monitoringQueue = new LinkedBlockingQueue<>();
    private final BlockingQueue<Runnable> observingQueue = new LinkedBlockingQueue<>();
    private final Queue<WatchdogMonitor> pendingTasks = new LinkedBlockingQueue<>();
    private final PausableExecutor monitoringExecutor;
    private final PausableExecutor observingExecutor;
    Handler mainHandler = new Handler(Looper.getMainLooper()) {
        @Override
        @TargetApi(16)
        public final void handleMessage(Message message) {
            WatchdogMonitor watchdogMonitor = (WatchdogMonitor) message.obj;
            switch (message.what) {
                // Codes -1 and 1 are ignored; any other unknown code goes to the default Handler
                // handling.
                case -1:
                    return;
                case 1:
                    return;
                // Metrics are stored only when an event sink exists, but the monitor is recycled
                // in every case.
                case 2:
                    if (ApxController.getInstance().eventSink != null) {
                        MetricStore registry = ApxController.getInstance().eventSink;
                        TaskMonitor.TaskEntry entry = watchdogMonitor.binding;
                        if (entry != null) {
                            if (entry.type.equals(TaskMonitor.TaskType.MONITORING_TASK)) {
                                if (entry.task != null) {
                                    // Keyed by the sample's type, so a newer sample of the same
                                    // type replaces the older one.
                                    registry.currentMetrics.put(entry.task.type, entry.task);
                                }
                            } else if (entry.type.equals(TaskMonitor.TaskType.OBSERVING_TASK) && entry.task != null) {
                                registry.previousMetrics.put(entry.task.type, entry.task);
                            }
                        }
                    }
                    TaskManager.recycle(TaskManager.this, watchdogMonitor);
                    return;
                default:
                    super.handleMessage(message);
                    return;
            }
        }
    };

    private TaskManager() {
        this.monitoringExecutor = new PausableExecutor(processorCount, keepAliveUnit, this.monitoringQueue);
        this.observingExecutor = new PausableExecutor(processorCount, keepAliveUnit, this.observingQueue);
    }

    public static synchronized TaskManager getInstance() {
        if (instance != null) {
            return instance;
        }
        instance = new TaskManager();
        return instance;
    }

    public static WatchdogMonitor obtainMonitoringTask(Metric metric, long timestamp) {
        // While paused, no monitor is taken from the pool and null is returned.
        if (instance.monitoringExecutor.paused) {
            return null;
        }
        WatchdogMonitor watchdogMonitor = instance.pendingTasks.poll();
        if (watchdogMonitor == null) {
            watchdogMonitor = new WatchdogMonitor();
        }
        // The monitor is submitted and returned only if startMonitor succeeds; otherwise the
        // caller gets null.
        if (watchdogMonitor.startMonitor(0, metric, timestamp)) {
            WatchdogMonitor.handlerHolder = instance;
            if (watchdogMonitor.monitor != null) {
                instance.monitoringExecutor.execute(watchdogMonitor.monitor);
            }
            return watchdogMonitor;
        }
        return null;
    }

    public static WatchdogMonitor obtainObservingTask(Metric metric, long timestamp) {
        if (instance == null) {
            return null;
        }
        if (instance.observingExecutor.paused) {
            return null;
        }
        WatchdogMonitor watchdogMonitor = instance.pendingTasks.poll();
        if (watchdogMonitor == null) {
            watchdogMonitor = new WatchdogMonitor();
        }
        // Unlike the monitoring path, the result of startMonitor is not checked here.
        watchdogMonitor.startMonitor(1, metric, timestamp);
        WatchdogMonitor.handlerHolder = instance;
        if (watchdogMonitor.monitor != null) {
            instance.observingExecutor.execute(watchdogMonitor.monitor);
        }
        return watchdogMonitor;
    }

    /**
     * Besides holding queued tasks, this makes both executors report paused, so the obtain methods
     * return null until resumeExecutors runs.
     */
    public static void pauseExecutors() {
        instance.monitoringExecutor.pause();
        instance.observingExecutor.pause();
    }

    public static void resumeExecutors() {
        if (instance == null) {
            return;
        }
        instance.monitoringExecutor.resume();
        instance.observingExecutor.resume();
    }

    // Clears a finished task and returns it to the pool for reuse.
    static void recycle(TaskManager manager, WatchdogMonitor watchdogMonitor) {
        watchdogMonitor.binding = null;
        watchdogMonitor.monitor = null;
        manager.pendingTasks.offer(watchdogMonitor);
    }
}
