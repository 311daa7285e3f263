/*
 * Samples the JVM heap in use, in megabytes, on a background-priority thread and reports each
 * sample through the TaskMonitor callback, stage by stage. Every run adds to static totals that
 * all instances share. recordAverage divides those totals into a mean and saves it through
 * ApxController.
 */
package com.fenroza.app;

import android.os.Process;

public final class MemoryUsageTask extends NoOpTask {

  private final TaskMonitor callback;
  private long timestamp;
  private static Double memorySum = 0.0;
  private static int sampleCount;

  public MemoryUsageTask(TaskMonitor callback, long sampledAt) {
    this.callback = callback;
    this.timestamp = sampledAt;
  }

  public static void recordAverage(long sampledAt) {
    // With no samples this would be 0.0/0, which is NaN, so nothing is saved.
    if (sampleCount == 0) {
      return;
    }
    Double avgMemoryUsage = (memorySum / sampleCount);
    ApxController core = ApxController.getInstance();
    MetricSample sample = new MetricSample(Feature.Metric.MEMORY, avgMemoryUsage, sampledAt);
    core.saveEvent(sampledAt, sample);
  }

  @Override
  public final void run() {
    this.callback.onThreadChanged(Thread.currentThread());
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      this.callback.onPriorityChanged(0);

      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      final long timestamp = this.timestamp;
      Runtime runtime = Runtime.getRuntime();
      // Heap in use is allocated minus free; with 64 MB allocated and 16 MB free, the sample is 48
      // MB.
      Double memoryUsage = (double) (runtime.totalMemory() - runtime.freeMemory());
      memoryUsage = memoryUsage / (1024 * 1024); //Memory usage in MB
      // These totals are static and are never reset here, so the average spans every run since the
      // class was loaded.
      memorySum += memoryUsage;
      sampleCount++;
      final MetricSample sample = new MetricSample(Feature.Metric.MEMORY, memoryUsage, timestamp);
      this.callback.onTaskAdded(TaskMonitor.TaskType.MONITORING_TASK, sample);
      this.callback.onPriorityChanged(1);

    } catch (Exception error) {
    } finally {
      this.callback.onPriorityChanged(-1);
      this.callback.onThreadChanged(null);
      // Clears any leftover interrupt flag before the thread moves on.
      Thread.interrupted();
    }
  }
}
