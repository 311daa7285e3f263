package com.fenroza.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.fenroza.app.Feature.Metric;

/**
 * Records the current connection type as a sample at the current session tick.
 */
public final class NetworkTypeReporter implements Runnable {
    final FeatureConfig featureConfig;

    public NetworkTypeReporter(FeatureConfig featureConfig) {
        this.featureConfig = featureConfig;
    }

    @Override
    public final void run() {
        String connectionType;
        long now = this.featureConfig.core.tickScheduler.getTickCount();
        Metric metricKey = Metric.NETWORK_TYPE;
        NetworkInfo netinfo = ((ConnectivityManager) ApxController.getContext().getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        // Having no active network and being not connected both count as DISCONNECTED.
        if (netinfo == null || !netinfo.isConnected()) {
            connectionType = "DISCONNECTED";
        } else {
            String netType = null;
            // Any other connected type leaves netType null, so the sample stores null.
            if (netinfo.getType() == ConnectivityManager.TYPE_WIFI) {
                netType = "WIFI";
            } else if (netinfo.getType() == ConnectivityManager.TYPE_MOBILE) {
                switch (netinfo.getSubtype()) {
                    case 1:
                    case 2:
                    case 4:
                    case 7:
                    case 11:
                        netType = "2G";
                        break;
                    case 3:
                    case 5:
                    case 6:
                    case 8:
                    case 9:
                    case 10:
                    case 12:
                    case 14:
                    case 15:
                        netType = "3G";
                        break;
                    case 13:
                        netType = "4G";
                        break;
                    // Unlisted mobile subtypes are reported as "unknown", not null.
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
