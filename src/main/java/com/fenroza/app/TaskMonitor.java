/*
 * Callback interface for task events; TaskEntry pairs a task type with a metric sample, which
 * TaskManager's handler uses to route completed samples.
 */
package com.fenroza.app;

public interface TaskMonitor {

    final class TaskEntry {
        public TaskType type;
        public MetricSample task;

        TaskEntry(TaskType taskType, MetricSample metricSample) {
            this.type = taskType;
            this.task = metricSample;
        }
    }

    enum TaskType {
        MONITORING_TASK,
        OBSERVING_TASK
    }

    void onPriorityChanged(int i);

    void onTaskAdded(TaskType taskType, MetricSample metricSample);

    void onThreadChanged(Thread thread);
}
