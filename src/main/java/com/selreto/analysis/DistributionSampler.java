/*
 * Scores one random draw from a discrete table, optionally joined with continuous Gaussian child
 * variables, by adding the log of the chosen state's probability to the value the Gaussian writes
 * into headResult. The state is picked by walking the cumulative table against one uniform number.
 * For a CLGaussian, each state lazily gets a cached parentless copy of its Gaussian and a Cholesky
 * factor, used to draw head values into a shared buffer. The sampled values themselves are not
 * returned, only the score.
 */
package com.selreto.analysis;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Table;

import java.util.Random;

final class DistributionSampler {
    private Random random;
    private Distribution distribution;
    private CLGaussian gaussianDistribution;
    private CLGaussian[] cachedGaussians;
    private double[] headBuffer;
    private double[][][] conditionalCache;
    private double[] headResult;

    public DistributionSampler(Distribution distribution, Random random) {
        if (distribution == null) {
            throw new NullPointerException();
        }

        // The cumulative walk in sample() relies on the table summing to 1, within a tolerance of
        // 1e-6.
        double sum = distribution.getTable().sum();
        if (Math.abs(sum - 1) > 1e-6) {
            throw new IllegalArgumentException("Distribution is not normalized.  Table does not sum to 1");
        }

        this.random = random;
        this.distribution = distribution;

        this.gaussianDistribution = (distribution instanceof CLGaussian) ? (CLGaussian) distribution : null;
        // There is one slot per discrete table state, each filled on the first draw of that state
        // and reused after.
        this.cachedGaussians = new CLGaussian[distribution.getTable().size()];
        // headBuffer and headResult exist only for Gaussian distributions and are overwritten on
        // every draw, so one sampler must not be shared across threads.
        this.headBuffer = (this.gaussianDistribution == null) ? null : new double[this.gaussianDistribution.getSortedContinuousHead().size()];
        this.headResult = (this.headBuffer == null) ? null : new double[1];

        // conditionalCache is parallel to cachedGaussians and holds the Cholesky factor for each
        // visited state.
        this.conditionalCache = (this.gaussianDistribution == null) ? null : new double[this.gaussianDistribution.getTable().size()][][];
    }

    public final double sample() {
        // choose a state of the table at random
        Table table = this.distribution.getTable();

        double p = this.random.nextDouble();
        double cumulative = 0;
        int state = 0;
        // For the table [0.2, 0.5, 0.3] and p = 0.6, the sums are 0.2 and then 0.7 > 0.6, so state
        // 1 is chosen. If rounding keeps every sum at or below p, the loop ends on the last state.
        for (int s = 0, ns = table.size(); s < ns; s++) {
            state = s;
            cumulative += table.get(s);
            if (cumulative > p) {
                break;
            }
        }

        double result = 0;
        result += Math.log(this.distribution.getTable().get(state));

        // continuous part
        if (this.gaussianDistribution != null) {
            CLGaussian value = this.cachedGaussians[state];
            if (value == null) {
                // create conditional Gaussian with no parents, but one column per continuous child variable
                CLGaussian gaussian = this.gaussianDistribution;
                // Only Gaussians without continuous parents can be sampled; any tail makes the
                // first draw of a state throw.
                if (gaussian.getSortedContinuousTail().size() > 0) {
                    throw new IllegalStateException();
                } else {
                    value = new CLGaussian(gaussian.getSortedContinuousHead());
                    // The copy has a single discrete row with probability 1, so its mean and
                    // covariance are taken from the chosen state.
                    value.getTable().set(0, 1d);

                    for (int c = 0, nc = gaussian.getSortedContinuousHead().size(); c < nc; c++) {
                        value.setMean(0, c, gaussian.getMean(state, c));
                        value.setVariance(0, c, gaussian.getVariance(state, c));

                        // Only pairs with d > c are copied, the upper triangle of the covariance.
                        for (int d = c + 1; d < nc; d++) value.setCovariance(0, c, d, gaussian.getCovariance(state, c, d));
                    }
                }
                this.cachedGaussians[state] = value;

                // The Holder is created fresh and discarded; only the returned factor is kept.
                this.conditionalCache[state] = ImpactSubsetEvaluator.choleskyDecompose(gaussian, state, new Holder<>());
            } else value = this.cachedGaussians[state];

            // This fills headBuffer with one value per continuous head variable, using row 0 of
            // the copied Gaussian.
            ImpactSubsetEvaluator.sampleGaussian(value, 0, this.conditionalCache[state], this.headBuffer, this.random);

            // condition on head
            value.instantiateHead(this.headBuffer, this.headResult);

            result += this.headResult[0];
        }

        // return product of probabilities (sum of logs)
        return result;
    }
}
