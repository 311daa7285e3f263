/*
 * Checks app memory use for a leak on a background thread and notifies listeners with an Incident
 * when a threshold is crossed. run passes a MEMORY_LEAK sample to the TaskMonitor callback and
 * compares current use with the previous MEMORY_LEAK sample from the controller's MetricStore.
 * reportLeak builds the incident and hands it to core.notifyNamedListeners. On API 16 and above,
 * usage is the Java heap in MB against fixed 50% and 70% levels; below that, the stored MEMORY
 * metric is compared against configured time-to-fill thresholds. The callback sees the current
 * thread first and null last, with priority 0 at start, 1 after the work completes and -1 always
 * at the end.
 */
package com.fenroza.app;

import android.os.Build;
import android.os.Process;

import java.util.Date;
import java.util.HashMap;

public final class MemoryLeakTask extends BaseTask {

  private final TaskMonitor callback;
  /**
   * Static, so every task instance shares these flags. Once set, that level is not reported again
   * on the heap-based path, and nothing here clears them.
   */
  private static boolean memoryLevel1Reported = false;
  private static boolean memoryLevel2Reported = false;

  /**
   * Timestamp associated with this task
   */
  private long startTime;

  /**
   * SDK components
   */
  private ApxController core = ApxController.getInstance();
  private ObservationConfig config = core.observationConfig;


  public MemoryLeakTask(TaskMonitor callback, long startTime) {
    this.callback = callback;
    this.startTime = startTime;
  }

  @Override
  public final void run() {
    callback.onThreadChanged(Thread.currentThread());
    try {
      Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

      // A pending interrupt aborts before any sampling; the outer catch takes the exception and
      // the finally block still runs.
      if (Thread.interrupted()) throw new InterruptedException();
      callback.onPriorityChanged(0);

      try {

        if (Thread.interrupted()) throw new InterruptedException();


          if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
              Runtime info = Runtime.getRuntime();

              long freeSize = 0L;
              long totalSize = 0L;
              long usedSize = 0L;
              long maxMemory = 0;

              // maxMemory is whole MB from integer division, while usedSizeMb keeps its fraction;
              // e.g. 300 MB used of a 512 MB maximum gives perctUsage of about 58.6.
              maxMemory = info.maxMemory() / (1024 * 1024);
              freeSize = info.freeMemory();
              totalSize = info.totalMemory();
              usedSize = totalSize - freeSize;
              Double usedSizeMb = usedSize / (1024.0*1024);
              Double perctUsage = (usedSizeMb / maxMemory) * 100;

              // The sample handed to the callback carries usedSizeMb; below, the previous
              // MEMORY_LEAK value is treated as MB in the same way.
              callback.onTaskAdded(TaskMonitor.TaskType.OBSERVING_TASK,
                      new MetricSample(Feature.Metric.MEMORY_LEAK, usedSizeMb, startTime));

            MetricSample prevMetric = core.eventSink.getPreviousMetric(Feature.Metric.MEMORY_LEAK);

            if(prevMetric != null) {

                // The earlier sample must hold a Double. slopeError is the plain MB change between
                // the two samples, not divided by elapsed time.
                Double osT1MemoryUsage = (Double) prevMetric.value;
                Double t1Perct = (osT1MemoryUsage / maxMemory) * 100;
                Double slopeError = (usedSizeMb - osT1MemoryUsage);

                // Both the earlier and the current percentage must exceed the level, so one high
                // reading is not enough. If level 2 was already reported, a case above 70% falls
                // through to the level 1 check.
                if(t1Perct > 70 && perctUsage > 70 && !memoryLevel2Reported) {
                    reportLeak("MemoryLowErrorLevel2", startTime, usedSizeMb, slopeError);
                    memoryLevel2Reported = true;
                }
                else if (t1Perct > 50 && perctUsage > 50 && !memoryLevel1Reported) {
                    reportLeak("MemoryLowErrorLevel1", startTime, usedSizeMb, slopeError);
                    memoryLevel1Reported = true;
                }

            }

          }
          else {

        // Get currently stored memory metric
        ApxController sdkCore = ApxController.getInstance();
        MetricStore store = sdkCore.eventSink;
        // This path works from the stored MEMORY metric and takes percentages against the device's
        // total memory in KB; unlike the heap path, it has no once-only flags and can report on
        // every run.
        MetricSample memoryMetric = store.getCurrentMetric(Feature.Metric.MEMORY);

        if (memoryMetric != null) {
          callback.onTaskAdded(TaskMonitor.TaskType.OBSERVING_TASK,
              new MetricSample(Feature.Metric.MEMORY_LEAK, memoryMetric.value, memoryMetric.timestamp));

          // Process for memory leak
          double memoryPerc = 100.0 * ((double) memoryMetric.value / core.deviceInfo.getTotalMemoryKb());
          long t2Timestamp = memoryMetric.timestamp;

          // Fetch the previous memory leak metric
          MetricSample memLeakPrevValueObj = store.getPreviousMetric(Feature.Metric.MEMORY_LEAK);
          Double t1Percentage = null;
          long t1Timestamp = 0L;
          // On this path the previous sample's value holds the earlier memory use, from which the
          // earlier percentage is derived.
          if (memLeakPrevValueObj != null && memLeakPrevValueObj.value != null) {
            t1Percentage = 100.0 * ((double) memLeakPrevValueObj.value / core.deviceInfo.getTotalMemoryKb());
            t1Timestamp = memLeakPrevValueObj.timestamp;
          }

          if (t1Percentage != null) {
            // Extract double values
            Double t2AbsoluteValue = extractValue(memoryMetric);
            Double t1AbsoluteValue = extractValue(memLeakPrevValueObj);

              // Configured limits are divided by the controller's timeMultiplier before being
              // compared with remainingTime.
              double memLeakLevel1Threshold =
                      config.getObservationParam("APXHealthModule",
                              "mem_leak_level1_limit") / sdkCore.timeMultiplier;
              double memLeakLevel2Threshold =
                      config.getObservationParam("APXHealthModule",
                              "mem_leak_level2_limit") / sdkCore.timeMultiplier;

            // Percentage points gained per time unit, and only a positive rate goes on. E.g. 40%
            // rising to 45% over 10 units gives 0.5, so remainingTime = 50 / 0.5 = 100, and level
            // 2 is reported if its threshold exceeds 100.
            double memoryLeakPerSecond = (memoryPerc - t1Percentage) / (t2Timestamp - t1Timestamp);
            if (memoryLeakPerSecond > 0) {
              double remainingTime = (100.0 - 50) / memoryLeakPerSecond;

              Double perSecondMemoryLeak = (t2AbsoluteValue - t1AbsoluteValue) / (t2Timestamp - t1Timestamp);

              if (remainingTime < memLeakLevel2Threshold) {
                reportLeak("MemoryLowErrorLevel2", t2Timestamp, t2AbsoluteValue, perSecondMemoryLeak);
              } else if (remainingTime < memLeakLevel1Threshold) {
                reportLeak("MemoryLowErrorLevel1", t2Timestamp, t2AbsoluteValue, perSecondMemoryLeak);
              }
            }
          }
        }
          }

        callback.onPriorityChanged(1);
      } catch (Exception e) {
        // failures are ignored; cleanup happens in the outer finally
      }
    } catch (Exception e) {
      // failures are ignored; cleanup happens in the finally block
    } finally {
      // This runs after success, interrupt or failure, so the callback always ends with priority
      // -1 and no thread. Thread.interrupted() clears any leftover interrupt flag so it does not
      // carry past this task.
      callback.onPriorityChanged(-1);
      callback.onThreadChanged(null);
      Thread.interrupted();
    }
  }

  /**
   * Casts the stored value to Double and returns null when the sample holds none.
   */
  private static Double extractValue(MetricSample sample) {
    return sample.value != null ? (Double) sample.value : null;
  }

  /**
   * The Incident's data holds the footprint and rate_of_change given by the caller. It is stamped
   * with incidentTime and the current wall-clock time formatted by IsoDateFormatter, then sent to
   * listeners registered under reasonType.
   */
  private void reportLeak(String reasonType, long incidentTime, Double totalMemoryValue, Double slopeError) {
    HashMap<String, Object> data = new HashMap<String, Object>();
    data.put("current_memory_footprint", totalMemoryValue);
    data.put("rate_of_change", slopeError);

    Incident incident = new Incident(reasonType, data, incidentTime,
        IsoDateFormatter.getInstance().format(new Date()));
    new StringBuilder("Reporting MemoryLeak Observation: ").append(incident.toJson().toString());
    core.notifyNamedListeners(reasonType, incident);
  }
}
