package com.fenroza.app;

/**
 * Runs a single background-process check.
 */
public final class BackgroundChecker$1 implements Runnable {
    final BackgroundChecker checker;

    public BackgroundChecker$1(BackgroundChecker backgroundChecker) {
        this.checker = backgroundChecker;
    }

    @Override
    public final void run() {
        BackgroundChecker.checkBackgroundProcess(this.checker);
    }
}
