/*
 * Keeps a running weighted mean without storing the values; zero-weight adds are ignored and
 * negative weights throw.
 */
package com.selreto.analysis;

final class WeightedMean {
    private double xBar;
    private double w;

    public final void add(double x, double weight) {
        if (weight < 0) {
            throw new IllegalArgumentException("weight cannot be negative");
        }

        if (weight == 0) {
            return;
        }

        // After add(2, 1), xBar is 2. Then add(5, 3) gives a = 0.75 and xBar = 4.25, which equals
        // (2 + 15) / 4.
        double a = weight / (weight + w);
        xBar += a * (x - xBar);

        w += weight;
    }

    /**
     * Returns null until some positive weight has been added.
     */
    public final Double getMean() {
        if (w == 0) {
            return null;
        }
        else {
            return xBar;
        }
    }
}
