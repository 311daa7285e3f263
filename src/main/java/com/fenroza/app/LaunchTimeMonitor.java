/*
 * Runnable run repeatedly to estimate launch time from a view-tree score computed by
 * ViewTreeScanner. The tick at which the score last changed is taken as the end of the launch.
 * Once the tick count passes thresholdMillis, run reports that tick scaled by the time multiplier
 * to recordLaunchTime and disables the "LaunchTime" rule. recordLaunchTime acts only once and
 * works on a background thread: it corrects the duration for process start and session timing,
 * stores startupTime, updates the session and raises LaunchTimeError when the result exceeds the
 * configured limit.
 */
package com.fenroza.app;

import android.os.Build;
import android.os.Process;
import android.view.View;
import android.view.Window;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.Date;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

public final class LaunchTimeMonitor implements Runnable {
    /**
     * Compared against the raw tick count, not the scaled time.
     */
    public long thresholdMillis = 50L;
    ApxController core = ApxController.getInstance();
    private boolean launchRecorded = false;
    /**
     * On API 18 through 25 the score comes from ViewTreeScanner.totalTagScore() instead of the
     * current window's decor view.
     */
    private boolean legacyWindowCheck = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2 && Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1);
    /**
     * Tick of the last score change; stays 0 until a change is seen after the baseline.
     */
    private Long launchStartTime = 0L;
    private ViewTreeScanner frameCounter = new ViewTreeScanner();
    private int frameCount = 0;
    private int lastFrameCount = 0;
    private boolean firstRun = true;

    @Override
    public final void run() {
        try {
            if (this.legacyWindowCheck) {
                this.frameCount = ViewTreeScanner.totalTagScore();
            } else {
                Window window = this.core.windowHolder.window;
                if (window != null) {
                    View decorView = window.peekDecorView();
                    if (decorView != null) {
                        this.frameCount = ViewTreeScanner.tagScore(decorView);
                    }
                }
            }
        } catch (Exception e) {
            // A scanning failure yields 0, which the next block treats as having nothing to
            // measure.
            this.frameCount = 0;
        }
        try {
            // A zero score returns without touching lastFrameCount, so no change is registered
            // until views appear.
            if (this.frameCount == 0) {
                return;
            }
            // The first nonzero score only sets the baseline for later comparisons.
            if (this.firstRun) {
                this.lastFrameCount = this.frameCount;
                this.firstRun = false;
                return;
            }
        } catch (Exception e) {
            this.firstRun = true;
            return;
        }
        // The last time the view tree changed is taken as the end of the launch
        if (this.frameCount != this.lastFrameCount) {
            this.launchStartTime = this.core.tickScheduler.getTickCount();
        }
        // For example, with the default threshold of 50, the first run after tick 50 reports
        // launchStartTime times the multiplier.
        if (this.core.tickScheduler.getTickCount() > this.thresholdMillis) {
            recordLaunchTime(this.launchStartTime * this.core.timeMultiplier);
            this.core.disableRule("LaunchTime");
        }
        this.lastFrameCount = this.frameCount;
    }

    /**
     * synchronized together with launchRecorded makes only the first call start the worker thread;
     * later calls return at once.
     */
    public final synchronized void recordLaunchTime(Double launchDuration) {
        if (this.launchRecorded) {
            return;
        }
        this.launchRecorded = true;
        new Thread(new Runnable() {
            @Override
            public final void run() {
                double processStartTime = 0.0;
                try {
                    Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                } catch (Exception ignored) {
                }
                // Before Android 6 the time between process start and SDK start is added from /proc
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                    try {
                        Long processStartSec = 0L;
                        int pid = Process.myPid();
                        FileReader fr = new FileReader("/proc/" + pid + "/stat");
                        BufferedReader br = new BufferedReader(fr);
                        String[] parts = br.readLine().split(" ");
                        processStartSec = Long.parseLong(parts[21]);
                        br.close();
                        fr.close();

                        processStartTime = LaunchTimeMonitor.this.core.startTimeSeconds - processStartSec / 100L;
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (processStartTime < 0.0) {
                        processStartTime = 0.0;
                    }
                }
                Date sessionStartDate = IsoDateFormatter.getInstance().parse(ApxController.getInstance().sessionData.sdkStartTime);
                ApxController core = ApxController.getInstance();
                // Uses the current time if the controller is not ready, otherwise the session
                // state start time.
                Date sessionEndTime = !core.ready ? new Date() : core.sessionState.startTime;
                long sessionEndMillis = sessionStartDate != null ? sessionStartDate.getTime() : 0;
                long measuredDuration = TimeUnit.MILLISECONDS.toSeconds(sessionEndTime.getTime() - sessionEndMillis);
                double launchTime = launchDuration + processStartTime;
                // Example: a launch of 15 s with a measured gap of 12 s becomes 3 s. A launch of 0
                // s with a measured gap of 5 s becomes 5 s.
                if (measuredDuration > 10 && launchTime - measuredDuration > 0.0) {
                    launchTime -= measuredDuration;
                } else if (measuredDuration > 0 && launchTime == 0.0) {
                    launchTime = measuredDuration;
                }
                new StringBuilder("=>LAUNCH delta: ").append(processStartTime).append(" sec");
                new StringBuilder("=>LAUNCH duration: ").append(launchDuration).append(" sec");
                new StringBuilder("=>LAUNCH time: ").append(launchTime).append(" sec");
                LaunchTimeMonitor.this.core.sessionData.startupTime = launchTime;
                LaunchTimeMonitor.this.core.updateSession();
                ObservationConfig cachedUserConfig = LaunchTimeMonitor.this.core.observationConfig;
                // Limit is launchIssueTime times timeScale from the observation config, or 10.0
                // when there is none.
                double launchIssueThresholdMs = cachedUserConfig != null ? Double.valueOf(cachedUserConfig.launchIssueTime * cachedUserConfig.timeScale) : 10.0;
                if (launchTime > launchIssueThresholdMs) {
                    IsoDateFormatter dateFormatter = IsoDateFormatter.getInstance();
                    long currentTimeMillis = System.currentTimeMillis();
                    HashMap<String, Object> attrs = new HashMap<>();
                    attrs.put("launch_time", launchTime);
                    // The incident carries the launch time, the current tick count and the current
                    // wall time formatted by IsoDateFormatter.
                    Incident incident = new Incident("LaunchTimeError", attrs, LaunchTimeMonitor.this.core.tickScheduler.getTickCount(), dateFormatter.formatMillis(currentTimeMillis));
                    LaunchTimeMonitor.this.core.notifyNamedListeners("LaunchTimeError", incident);
                }
            }
        }).start();
    }
}
