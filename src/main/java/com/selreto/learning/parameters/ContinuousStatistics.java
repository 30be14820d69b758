package com.selreto.learning.parameters;

/**
 * The weighted running mean and variance of one continuous variable.
 */
final class ContinuousStatistics {

    private Double mean;
    private Double variance;
    private double weight;

    /**
     * Adds a weighted value; a missing value or a weight of zero adds nothing.
     */
    public void add(Double x, double w) {
        if (x == null || w <= 0) {
            return;
        }
        if (weight == 0) {
            mean = x;
            variance = 0.0;
            weight = w;
            return;
        }
        double total = weight + w;
        double d = x - mean;
        mean += d * w / total;
        variance = (weight * variance + w * d * (x - mean)) / total;
        weight = total;
    }

    /**
     * Pools the other statistics into these.
     */
    public void merge(ContinuousStatistics other) {
        if (other.weight == 0) {
            return;
        }
        if (weight == 0) {
            set(other.mean, other.variance);
            weight = other.weight;
            return;
        }
        double total = weight + other.weight;
        double d = other.mean - mean;
        variance = (weight * variance + other.weight * other.variance) / total + weight * other.weight * d * d / (total * total);
        mean += d * other.weight / total;
        weight = total;
    }

    /**
     * The mean, or null when nothing has been added.
     */
    public Double getMean() {
        return mean;
    }

    public Double getVariance() {
        return variance;
    }

    public void set(double mean, double variance) {
        this.mean = mean;
        this.variance = variance;
    }
}
