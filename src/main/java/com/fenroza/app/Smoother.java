/*
 * Smooths positive rates in log space, which gives a weighted geometric mean. The estimate starts
 * at -1 as a no-data marker. The first sample is taken as is, and the weight given to the old
 * estimate then rises with the count until it is fixed at 1 - alpha.
 */
package com.fenroza.app;

final class Smoother {

    private static final double DEFAULT_WEIGHT = 0.05;

    private static final double DEFAULT_WINDOW = 20.0;

    final double alpha;

    final int window;

    int sampleCount;

    double estimate;

    public Smoother() {
        this.estimate = -1.0;
        this.alpha = DEFAULT_WEIGHT;
        this.window = (int) Math.ceil(DEFAULT_WINDOW);
    }

    void addSample(double sample) {

        double antiAlpha = 1.0 - this.alpha;
        if (this.sampleCount > this.window) {
            this.estimate = Math.exp(antiAlpha *
                    Math.log(this.estimate) + (alpha * Math.log(sample)));
        } else if (this.sampleCount > 0) {
            // With one prior sample the weight is 0.95 * 1 / 2 = 0.475, so the new sample gets
            // 0.525.
            double weight = (antiAlpha * ((double)this.sampleCount))
                    / (((double)this.sampleCount) + 1.0);
            this.estimate = Math.exp(weight * Math.log(estimate)
                    + ((1.0 - weight) * Math.log(sample)));
        } else {
            this.estimate = sample;
        }
        ++this.sampleCount;
    }
}
