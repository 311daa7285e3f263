/*
 * Drives event-responsiveness sampling and launch-time recording from scheduler ticks. onTick
 * records the launch time once, on the first tick. When enabled and the EventResponsiveness flag
 * are both on, it reports any pending responsiveness, resets the monitor to the current tick and
 * marks the feature active in featureStates. onTimerTick reads featureStates to run the monitor,
 * and to post the launch timer to the front of the main looper queue when LaunchTime is active.
 * responsivenessState must be assigned before responsiveness is enabled, since onTick dereferences
 * it.
 */
package com.fenroza.app;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Tracks event responsiveness and launch time on each tick.
 */
public final class ResponsivenessTracker implements TickCallback, Observation {

    public Boolean enabled = false;

    private boolean firstTick = true;
    /**
     * warnDelayMs becomes the launch timer's threshold on the first tick.
     */
    public long warnDelayMs = 25;
    public long criticalDelayMs = 50;
    public ResponsivenessMonitor responsivenessState;
    public UndoObserver tracker= null;
    public HashMap<String, Boolean> enabledFeatures = new HashMap<>();
    /**
     * Set to true by onTick for EventResponsiveness; onTimerTick treats a missing key as off.
     */
    public ConcurrentMap<String, Boolean> featureStates = new ConcurrentHashMap<>();

    private LaunchTimeMonitor launchTimer= new LaunchTimeMonitor();
    private Handler mainHandler;


    public ResponsivenessTracker() {
        tracker = new UndoObserver();
        mainHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public final void onTick(final long ts) {


        if (firstTick) {
            firstTick = false;
            ApxController sdkCore = ApxController.getInstance();
            // Launch time is the first tick scaled by timeMultiplier, e.g. tick 8 at 0.5 gives
            // 4.0.
            launchTimer.recordLaunchTime(ts * sdkCore.timeMultiplier );
            launchTimer.thresholdMillis = warnDelayMs;
        }

        // Once enabled is true, enabledFeatures must hold an EventResponsiveness entry, because
        // its value is unboxed.
        if (enabled && enabledFeatures.get("EventResponsiveness").booleanValue()) {

            if (!firstTick) {
                ResponsivenessMonitor responsivenessState = this.responsivenessState;
                    // The monitor is disabled while pending responsiveness is started and
                    // reported, then re-enabled with all its counters cleared.
                    responsivenessState.enabled = false;
                    if (responsivenessState.isResponsive()) {
                        responsivenessState.startResponseTask();
                        responsivenessState.reportResponsiveness();
                    }
                responsivenessState.enabled = true;
                responsivenessState.lastEventTime = 0L;
                responsivenessState.pendingEventTime = 0L;
                responsivenessState.unresponsiveCount = 0;
                responsivenessState.previousCount = 0;
            }

            // Both times are reset to this tick and the baseline count is re-measured. The feature
            // is then marked on so onTimerTick runs the observer.
            this.responsivenessState.pendingEventTime = ts;
            this.responsivenessState.lastEventTime = ts;
            this.responsivenessState.previousCount = this.responsivenessState.measureResponsiveness();
            this.featureStates.put("EventResponsiveness", true);
        }
    }


    @Override
    public final void onMetricEvent(long tick, int keyCode) {
    }

    private boolean isFeatureEnabled(String feature) {
        return this.featureStates.containsKey(feature) && this.featureStates.get(feature).booleanValue();
    }

    @Override
    public final void onTimerTick(long tick) {
        if (isFeatureEnabled("EventResponsiveness")) {
            this.responsivenessState.run();
        }
        if (isFeatureEnabled("LaunchTime")) {
            // postAtFrontOfQueue runs the timer ahead of messages already queued on the main
            // thread.
            this.mainHandler.postAtFrontOfQueue(this.launchTimer);
        }
    }


}
