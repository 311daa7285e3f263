/*
 * Captures one snapshot of the app's cumulative traffic counters and records it twice: once saved
 * directly through ApxController, and once passed to the callback. Failures are swallowed, but the
 * callback's priority and thread stages still end with -1 and null.
 */
package com.fenroza.app;

import android.os.Process;

public final class NetworkUsageTask extends NoOpTask {

  private final TaskMonitor callback;

  private long timestamp;

  public NetworkUsageTask(TaskMonitor callback, long sampledAt) {
    this.callback = callback;
    this.timestamp = sampledAt;
  }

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
      // A fresh sampler per run is enough because its min and max trackers are static and shared.
      TrafficSampler trafficSampler = new TrafficSampler();
      final String snapshot = trafficSampler.getSnapshot();
      // The snapshot may be the literal "UNSUPPORTED", and that text is stored unchanged.
      final MetricSample sample = new MetricSample(Feature.Metric.NETWORK, snapshot, timestamp);
      ApxController.getInstance().saveEvent(timestamp, sample);
      this.callback.onTaskAdded(TaskMonitor.TaskType.MONITORING_TASK, sample);
      this.callback.onPriorityChanged(1);
    } catch (Exception error) {
    } finally {
      this.callback.onPriorityChanged(-1);
      this.callback.onThreadChanged(null);
      Thread.interrupted();
    }
  }

}
