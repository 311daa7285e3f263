/*
 * A lazily created singleton that owns a HandlerThread. Each message 1 takes one reading of the
 * bytes this uid has received and posts the next reading a second later, so a single message 1
 * keeps it sampling. Each reading is compared with the previous one, and the byte difference and
 * the elapsed milliseconds go to BandwidthEstimator.
 */
package com.fenroza.app;

import android.net.TrafficStats;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * Measures the app's download rate: once started (message 1 to its handler) it reads the bytes
 * this app received every second on its own thread and hands each reading, with its duration, to
 * {@link BandwidthEstimator}.
 */
public final class BandwidthSampler {

    private static BandwidthSampler instance;

    public final AtomicInteger activeCount = new AtomicInteger();
    public long startTime;
    public final Handler handler;
    /**
     * Stays -1 until the first supported reading, so no sample goes out before there is a
     * baseline.
     */
    private long lastBytes = -1;
    private long lastReading;

    private BandwidthSampler() {
        HandlerThread thread = new HandlerThread("BandwidthSampler");
        thread.start();
        handler = new SamplingHandler(thread.getLooper());
    }

    /**
     * Synchronized so that concurrent first calls create only one instance and one thread.
     */
    public static synchronized BandwidthSampler getInstance() {
        if (instance == null) {
            instance = new BandwidthSampler();
        }
        return instance;
    }

    private final class SamplingHandler extends Handler {
        SamplingHandler(Looper looper) {
            super(looper);
        }

        @Override
        public void handleMessage(Message message) {
            if (message.what != 1) {
                return;
            }
            long bytes = TrafficStats.getUidRxBytes(android.os.Process.myUid());
            long now = SystemClock.elapsedRealtime();
            // Without per-uid stats nothing is recorded, but the loop keeps rescheduling itself.
            if (bytes != TrafficStats.UNSUPPORTED) {
                // For example, 5000 then 45000 bytes read 1000 ms apart give addSample(40000,
                // 1000). A reading that has not grown gives no sample but still becomes the
                // baseline.
                if (lastBytes >= 0 && bytes > lastBytes) {
                    BandwidthEstimator.InstanceHolder.INSTANCE.addSample(bytes - lastBytes, now - lastReading);
                }
                lastBytes = bytes;
                lastReading = now;
            }
            sendEmptyMessageDelayed(1, 1000);
        }
    }
}
