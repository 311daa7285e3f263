/*
 * Reports peak network throughput as a NETWORK_STRENGTH sample. Each run follows the same callback
 * stages as the other monitoring tasks. The first run ever also starts the BandwidthSampler by
 * sending its handler a message and recording a start time. The peak read from BandwidthEstimator
 * is cached statically, so recordStrength can save the most recent value at a separate time.
 */
package com.fenroza.app;

import android.os.Process;
import android.os.SystemClock;

public final class NetworkStrengthTask extends NoOpTask {
  private final TaskMonitor mCallback;
  private long mTimestamp;
  private static Double sLatestValue = 0.0;


  public NetworkStrengthTask(TaskMonitor callback, long sampledAt) {
    this.mCallback = callback;
    this.mTimestamp = sampledAt;
  }

  public final void run() {
    this.mCallback.onThreadChanged(Thread.currentThread());

    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

      if(Thread.interrupted()){
        throw new InterruptedException();
      }

      this.mCallback.onPriorityChanged(0);
      if (Thread.interrupted()) {
        throw new InterruptedException();
      }

      final BandwidthSampler networkMonitor = BandwidthSampler.getInstance();
      // getAndIncrement returns 0 only on the first call, because nothing here decrements the
      // count, so the sampler is started once.
      if (networkMonitor.activeCount.getAndIncrement() == 0) {
        networkMonitor.handler.sendEmptyMessage(1);
        networkMonitor.startTime = SystemClock.elapsedRealtime();
      }

      final long timestamp = this.mTimestamp;
      // This is the highest rate BandwidthEstimator has ever accepted, in kilobits per second, not
      // the current rate.
      Double biggestDownload = BandwidthEstimator.InstanceHolder.INSTANCE.getPeak();
      sLatestValue = biggestDownload;
      final MetricSample sample = new MetricSample(Feature.Metric.NETWORK_STRENGTH, biggestDownload, timestamp);
      this.mCallback.onTaskAdded(TaskMonitor.TaskType.MONITORING_TASK, sample);
      this.mCallback.onPriorityChanged(1);
    } catch (Exception error) {
    } finally {
      this.mCallback.onPriorityChanged(-1);
      this.mCallback.onThreadChanged(null);
      Thread.interrupted();
    }
  }

  /**
   * Saves 0.0 if no task has run yet, and otherwise the value from the latest run.
   */
  public static void recordStrength(long sampledAt) {
    ApxController core = ApxController.getInstance();
    MetricSample sample = new MetricSample(Feature.Metric.NETWORK_STRENGTH, sLatestValue, sampledAt);
    core.saveEvent(sampledAt, sample);
  }

}
