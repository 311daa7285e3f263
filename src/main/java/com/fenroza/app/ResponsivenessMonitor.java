/*
 * Watches for UI changes by summing the tag scores of visible views and comparing each sum with
 * the one from the previous run. A changed nonzero sum stamps pendingEventTime with the current
 * tick. Whenever at least responseThreshold ticks have passed since lastEventTime, a
 * ResponseTimeReporter thread is started with the gap between the two, and the EventResponsiveness
 * rule is disabled. lastEventTime, enabled and both thresholds are public fields this class reads
 * but never sets.
 */
package com.fenroza.app;

import android.os.Build;
import android.view.View;
import android.view.Window;

import com.fenroza.app.Feature.Metric;

import java.util.Date;
import java.util.HashMap;

public final class ResponsivenessMonitor extends NoOpTask {
    public Long lastEventTime = Long.valueOf(0);
    public Long pendingEventTime = Long.valueOf(0);
    ApxController core = ApxController.getInstance();
    public boolean enabled = true;
    /**
     * API 18 to 25 scans every focused root window; other versions scan only the window in
     * core.windowHolder.
     */
    private boolean useRootViewScan = Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1;
    public Long responseThreshold = Long.valueOf(0);
    public long slowThreshold = 0;
    public int previousCount = 0;
    private ViewTreeScanner treeScanner = new ViewTreeScanner();
    public int unresponsiveCount = 0;

    /**
     * Runs on its own thread with the gap fixed at creation; with the default slowThreshold of 0,
     * a negative gap is neither reported nor saved.
     */
    final class ResponseTimeReporter implements Runnable {
        private Long responseTime;

        ResponseTimeReporter(Long ticks) {
            this.responseTime = ticks;
        }

        @Override
        public final void run() {
            try {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
            } catch (Exception e) {
            }
            if (ResponsivenessMonitor.this.enabled) {
                // Example: slowThreshold 5, lastEventTime 100 and pendingEventTime 112 give 12
                // ticks, a SlowResponsivenessError whose duration and event time are scaled by
                // timeMultiplier and timestamped 100.
                if (this.responseTime.longValue() > ResponsivenessMonitor.this.slowThreshold) {
                    ResponsivenessMonitor responsivenessMonitor = ResponsivenessMonitor.this;
                    long responseTime = this.responseTime.longValue();
                    long eventId = ResponsivenessMonitor.this.lastEventTime.longValue();
                    double timeMultiplier = responsivenessMonitor.core.timeMultiplier;
                    HashMap<String, Object> attributes = new HashMap();
                    attributes.put("response_time_duration", ((double) responseTime) * timeMultiplier);
                    attributes.put("event_time", ((double) eventId) * timeMultiplier);
                    responsivenessMonitor.report(attributes, "SlowResponsivenessError", eventId);
                } else if (this.responseTime.longValue() == 0) {
                    this.responseTime = Long.valueOf(0);
                    ResponsivenessMonitor responsivenessMonitor = ResponsivenessMonitor.this;
                    long eventId = ResponsivenessMonitor.this.lastEventTime.longValue();
                    HashMap<String, Object> attributes = new HashMap();
                    attributes.put("event_time", ((double) eventId) * responsivenessMonitor.core.timeMultiplier);
                    responsivenessMonitor.report(attributes, "NotInteractableError", eventId);
                }
            }
            ResponsivenessMonitor responsivenessMonitor = ResponsivenessMonitor.this;
            Long responseTime = this.responseTime;
            new StringBuilder("=> Response Time").append(responseTime).append(" ticks");
            // Saved even when reporting is disabled, but only for positive gaps, keyed by
            // lastEventTime.
            if (responseTime.longValue() > 0) {
                MetricSample value = new MetricSample(Metric.EVENT_RESPONSIVENESS, responseTime, responsivenessMonitor.lastEventTime);
                responsivenessMonitor.core.saveEvent(responsivenessMonitor.lastEventTime, value);
            }
        }
    }

    @Override
    public final void run() {
        int score;
        try {
            measureResponsiveness();
            // A zero sum, from untagged views or a failed scan, skips everything below and leaves
            // previousCount unchanged.
            score = this.unresponsiveCount;
        } catch (Exception e) {
            return;
        }
        if (score != 0) {
            if (this.unresponsiveCount != this.previousCount) {
                this.pendingEventTime = Long.valueOf(this.core.tickScheduler.getTickCount());
            }
            // Checked on every run with a nonzero sum, changed or not, so each run past the
            // threshold starts another reporter thread.
            if (!isResponsive()) {
                startResponseTask();
                reportResponsiveness();
            }
            this.previousCount = this.unresponsiveCount;
        }
    }

    public final boolean isResponsive() {
        return this.core.tickScheduler.getTickCount() - this.lastEventTime.longValue() < this.responseThreshold.longValue();
    }

    public final void reportResponsiveness() {
        this.core.disableRule("EventResponsiveness");
    }

    public final void startResponseTask() {
        new Thread(new ResponseTimeReporter(Long.valueOf(this.pendingEventTime.longValue() - this.lastEventTime.longValue()))).start();
    }

    public final int measureResponsiveness() {
        try {
            if (this.useRootViewScan) {
                this.unresponsiveCount = ViewTreeScanner.totalTagScore();
            } else {
                // A missing window or decor view leaves unresponsiveCount at its previous value
                // rather than zero.
                Window window = this.core.windowHolder.window;
                if (window != null) {
                    View topLevelView = window.peekDecorView();
                    if (topLevelView != null) {
                        this.unresponsiveCount = ViewTreeScanner.tagScore(topLevelView);
                    }
                }
            }
        } catch (Exception e) {
            this.unresponsiveCount = 0;
        }
        return this.unresponsiveCount;
    }

    /**
     * Stamps the incident with the given tick and the current wall-clock time and hands it to
     * notifyListeners under the action name.
     */
    final void report(HashMap<String, Object> attributes, String actionName, long timestamp) {
        Incident observation = new Incident(actionName, attributes, timestamp, IsoDateFormatter.getInstance().format(new Date()));
        new StringBuilder("**Reporting Observation: ").append(observation.toJson().toString());
        this.core.notifyListeners(timestamp, actionName, observation);
    }
}
