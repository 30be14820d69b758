package com.selreto.learning.structure;

/// <summary>
/// Normal distribution function evaluated at point x, using a mean of 0
/// and a standard deviation of 1.
/// </summary>
final class NormalCdf {
    private static final double SQRT_TWO = Math.sqrt(2.0);
    private double mean = 0.0;
    private double stdDev = 1.0;

    public NormalCdf(double mean, double stdDev)
    {
    }
    
    /**
     * Both branches compute 0.5*erfc(-z/√2): x = 0 gives 0.5, and large positive x tends to 1.
     */
    public final double cdf(double x)
    {
        double z = (x - this.mean) / this.stdDev;
        double z2 = -z;

        if (z2 < 0)
        {
            // case where z is positive
            return 0.5 * (1.0 + SpecialFunctions.erf(-z2 / SQRT_TWO));
        }
        else
        {
            // case where z is negative
            return 0.5 * SpecialFunctions.erfc(z2 / SQRT_TWO);
        }
    }
}
