package com.selreto.learning.structure;

/**
 * Smooths an observed p-value using a beta distribution.
 */
final class PriorSmoother
{
    private double alpha;
    private double beta;

    private PcSearch prior;

    /**
     * Initializes a new smoother.
     *
     * @param alpha Represents alpha.
     * @param beta Represents beta.
     */
    public PriorSmoother(double alpha, double beta)
    {
        if(alpha<=0)
            throw new IllegalArgumentException();

        if(beta<=0)
            throw new IllegalArgumentException();

        this.alpha=alpha;
        this.beta=beta;
        // The beta prior uses half of each shape parameter.
        this.prior=new PcSearch(alpha / 2.0, beta / 2.0);
    }

    /**
     * Calculates the smoothed value of an observed p-value.
     *
     * @param p An observed p-value.
     * @return The smoothed p-value, or 1 when p is not positive.
     */
    public final double smoothed(double p)
    {
        if(p<=0) return 1.0;

        double a = this.alpha;
        double b = this.beta;

        // Maps p into (0,1). For example, a=2, b=2, p=0.5 gives scaled=1 and c=1/3. Larger p moves
        // c toward 1.
        double scaled = a * p;
        double c = scaled / (b + scaled);
        double result=prior.survival(c);
        return result;
    }
}
