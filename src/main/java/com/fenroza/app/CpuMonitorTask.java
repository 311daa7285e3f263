/*
 * Takes one CPU sample on a background-priority thread and reports each stage of its work to the
 * TaskMonitor callback. It sets the thread, then reports priorities 0, 1 and -1, then clears the
 * thread. Each run also adds its value to static totals, and recordAverage turns those totals into
 * a mean that it saves through ApxController.
 */
package com.fenroza.app;

import android.os.Process;

import java.util.ArrayList;

public final class CpuMonitorTask extends NoOpTask {
  private final TaskMonitor callback;

  private long timestamp;

  /**
   * Shared by every task, so each reading is measured against the baseline that the previous run
   * left behind.
   */
  private static CpuSampler cpuSampler = new CpuSampler(Process.myPid());

  private static Double totalCpu = 0.0;

  private static int sampleCount;

  public CpuMonitorTask(TaskMonitor callback, long sampledAt) {
    this.callback = callback;
    this.timestamp = sampledAt;
  }

  public static void recordAverage(long sampledAt) {
    Double avgCpuUsage = (totalCpu / sampleCount);
    ApxController core = ApxController.getInstance();
    MetricSample sample = new MetricSample(Feature.Metric.CPU, avgCpuUsage, sampledAt);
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
      Double usage = 0.0D;
      ArrayList<String> cpuUsage = cpuSampler.getUsage();

      if (cpuUsage != null && cpuUsage.size() >= 2) {
        // Index 2 is the process-total CPU percentage, following the user, system, total, overall
        // order that CpuSampler produces.
        usage = Double.parseDouble(cpuUsage.get(2));
      }

      // These static totals are never reset here, so the average covers every sample since the
      // class was loaded.
      totalCpu += usage;
      sampleCount++;

      final MetricSample sample = new MetricSample(Feature.Metric.CPU, usage, timestamp);
      this.callback.onTaskAdded(TaskMonitor.TaskType.MONITORING_TASK, sample);

      this.callback.onPriorityChanged(1);
    } catch (Exception error) {
    } finally {
      this.callback.onPriorityChanged(-1);
      this.callback.onThreadChanged(null);
      // Clears any pending interrupt flag so it does not carry over to the thread's next work.
      Thread.interrupted();
    }
  }
}
