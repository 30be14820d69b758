package com.selreto.inference;

/**
    Maintains the covariance of a set of samples in an online way. Sample values can be weighted.
 */

class RunningCovariance
{
    /**
     * Covariance is lower-triangular: row r holds columns 0 to r only.
     */
    private double[] mean;
    private double[][] covariance;

    private double[] delta;

    public double getMean(int row) {
        return mean[row];
    }

    /**
     * A diagonal value that has gone slightly negative is clamped to 0.
     */
    public double getVariance(int row) {
        double variance = covariance[row][row];
        if (variance < 0.0) {
            // clamp to 0
            return 0.0;
        }
        return variance;
    }

    public double getCovariance(int row, int column) {
        if (row == column) {
            return getVariance(row);
        }
        // Both orderings read the lower triangle, so (r, c) and (c, r) return the same value.
        if (row > column) {
            return covariance[row][column];
        }
        return covariance[column][row];
    }

    /**
     * Negative infinity means no weight yet, so hasWeight is false until the first sample.
     */
    private double logWeight = Double.NEGATIVE_INFINITY;

    public double getLogWeight() {
        return logWeight;
    }

    public boolean hasWeight() {
        return !InferenceHelper.isNegativeInfinity(logWeight);
    }

    private int dimension;

    public int getDimension() {
        return dimension;
    }

    /**
     * Creates an instance of <see cref="RunningCovariance"/> with the specified dimension.
     * @param dimension The vector dimension.
     */
    public RunningCovariance(int dimension )
    {
        this.dimension = dimension;

        mean = new double[dimension];
        covariance = new double[dimension][];

        delta = new double[dimension];

        for (int row = 0; row < dimension; row++)
        {
            covariance[row] = new double[row + 1];
        }
    }

    /**
     * Adds a sample from an array.
     * @param array The array containing a new sample.
     * @param logWeight The log weight of the sample.
     */
    public void addSample(double[] array, double logWeight )
    {
        if (array.length != dimension) {
            throw new IllegalArgumentException("Invalid array length");
        }

        if (Double.isNaN(logWeight)) {
            throw new IllegalArgumentException("value cannot be NaN");
        }

        // outer products

        double newLogWeight = InferenceHelper.logSumExp(this.logWeight, logWeight);
        // w is the new sample's share of the total weight and f is the old share, so w + f = 1. On
        // the first sample, w = 1 and f = 0, so the mean becomes the sample and the covariance
        // becomes 0. With two equal weights, w = f = 0.5.
        double w = Math.exp(logWeight - newLogWeight);
        double f = Math.exp(this.logWeight - newLogWeight);

        for (int i = 0; i < dimension; i++) {

            double dx = array[i] - mean[i];
            // Stored so that later rows can reuse this sample's deviations for columns j < i.
            delta[i] = dx;

            mean[i] += w * dx;

            double odx = w*dx;

            // on diagonal
            covariance[i][ i]  = f * (covariance[ i][ i] + odx*dx);

            // off diagonal
            for (int j = 0; j < i; j++)
            {
                double dxo = delta[ j];
                covariance[ i][j] = f * (covariance[ i][j]+ odx*dxo);
            }
        }

        this.logWeight = newLogWeight;
    }
}
