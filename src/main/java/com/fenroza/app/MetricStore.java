/*
 * Keeps the latest and the prior MetricSample per Metric in two public maps; this class only reads
 * them, and each getter returns null for a metric without a sample.
 */
package com.fenroza.app;

import com.fenroza.app.Feature.Metric;

import java.util.HashMap;

public final class MetricStore {
    public HashMap<Metric, MetricSample> currentMetrics = new HashMap();
    public HashMap<Metric, MetricSample> previousMetrics = new HashMap();

    MetricStore() {
    }

    public final MetricSample getCurrentMetric(Metric key) {
        return this.currentMetrics.get(key);
    }

    public final MetricSample getPreviousMetric(Metric key) {
        return this.previousMetrics.get(key);
    }
}
