/*
 * Reads the app's cumulative byte and packet counters from TrafficStats for its own uid. It
 * returns them as JSON text, or "UNSUPPORTED" when either byte counter is unavailable. The minimum
 * and maximum byte counts are static, so they are tracked across every instance.
 */
package com.fenroza.app;

import android.net.TrafficStats;

import org.json.JSONException;
import org.json.JSONObject;

public class TrafficSampler {

    private static final String TAG = "Ixtelin" + TrafficSampler.class.getSimpleName();

    /**
     * Minimums start at Long.MAX_VALUE so the first supported reading replaces them; maximums
     * start at 0.
     */
    private static long sMinimumRxBytes = Long.MAX_VALUE,
                        sMaximumRxBytes,
                        sMinimumTxBytes = Long.MAX_VALUE,
                        sMaximumTxBytes;

    public int uid;

    public TrafficSampler() {
        this.uid = android.os.Process.myUid();
    }

    public String getSnapshot() {
        // These counters are totals since device boot, not the traffic since the previous
        // snapshot.
        long totalRxBytes = TrafficStats.getUidRxBytes(this.uid);
        long totalTxBytes = TrafficStats.getUidTxBytes(this.uid);
        long totalRxPackets = TrafficStats.getUidRxPackets(this.uid);
        long totalTxPackets = TrafficStats.getUidTxPackets(this.uid);

        StringBuilder infoLog = new StringBuilder();
        infoLog.append("Downloaded Data: ").append(totalRxBytes).append(" bytes");
        infoLog.append("Uploaded Data: ").append(totalTxBytes).append(" bytes");

        // Only the byte counters are checked; the packet counters go into the JSON whatever their
        // values.
        if (totalRxBytes != TrafficStats.UNSUPPORTED && totalTxBytes != TrafficStats.UNSUPPORTED) {
            sMinimumRxBytes = totalRxBytes < sMinimumRxBytes ? totalRxBytes : sMinimumRxBytes;
            sMaximumRxBytes = totalRxBytes > sMaximumRxBytes ? totalRxBytes : sMaximumRxBytes;
            sMinimumTxBytes = totalTxBytes < sMinimumTxBytes ? totalTxBytes : sMinimumTxBytes;
            sMaximumTxBytes = totalTxBytes > sMaximumTxBytes ? totalTxBytes : sMaximumTxBytes;

            JSONObject metrics = new JSONObject();
            try {
                metrics.put("received_bytes", totalRxBytes);
                metrics.put("sent_bytes", totalTxBytes);
                metrics.put("received_packets", totalRxPackets);
                metrics.put("sent_packets", totalTxPackets);
            } catch (JSONException jsonException) { }
            return metrics.toString();
        } else {
            return "UNSUPPORTED";
        }
    }
}
