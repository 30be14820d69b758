package com.selreto.learning.structure;

/// <summary>
/// Weighted statistics (mean, variance, weight), where mean and variance may be missing
/// </summary>
final class GaussianStatistics {
    /**
     * Null until the first update with a non-NaN value and nonzero weight.
     */
    public Double mean;

    public Double variance;

    /**
     * Sum of the weights merged so far.
     */
    public double weight;
}
