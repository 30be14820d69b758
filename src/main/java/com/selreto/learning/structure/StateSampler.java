/*
 * Draws a discrete state by inverse CDF over the distribution's table. For a CLGaussian it then
 * draws the continuous heads within that state. The result is the log of the joint probability of
 * the draw. The head-only Gaussian and Cholesky factor for each state are built on that state's
 * first draw and cached; headValues and logResult are buffers overwritten by each call.
 */
package com.selreto.learning.structure;

/// <summary>
/// Samples from a distribution, returning the log probability of each sample.
/// </summary>
final class StateSampler {

    private java.util.Random random;
    private com.selreto.Distribution distribution;
    private com.selreto.CLGaussian gaussian;
    private com.selreto.CLGaussian[] gaussians;
    private double[] headValues;
    /**
     * Per discrete state, the Cholesky factor of the covariance, filled lazily
     * together with gaussians.
     */
    private double[][][] covarianceCache;
    private double[] logResult;

    /** 
    * Creates a new state sampler.
    */
    public StateSampler(com.selreto.Distribution distribution, java.util.Random random)
    {
        if (distribution == null)
        {
            throw new NullPointerException();
        }

        // The table must sum to 1 within 1e-06, because sample treats its entries as
        // probabilities.
        double sum = distribution.getTable().sum();
        if (Math.abs(sum - 1.0) > 1e-06)
        {
            throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");
        }

        this.random = random;
        this.distribution = distribution;
        this.gaussian = (distribution instanceof com.selreto.CLGaussian) ? (com.selreto.CLGaussian)distribution : null;
        // One cache slot per discrete state; for a Table the slots stay unused.
        this.gaussians = new com.selreto.CLGaussian[distribution.getTable().size()];

        this.headValues = this.gaussian == null ? null : new double[this.gaussian.getSortedContinuousHead().size()];

        this.logResult = this.headValues == null ? null : new double[1];

        this.covarianceCache = this.gaussian == null ? null : new double[this.gaussian.getTable().size()][][];
    }
           
    /** 
    * Samples a state of the distribution and returns its log probability.
    */
    public final double sample()
    {
        com.selreto.Table table = this.distribution.getTable();

        double result = 0;

        double value = this.random.nextDouble();

        double sum = 0;

        int stateIndex = 0;

        // Picks the first state whose running sum exceeds the draw; e.g. table [0.2, 0.5, 0.3] and
        // draw 0.6 give sums 0.2 and 0.7, so state 1 and log 0.5. If rounding keeps the sum at or
        // below the draw, the last state is taken.
        for (int i = 0, tc = table.size(); i < tc; i++)
        {
            stateIndex = i;

            sum += table.get(i);

            if (sum > value)
            {
                break;
            }
        }

        // P(a,b)=P(a)P(b|a)
        result += Math.log(this.distribution.getTable().get(stateIndex)); // log(P(a))

        // sample CLGaussian
        if (this.gaussian != null)
        {
            com.selreto.CLGaussian g = gaussians[stateIndex];
            if (g == null)
            {
                // extract the Gaussian of the sampled discrete state
                if (gaussian.getSortedContinuousTail().size() > 0)
                {
                    throw new IllegalStateException();
                }

                g = new com.selreto.CLGaussian(gaussian.getSortedContinuousHead());
                // The extracted Gaussian has a single discrete entry set to 1, so only its density
                // at row 0 contributes.
                g.getTable().set(0, 1.0);

                int headCount = gaussian.getSortedContinuousHead().size();
                for (int h = 0; h < headCount; h++)
                {
                    g.setMean(0, h, gaussian.getMean(stateIndex, h));
                    g.setVariance(0, h, gaussian.getVariance(stateIndex, h));

                    for (int h2 = h + 1; h2 < headCount; h2++)
                    {
                        g.setCovariance(0, h, h2, gaussian.getCovariance(stateIndex, h, h2));
                    }
                }

                gaussians[stateIndex] = g;

                ValueHolder<Boolean> success = new ValueHolder<Boolean>();
                // The factor is computed from the full distribution at the sampled state, not from
                // g.
                covarianceCache[stateIndex] = com.selreto.analysis.ImpactSubsetEvaluator.choleskyDecompose(gaussian, stateIndex, success);
                boolean succeeded = success.value;
            }

            // sampleGaussian fills headValues from g's row 0 and the cached factor;
            // instantiateHead then writes the log density of those values to logResult[0].
            com.selreto.analysis.ImpactSubsetEvaluator.sampleGaussian(g, 0, covarianceCache[stateIndex], headValues, this.random);

            g.instantiateHead(headValues, logResult);

            result += logResult[0]; // log(P(b|a))
        }

        return result;
    }
}
