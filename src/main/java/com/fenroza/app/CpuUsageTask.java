/*
 * Sorts the current CPU sample into three bands by two configured limits and reports heavy usage
 * once the heavy bands hold more samples than the configured count. The band lists belong to the
 * shared observationConfig, so they fill across task instances and are emptied only after a report
 * or a reset. The top band alone is checked first, then the top two together, and an overflow of
 * light samples clears everything without a report. TaskMonitor gets stage 0 after the priority
 * change, 1 when the run finishes, and -1 with a null thread at the end; any exception ends the
 * run silently.
 */
package com.fenroza.app;

import com.fenroza.app.Feature.Metric;

import java.util.Date;
import java.util.HashMap;
import java.util.List;

public final class CpuUsageTask extends BaseTask {
    /**
     * Limits come from the config captured at construction, while run reads the lists from
     * whatever core.observationConfig holds at that time.
     */
    private ObservationConfig config;
    private ApxController core = ApxController.getInstance();
    private final TaskMonitor callback;
    private long startTime;

    public CpuUsageTask(TaskMonitor callback, long startTime) {
        this.config = this.core.observationConfig;
        this.callback = callback;
        this.startTime = startTime;
    }

    /**
     * An empty list gives 0.0.
     */
    private static Double sum(List<Double> samples) {
        Double sum = Double.valueOf(0.0d);
        int sz = samples.size();
        for (int i = 0; i < sz; i++) {
            sum = Double.valueOf(sum.doubleValue() + samples.get(i).doubleValue());
        }
        return sum;
    }

    @Override
    public final void run() {
        this.callback.onThreadChanged(Thread.currentThread());
        try {
            android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            this.callback.onPriorityChanged(0);
            if (Thread.interrupted()) {
                throw new InterruptedException();
            }
            // The bucket lists live in the shared observationConfig, so counts accumulate across runs.
            ObservationConfig config = this.core.observationConfig;
            MetricSample sample = this.core.eventSink.getCurrentMetric(Metric.CPU);
            Double average;
            // With no CPU sample yet, the run only reports stage 1.
            if (sample != null) {
                Double cpu = (Double) sample.value;
                long timestamp = sample.timestamp;
                List<Double> level1samples = config.footprintSamples;
                List<Double> level2samples = config.rateSamples;
                List<Double> level3samples = config.limitSamples;
                int samples = this.config.getObservationParam("APXHealthModule", "cpu_usage_sample_count");
                // NaN is not stored, but the checks below still run on the existing lists.
                if (!Double.isNaN(cpu.doubleValue())) {
                    // Example with limits 50 and 80: 30 goes to level 1, 60 to level 2, and 80 to
                    // level 3, since each test is strictly below its limit.
                    if (cpu.doubleValue() < ((double) getLevel1Limit().intValue())) {
                        level1samples.add(cpu);
                    } else if (cpu.doubleValue() < ((double) getLevel2Limit().intValue())) {
                        level2samples.add(cpu);
                    } else {
                        level3samples.add(cpu);
                    }
                }
                // Strict: with a count of 10, the eleventh level-3 sample triggers; only level 3
                // is averaged and cleared, and level 2 stays.
                if (level3samples.size() > samples) {
                    average = Double.valueOf(0.0d);
                    if (!(level3samples == null || level3samples.isEmpty())) {
                        average = Double.valueOf(sum(level3samples).doubleValue() / ((double) level3samples.size()));
                    }
                    reportHeavyUsage("HeavyCPUUsageErrorLevel2", average, timestamp);
                    String.format("Reported cpuUsage above %d error average: %f", new Object[]{getLevel2Limit(), average});
                    level3samples.clear();
                } else if (level2samples.size() + level3samples.size() > samples) {
                    average = sum(level2samples);
                    Double level3Sum = sum(level3samples);
                    Double sampleCount = Double.valueOf((double) (level2samples.size() + level3samples.size()));
                    average = Double.valueOf((average.doubleValue() + level3Sum.doubleValue()) / sampleCount.doubleValue());
                    reportHeavyUsage("HeavyCPUUsageErrorLevel1", average, timestamp);
                    String.format("Reported cpuUsage above %d error average: %f", new Object[]{getLevel1Limit(), average});
                    level2samples.clear();
                    level3samples.clear();
                } else if (level1samples.size() > samples) {
                    level1samples.clear();
                    level2samples.clear();
                    level3samples.clear();
                }
            }
            this.callback.onPriorityChanged(1);
        } catch (Exception e) {
        } finally {
            this.callback.onPriorityChanged(-1);
            this.callback.onThreadChanged(null);
            Thread.interrupted();
        }
    }

    private Integer getLevel2Limit() {
        return this.config.getObservationParam("APXHealthModule", "cpu_usage_level2_limit");
    }

    private Integer getLevel1Limit() {
        return this.config.getObservationParam("APXHealthModule", "cpu_usage_level1_limit");
    }

    /**
     * Stamps the incident with the sample's timestamp plus the current wall-clock time, then
     * notifies listeners registered under the action name.
     */
    private void reportHeavyUsage(String action, Double average, long timestamp) {
        HashMap<String, Object> list = new HashMap();
        list.put("average_cpu_usage", average);
        Incident value = new Incident(action, list, timestamp, IsoDateFormatter.getInstance().format(new Date()));
        value.toJson().toString();
        this.core.notifyNamedListeners(action, value);
    }
}
