/*
 * Turns measured transfers into a throughput rate, keeps the highest rate seen and feeds each rate
 * to a Smoother whose estimate is mapped to a ConnectionQuality band. addSample converts bytes and
 * milliseconds to kilobits per second, drops unusable samples, and then either starts a switch or
 * advances one already pending. A pending switch commits only after POLLING_FREQUENCY consecutive
 * samples agree on the same candidate band and the estimate has cleared the current band by a
 * margin. All state is shared through the single instance in InstanceHolder and is guarded by the
 * synchronized methods.
 */
package com.fenroza.app;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicReference;

public final class BandwidthEstimator {
    private static final double THRESHOLD_POOR_MODERATE      = 150.0;

    private static final double THRESHOLD_MODERATE_GOOD      = 550.0;

    private static final double THRESHOLD_GOOD_EXCELLENT     = 2000.0;

    private static final int POLLING_FREQUENCY               =   5;

    /**
     * Highest rate ever accepted, in kilobits per second; it only grows and is never reset.
     */
    private double peak;

    private Smoother estimator;

    private volatile boolean switching;

    private AtomicReference<ConnectionQuality> quality;

    /**
     * Stays null until the first time the classified band differs from the current quality; it is
     * only read while switching is true, and both are set together.
     */
    private AtomicReference<ConnectionQuality> candidateQuality;

    private ArrayList<Object> listeners;

    /**
     * Counts samples seen while a switch is pending; it must reach POLLING_FREQUENCY before the
     * switch can commit.
     */
    private int stableCount;


    private BandwidthEstimator() {
        this.peak               = 0.0;
        this.estimator          = new Smoother();
        this.switching          = false;
        this.quality            = new AtomicReference<>(ConnectionQuality.UNKNOWN);
        this.listeners          = new ArrayList<>();
    }

    public synchronized void addSample(long bytes, long durationMs) {
        if (durationMs == 0) {
            return;
        }
        // Bytes per millisecond times 8 is bits per millisecond, which equals kilobits per second;
        // 5000 bytes over 100 ms gives 50 * 8 = 400, which falls in the MODERATE band.
        double sample = (((bytes * 1.0) / durationMs) * 8.0);
        if (sample < 10.0) {
            return;
        }

        if (sample > this.peak) {
            this.peak = sample;
        }

        estimator.addSample(sample);

        if (this.switching) {
            this.stableCount++;
            // classify is re-entered while this lock is already held, which the same thread is
            // allowed to do.
            ConnectionQuality current = classify(), candidate = this.candidateQuality.get();
            // If the band drifts away from the candidate, the pending switch is dropped, and the
            // next sample re-evaluates from scratch.
            if (current != candidate) {
                this.switching = false;
                this.stableCount = 1;
            }
            if (this.stableCount >= POLLING_FREQUENCY) {
                if (estimator != null) {
                    ConnectionQuality quality = this.quality.get();

                    double min, max;
                    switch (quality) {
                        case POOR:
                            min = 0;
                            max = THRESHOLD_POOR_MODERATE;
                            break;
                        case MODERATE:
                            min = THRESHOLD_POOR_MODERATE;
                            max = THRESHOLD_MODERATE_GOOD;
                            break;
                        case GOOD:
                            min = THRESHOLD_MODERATE_GOOD;
                            max = THRESHOLD_GOOD_EXCELLENT;
                            break;
                        case EXCELLENT:
                            min = THRESHOLD_GOOD_EXCELLENT;
                            max = Float.MAX_VALUE;
                            break;
                        default:
                            min = 0;
                            max = 0;
                            break;
                    }
                    // an unknown quality always switches to the candidate
                    if (quality == ConnectionQuality.UNKNOWN || (estimator.estimate > max ?
                        estimator.estimate > max * 1.25 : estimator.estimate < min * 0.8))
                    {
                        switching = false;
                        stableCount = 1;
                        this.quality.set(this.candidateQuality.get());
                        int size = listeners.size();
                        for (int i = 0; i < size; i++) {
                            listeners.get(i);
                            this.quality.get();
                        }
                    }
                }
            }
            return;
        }

        // Starts a switch and records the band seen at the moment of divergence as the candidate.
        if (this.quality.get() != this.classify()) {
            this.switching = true;
            this.candidateQuality = new AtomicReference(this.classify());
        }
    }

    private synchronized ConnectionQuality classify() {
        if (this.estimator == null) {
            return ConnectionQuality.UNKNOWN;
        } else if (this.estimator.estimate < 0) {
            return ConnectionQuality.UNKNOWN;
        } else if (this.estimator.estimate < THRESHOLD_POOR_MODERATE) {
            return ConnectionQuality.POOR;
        } else if (this.estimator.estimate < THRESHOLD_MODERATE_GOOD) {
            return ConnectionQuality.MODERATE;
        } else if (this.estimator.estimate < THRESHOLD_GOOD_EXCELLENT) {
            return ConnectionQuality.GOOD;
        }
        return ConnectionQuality.EXCELLENT;
    }

    public synchronized double getPeak() {
        return peak;
    }

    static final class InstanceHolder {
        public static final BandwidthEstimator INSTANCE;

        static {
            INSTANCE = new BandwidthEstimator();
        }
    }

}
