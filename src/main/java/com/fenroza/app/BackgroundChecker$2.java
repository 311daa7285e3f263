package com.fenroza.app;

/**
 * After the delay, resets the session if the timeout passed, then schedules the next check.
 */
final class BackgroundChecker$2 implements Runnable {
    final BackgroundChecker checker;

    BackgroundChecker$2(BackgroundChecker backgroundChecker) {
        this.checker = backgroundChecker;
    }

    @Override
    public final void run() {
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
