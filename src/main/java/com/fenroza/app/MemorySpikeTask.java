/*
 * Detects fast memory growth and reports it as a warning or error spike once a burst of fast
 * samples has ended. Each run reads the current MEMORY metric and the previous MEMORY_SPIKE sample
 * from the controller's MetricStore and passes a new MEMORY_SPIKE sample to the TaskMonitor
 * callback. When memory use is at or above a configured share of the maximum heap, it compares the
 * growth rate with configured warning and error limits. Fast samples go into one of two static
 * SpikeWindow objects shared by all task instances, so a burst builds up over many runs. A window
 * is reported through reportSpike and reset once more than 50 time units pass without a new entry.
 */
package com.fenroza.app;

import android.os.Process;

import java.util.Date;
import java.util.HashMap;

public final class MemorySpikeTask extends BaseTask {

    private long startTime;
    private final TaskMonitor callback;
    private ApxController core;
    private ObservationConfig config;

    /**
     * Static so consecutive task runs add to the same windows. Every run that reaches the
     * comparison either resets both windows or checks both for expiry.
     */
    private static SpikeWindow spikeWarningWindow = new SpikeWindow();
    private static SpikeWindow spikeErrorWindow = new SpikeWindow();

    public MemorySpikeTask(TaskMonitor taskMonitor, long currently) {
        callback = taskMonitor;
        core = ApxController.getInstance();
        config = core.observationConfig;
        startTime = currently;
    }


    @Override
    public final void run() {
        callback.onThreadChanged(Thread.currentThread());
        try {
            Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);

            if (Thread.interrupted()) throw new InterruptedException();
            callback.onPriorityChanged(0);

            try {
                if (Thread.interrupted()) throw new InterruptedException();


                MetricStore metricsStore = core.eventSink;
                MetricSample memoryMetric = metricsStore.getCurrentMetric(Feature.Metric.MEMORY);
                MetricSample prevMemSpikeMetric =
                        metricsStore.getPreviousMetric(Feature.Metric.MEMORY_SPIKE);
                if(memoryMetric != null) {
                    callback.onTaskAdded(TaskMonitor.TaskType.OBSERVING_TASK,
                            new MetricSample(Feature.Metric.MEMORY_SPIKE, memoryMetric.value, memoryMetric.timestamp));

                    if(prevMemSpikeMetric != null) {

                        Double ms2Memory = (Double)memoryMetric.value;
                        Double ms1Memory = (Double)prevMemSpikeMetric.value;
                        long t2Timestamp = memoryMetric.timestamp;

                        Integer memSpikeFootprintThreshold =
                                config.getObservationParam("APXHealthModule", "mem_spike_observation_footprint_limit");

                        // A missing footprint setting falls back to 50, meaning 50% of the maximum
                        // heap.
                        if(memSpikeFootprintThreshold == null) {
                            memSpikeFootprintThreshold = 50;
                        }

                        Double maxMemory = getMaxMemorySize();

                        // Current memory as a percentage of the maximum heap in MB; the windows
                        // record this percentage, not the raw value. E.g. 300 against a 512 MB
                        // heap gives about 58.6.
                        Double memoryDivergence = 100.0 * ms2Memory / maxMemory;

                        // Falling below the footprint threshold discards any open burst in both
                        // windows without reporting it.
                        if(memoryDivergence < memSpikeFootprintThreshold) {
                            spikeErrorWindow.reset();
                            spikeWarningWindow.reset();
                        }
                        else {

                            int memorySpikeWarningPerSecond =
                                    config.getObservationParam("APXHealthModule", "mem_spike_warning_limit");
                            int memorySpikeErrorPerSecond =
                                    config.getObservationParam("APXHealthModule", "mem_spike_error_limit");

                            // Growth between the two samples, times 10, divided by the elapsed
                            // time; e.g. 200 to 260 over timestamps 100 to 110 gives 60 * 10 / 10
                            // = 60.
                            Double memorySpike = (ms2Memory - ms1Memory) * 10 / (memoryMetric.timestamp - prevMemSpikeMetric.timestamp);

                            // The error limit is checked first, so a rate above both limits goes
                            // only to the error window.
                            if(memorySpike > memorySpikeErrorPerSecond) {

                                spikeErrorWindow.record(memoryDivergence, t2Timestamp);

                            }
                            else if(memorySpike > memorySpikeWarningPerSecond) {

                                spikeWarningWindow.record(memoryDivergence, t2Timestamp);

                            }


                            // Last Error Spike window
                            if ((t2Timestamp - spikeErrorWindow.lastTime) > 50) {
                                if (spikeErrorWindow.count > 0) {
                                    long period = spikeErrorWindow.lastTime - spikeErrorWindow.firstTime;
                                    if (period != 0L) {
                                        reportSpike("MemorySpikeError", period, spikeErrorWindow);
                                    }
                                    spikeErrorWindow.reset();
                                }
                            }

                            // Last Warning Spike window
                            if ((t2Timestamp - spikeWarningWindow.lastTime) > 50) {
                                if (spikeWarningWindow.count > 0) {
                                    long period = spikeWarningWindow.lastTime - spikeWarningWindow.firstTime;
                                    if (period != 0L) {
                                        reportSpike("MemorySpikeWarning", period, spikeWarningWindow);
                                    }
                                    spikeWarningWindow.reset();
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
            callback.onPriorityChanged(-1);
            callback.onThreadChanged(null);
            Thread.interrupted();
        }
    }

    /**
     * Reports only when the recorded percentage rose from the window's first to its last entry.
     * E.g. 55.0 to 70.0 reports memory_spike 15.0 with starting_memory_footprint 55.0, while a
     * fall or no change sends nothing. The period is multiplied by timeMultiplier, and the
     * incident is stamped with the window's last time.
     */
    private void reportSpike(String reason, long period, SpikeWindow window) {
        long incidentTime = window.lastTime;
        double startFootprint = window.startValue;
        Double spikeDiff = window.endValue - window.startValue;
        if (spikeDiff > 0) {
            HashMap<String, Object> data = new HashMap<String, Object>();
            data.put("memory_spike", spikeDiff);
            data.put("starting_memory_footprint", startFootprint);
            data.put("spike_period", (period * core.timeMultiplier));

            Incident incident = new Incident(reason, data, incidentTime,
                    IsoDateFormatter.getInstance().format(new Date()));
            new StringBuilder("Reporting MemorySpike Observation: ").append(incident.toJson().toString());
            core.notifyNamedListeners(reason, incident);
            return;
        }
        new StringBuilder("Discarding MemorySpike Observation as the spike difference is -ve: ").append(spikeDiff);

    }

    /**
     * Tracks one burst: the first and last recorded values and times, plus how many samples were
     * recorded.
     */
    static final class SpikeWindow {

        Double startValue;
        Double endValue;
        long firstTime;
        long lastTime;
        int count;

        SpikeWindow() {
            reset();
        }

        void reset() {
            startValue = 0.0;
            endValue = 0.0;
            firstTime = 0L;
            lastTime = 0L;
            count = 0;
        }

        /**
         * A startValue of 0.0 marks an empty window, so the first record sets both start and end
         * and later records move only the end. firstTime is likewise set once, while lastTime and
         * count change on every call.
         */
        void record(Double value, long time) {
            if (startValue == 0.0) {
                startValue = value;
                endValue = value;
            } else {
                endValue = value;
            }
            lastTime = time;
            count++;
            if (firstTime == 0L) {
                firstTime = time;
            }
        }
    }

    // Maximum heap size in MB
    private Double getMaxMemorySize() {
        // Takes the heap limit from Runtime.maxMemory in bytes and converts it to MB as a double.
        return Runtime.getRuntime().maxMemory() / (1024.0 * 1024);
    }
}
