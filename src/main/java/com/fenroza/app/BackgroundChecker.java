/*
 * Measures how long the app stays in the background and starts a restarted session when that time
 * exceeds backgroundTimeoutSeconds. onBackgrounded stamps the time in epoch seconds, and
 * onForegrounded or a scheduled TimeoutCheckRunnable consumes that stamp through
 * isBackgroundTimeout. checkBackgroundProcess, run by BackgroundCheckRunnable, handles the case
 * where sessionState.activityNotCreated is set: it stamps the time, stops ticks, pauses task
 * executors and keeps rechecking on a Handler. resetSession rebuilds the controller's session
 * while the tick scheduler is stopped and unsubscribed.
 */
package com.fenroza.app;

import android.os.Handler;
import android.os.SystemClock;

import java.util.Date;
import java.util.concurrent.TimeUnit;

public final class BackgroundChecker implements IxtelinStore.LifecycleListener {
    /**
     * Defaults to Long.MAX_VALUE, so no timeout fires until a caller sets a real number of
     * seconds.
     */
    public long backgroundTimeoutSeconds = Long.MAX_VALUE;
    /**
     * Epoch seconds of the last backgrounding, or Long.MAX_VALUE when no stamp is pending;
     * checkBackgroundProcess writes it too.
     */
    long lastBackgroundTime = Long.MAX_VALUE;

    /**
     * Consumes the stamp by resetting it before returning, so a second call without a new stamp
     * returns false. Example: stamped at 1000 s and checked at 1400 s with a 300 s timeout gives
     * 400 > 300, so true; with no stamp, now minus Long.MAX_VALUE is negative, so false.
     */
    final boolean isBackgroundTimeout() {
        long seconds = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis()) - this.lastBackgroundTime;
        this.lastBackgroundTime = Long.MAX_VALUE;
        return seconds > this.backgroundTimeoutSeconds;
    }

    @Override
    public final void onForegrounded() {
        if (isBackgroundTimeout()) {
            try {
                resetSession();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public final void onBackgrounded() {
        this.lastBackgroundTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    // Ends the current session and starts a new one marked as a restart.
    static void resetSession() throws Exception {
        ApxController core = ApxController.getInstance();
        if (core.appSettings == null) {
            return;
        }
        // Ticks are stopped and storage unsubscribed first, so the tick count added to
        // sessionHistory is read after the scheduler has stopped.
        core.tickScheduler.stop();
        core.tickScheduler.unsubscribe(core.storage);
        core.sessionHistory.add(core.tickScheduler.getTickCount());
        ApxController current = ApxController.getInstance();
        if (current.appSettings != null) {
            current.appSettings.fetchConfig();
        }
        // The new session carries over tick time, startup time, registration token, acquisition
        // source and process name, but gets a fresh id from the Session constructor, the RESTART
        // launch type and the current launch time.
        Session previous = core.sessionData;
        Session session = new Session();
        session.launchType = Session.LaunchTypes.RESTART;
        session.tickTime = previous.tickTime;
        Date date = new Date();
        session.launchTime = session.dateFormatter.format(date);
        session.startupTime = previous.startupTime;
        session.deviceRegistrationToken = previous.deviceRegistrationToken;
        session.acquisitionSource = previous.acquisitionSource;
        session.processName = previous.processName;
        core.sessionData = session;
        if (core.sessionState != null) {
            IxtelinStore tracker = core.sessionState;
            if (tracker.currentNavigation != null && tracker.navigationEnabled) {
                tracker.currentNavigation.startTime = 0L;
                tracker.currentNavigation.duration = 0L;
            }
        }
        // Ticks are reset and storage reloaded before resubscribing with the possibly refreshed
        // archivePeriod and restarting the scheduler.
        TickScheduler.resetTicks();
        core.reloadStorage();
        core.updateFirstSession();
        core.tickScheduler.subscribe(core.storage, core.appSettings.archivePeriod);
        core.tickScheduler.start();
    }

    static void checkBackgroundProcess(BackgroundChecker checker) {
        new StringBuilder("**checkAndHandleBackgroundProcess: ").append(ApxController.getInstance().tickScheduler.getTickCount());
        if (ApxController.getInstance().sessionState.activityNotCreated) {
            checker.lastBackgroundTime = TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
            ApxController.getInstance().tickScheduler.stop();
            TaskManager.pauseExecutors();
            // Needs a Looper on the calling thread. TimeoutCheckRunnable calls back here, so the
            // check repeats every timeout period while no activity is created and the period is reachable.
            long delayMillis = TimeUnit.SECONDS.toMillis(checker.backgroundTimeoutSeconds);
            // toMillis saturates, so the default Long.MAX_VALUE timeout becomes Long.MAX_VALUE ms
            // and fails this test; then nothing is posted, and uptime plus delay never overflows.
            if (delayMillis < Long.MAX_VALUE - SystemClock.uptimeMillis()) {
                new Handler().postDelayed(new TimeoutCheckRunnable(checker), delayMillis);
            }
        }
    }

    public static final class BackgroundCheckRunnable implements Runnable {
        final BackgroundChecker checker;

        public BackgroundCheckRunnable(BackgroundChecker backgroundChecker) {
            this.checker = backgroundChecker;
        }

        @Override
        public final void run() {
            BackgroundChecker.checkBackgroundProcess(this.checker);
        }
    }

    static final class TimeoutCheckRunnable implements Runnable {
        final BackgroundChecker checker;

        TimeoutCheckRunnable(BackgroundChecker backgroundChecker) {
            this.checker = backgroundChecker;
        }

        @Override
        public final void run() {
            // The test consumes the stamp, then checkBackgroundProcess restamps it while
            // activityNotCreated stays set, so each period is measured afresh.
            if (this.checker.isBackgroundTimeout()) {
                try {
                    BackgroundChecker.resetSession();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            BackgroundChecker.checkBackgroundProcess(this.checker);
        }
    }
}
