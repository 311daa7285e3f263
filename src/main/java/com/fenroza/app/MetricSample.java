/*
 * Mutable holder pairing a metric kind with an untyped value and its timestamp.
 */
package com.fenroza.app;

public final class MetricSample {
    public long timestamp;

    public Feature.Metric type;

    public Object value;

    public MetricSample(Feature.Metric type, Object value, long timestamp) {
        this.type = type;
        this.value = value;
        this.timestamp = timestamp;
    }
}
