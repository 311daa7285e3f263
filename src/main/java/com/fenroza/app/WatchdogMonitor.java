/*
 * Chooses and builds one monitoring task for a component type and metric, keeps the task entry and
 * thread it is given, and reports priority changes by posting messages to the shared TaskManager's
 * main handler. Each startMonitor call replaces the earlier task in monitor. Each constructor call
 * reassigns the static TaskManager reference.
 */
package com.fenroza.app;

/**
 * Time-stamped tasks built by startMonitor receive this monitor. The TaskManager instance is held
 * in a static field, so every instance posts to the same handlers.
 */
public final class WatchdogMonitor implements TaskMonitor {
    private long timestamp;
    Runnable monitor;
    private Thread thread;
    /**
     * Replaced on each onTaskAdded call, so only the latest type and sample are kept.
     */
    TaskEntry binding;
    static TaskManager handlerHolder;

    public WatchdogMonitor() {
        handlerHolder = TaskManager.getInstance();
    }

    @Override
    public final void onTaskAdded(TaskType taskType, MetricSample type) {
        binding = new TaskEntry(taskType, type);
    }

    /**
     * Component type 0 chooses from MEMORY, CPU, NETWORK and NETWORK_STRENGTH, and type 1 chooses
     * from MEMORY_LEAK, MEMORY_SPIKE, HIGH_CPU_USAGE and APP_HANG. A metric outside the chosen set
     * returns false. Any other component type returns true with no task built. Each task is given
     * this monitor and the timestamp.
     */
    final boolean startMonitor(int componentType, Feature.Metric metric, long timestamp) {
        // Cleared first, so a call that matches nothing leaves no earlier task behind.
        this.monitor = null;
        this.timestamp = timestamp;
        if (componentType != 0) {
            if (componentType == 1) {
                switch (metric) {
                    case MEMORY_LEAK:
                        this.monitor = new MemoryLeakTask(this, timestamp);
                        return true;
                    case MEMORY_SPIKE:
                        this.monitor = new MemorySpikeTask(this, timestamp);
                        return true;
                    case HIGH_CPU_USAGE:
                        this.monitor = new CpuUsageTask(this, timestamp);
                        return true;
                    case APP_HANG:
                        this.monitor = new ApplicationHangWatcher(this, timestamp);
                        return true;
                    default:
                        return false;
                }
            }
        } else {
            switch (metric) {
                case MEMORY:
                    this.monitor = new MemoryUsageTask(this, timestamp);
                    return true;
                case CPU:
                    this.monitor = new CpuMonitorTask(this, timestamp);
                    return true;
                case NETWORK:
                    this.monitor = new NetworkUsageTask(this, timestamp);
                    return true;
                case NETWORK_STRENGTH:
                    this.monitor = new NetworkStrengthTask(this, timestamp);
                    return true;
                default:
                    return false;
            }
        }
        return true;
    }

    @Override
    public final void onThreadChanged(Thread mainThread) {
        // Locks on the TaskManager instance that all monitors share.
        synchronized (handlerHolder) {
            this.thread = mainThread;
        }
    }

    @Override
    public final void onPriorityChanged(int taskPriority) {
        // -1 posts message 3, 1 posts message 2, anything else posts message 1
        int msgType = 1;
        if (taskPriority != -1) {
            if (taskPriority == 1) {
                msgType = 2;
            }
        } else {
            msgType = 3;
        }
        // Both branches post to mainHandler with this monitor as the message object and msgType as
        // its what value. sendToTarget queues the message on that handler's thread.
        TaskManager handlers = WatchdogMonitor.handlerHolder;
        if (msgType != 2) {
            handlers.mainHandler.obtainMessage(msgType, this).sendToTarget();
        } else {
            handlers.mainHandler.obtainMessage(2, this).sendToTarget();
        }
    }
}
