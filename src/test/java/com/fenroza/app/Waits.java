package com.fenroza.app;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

/** Waiting in tests for what the app's threads and the server replacements bring back. */
public final class Waits {

    private Waits() {
    }

    /**
     * Runs the main looper until done holds, for up to timeoutMillis of real time, and fails
     * otherwise. With advanceClock, each turn also moves the looper's clock on by 50 ms, so
     * delayed work (layout passes, posted runnables) runs too.
     */
    public static void until(long timeoutMillis, boolean advanceClock, Callable<Boolean> done) {
        long end = System.currentTimeMillis() + timeoutMillis;
        try {
            while (!done.call() && System.currentTimeMillis() < end) {
                if (advanceClock) {
                    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
                } else {
                    shadowOf(Looper.getMainLooper()).idle();
                }
                Thread.sleep(20);
            }
            assertTrue("timed out", done.call());
        } catch (RuntimeException | Error e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }
}
