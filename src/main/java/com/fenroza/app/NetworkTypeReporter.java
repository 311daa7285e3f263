/*
 * Records the current connection kind as a NETWORK_TYPE MetricSample, stamped with the current
 * tick, and saves it through the controller reached via the given FeatureConfig. No active network
 * or an unconnected one gives DISCONNECTED, Wi-Fi gives WIFI, and mobile subtypes map to 2G, 3G,
 * 4G or unknown.
 */
package com.fenroza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;

import com.fenroza.app.Feature.Metric;

public final class NetworkTypeReporter implements Runnable {
    final FeatureConfig featureConfig;

    public NetworkTypeReporter(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    @Override
    public final void run() {
        String connectionType;
        // Read before the network query and used both as the sample time and as the saveEvent key.
        long now = this.featureConfig.core.tickScheduler.getTickCount();
        Metric metricKey = Metric.NETWORK_TYPE;
        NetworkInfo netinfo = ((ConnectivityManager) ApxController.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // getActiveNetworkInfo returns null when there is no default network, which takes the
        // DISCONNECTED path.
        if (netinfo == null || !netinfo.isConnected()) {
            connectionType = "DISCONNECTED";
        } else {
            String netType = null;
            // Any other connected type leaves netType null, so the sample stores null.
            if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "WIFI";
            } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                // LTE alone counts as 4G; any subtype not listed, including NETWORK_TYPE_UNKNOWN,
                // becomes unknown rather than null.
                switch (netinfo.getSubtype()) {
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                        netType = "2G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case TelephonyManager.NETWORK_TYPE_HSPAP:
                        netType = "3G";
                        break;
                    case TelephonyManager.NETWORK_TYPE_LTE:
                        netType = "4G";
                        break;
                    default:
                        netType = "unknown";
                        break;
                }
            }
            connectionType = netType;
        }
        MetricSample netInfo = new MetricSample(metricKey, connectionType, now);
        this.featureConfig.core.saveEvent(Long.valueOf(now), netInfo);
    }
}
