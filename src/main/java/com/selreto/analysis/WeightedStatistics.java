/*
 * Accumulates the weighted mean and variance incrementally. The variance divides by the total
 * weight, as for a population. Single values and precomputed group summaries can be mixed.
 */
package com.selreto.analysis;

final class WeightedStatistics {
    public Double mean;
    public Double variance;
    public double totalWeight;

    public final void add(double value, double weight) {
        if (weight == 0) {
            return;
        }

        if (weight < 0) {
            throw new IllegalArgumentException("Negative weights not supported");
        }

        // The first value starts the mean and gives a variance of 0.
        if (this.mean == null) {
            this.mean = value;
            this.variance = 0d;
        }
        else {
            double W = this.totalWeight + weight;
            double alpha = weight / W;
            double beta = this.totalWeight / W;
            double diff = value - this.mean;
            this.mean += alpha * diff;
            // Adding 1 and then 3, each with weight 1, gives alpha = beta = 0.5 and diff = 2, so
            // the mean is 2 and the variance is 0.5 * (0 + 0.5 * 4) = 1.
            this.variance = beta * (this.variance + ((alpha * diff) * diff));
        }

        this.totalWeight += weight;
    }

    /**
     * Merges a group given by its mean, variance and weight, as if its values had been added one
     * by one.
     */
    public final void addStatistics(double mean, double variance, double weight) {
        if (weight == 0) {
            return;
        }

        if (this.mean == null) {
            this.mean = mean;
            this.variance = variance;
            this.totalWeight = weight;
        }
        else {
            double W = this.totalWeight + weight;
            double a = weight / W;
            double b = this.totalWeight / W;
            double diff = mean - this.mean;
            this.mean += a * diff;
            // This adds the spread between the group means to the weighted variance inside each
            // group. Merging (1, 0, 1) with (3, 0, 1) gives mean 2 and variance 1.
            this.variance = b * (this.variance + (a * diff * diff)) + (a * variance);
            this.totalWeight = W;
        }
    }

}
