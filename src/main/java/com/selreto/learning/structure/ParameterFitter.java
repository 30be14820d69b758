/*
 * Fits one conditional distribution per node from data, then scores each fit by weighted
 * log-likelihood. create runs IndependenceComputer over each node's head contexts. In the callback
 * it repairs missing Gaussian moments, builds the marginal over the node's tail variables, divides
 * the joint result by it and stores the normalized quotient in distributions. computeScores then
 * reads the evidence again and sums each record's weighted log-likelihood per node, so it needs
 * create to have filled distributions in the same order as nodes.
 */
package com.selreto.learning.structure;

import java.util.ArrayList;
import java.util.List;

/// <summary>
/// Fit parameters for a set of nodes.
/// </summary>
final class ParameterFitter {

    /**
     * Instances come only from create, which sets every field.
     */
    private ParameterFitter()
    {
    }
           
    // populated during creation
    List<com.selreto.Distribution> distributions;

    private List<NodeContexts> nodes;
    private com.selreto.Network network;

    public static ParameterFitter create(com.selreto.Network network, List<NodeContexts> nodes,
        com.selreto.data.EvidenceReaderCommand command, com.selreto.Cancellation cancel, BetaPrior prior)
    {
        ParameterFitter result = new ParameterFitter();

        result.distributions = new ArrayList<com.selreto.Distribution>();

        result.nodes = nodes;

        result.network = network;

        // One list of head contexts per node; its position is the group index that comes back as
        // the callback key.
        List<List<com.selreto.VariableContext>> groupedContexts = new ArrayList<>();
        for (NodeContexts n : nodes)
            groupedContexts.add(n.getHeadContexts());

        // Results are appended to distributions in the order onResult is called, while
        // computeScores pairs distributions.get(i) with nodes.get(i), so that pairing relies on
        // callbacks arriving in group order.
        IndependenceComputer.compute(
            network,
            groupedContexts,
            command,
            cancel,
            false,
            false,
            prior,
            new ResultCallbackBase<Integer, TestResult>() {
            @Override
            public void onResult(Integer key, TestResult value)
            {
                int groupIndex = key;

                ConditionalTestData ctd = value.getData();

                // The callback accepts only results that carry no node; any other result aborts
                // the fit.
                if (ctd.node != null)
                {
                    throw new IllegalStateException();
                }

                com.selreto.CLGaussian ctdGaussian = ctd.distribution instanceof com.selreto.CLGaussian ? (com.selreto.CLGaussian)ctd.distribution : null;

                // One pooled entry per continuous head variable; it stays null when the joint
                // result is a discrete Table.
                GaussianStatistics[] sds = null;

                if (ctdGaussian != null)
                {
                    sds = new GaussianStatistics[ctdGaussian.getSortedContinuousHead().size()];

                    for (int k = 0; k < sds.length; k++)
                    {
                        GaussianStatistics s = new GaussianStatistics();
                        sds[k] = s;

                        // Pools head k over all discrete states i, weighting each state by its
                        // table entry, so a state with missing moments can borrow from the others.
                        for (int i = 0; i < ctdGaussian.getTable().size(); i++)
                        {
                            double weight = ctdGaussian.getTable().get(i);
                            double mean = ctdGaussian.getMean(i, k);
                            double variance = ctdGaussian.getVariance(i, k);

                            if (Double.isNaN(mean) || Double.isNaN(variance))
                            {
                                // ignore
                                continue;
                            }

                            if (weight == 0)
                            {
                                // updating a zero-weighted statistic has no effect
                                continue;
                            }

                            if (s.mean == null) // true on first update
                            {
                                // first statistics
                                s.mean = mean;
                                s.variance = variance;
                                s.weight = weight;
                            }
                            else
                            {
                                // incremental weighted update
                                double newSumOfWeights = s.weight + weight;

                                // The pooled variance is the mixture variance: the weighted state
                                // variances plus the spread of the means. E.g. (mean 2, var 1, w
                                // 1) then (mean 4, var 1, w 1): newPropWeight 0.5, diff 2, mean 3,
                                // variance 0.5*(1+0.5*4)+0.5*1 = 2.
                                double newPropWeight = weight / newSumOfWeights;
                                double oldPropWeight = s.weight / newSumOfWeights;

                                double diff = mean - s.mean;
                                s.mean = s.mean + newPropWeight * diff;

                                s.variance = oldPropWeight * (s.variance + newPropWeight * diff * diff) + newPropWeight * variance;

                                s.weight = newSumOfWeights;
                            }
                        }
                    }

                    // now fix any NaNs
                    for (int i = 0; i < ctdGaussian.getTable().size(); i++)
                    {
                        // This second pass runs after pooling is complete, so every fallback uses
                        // statistics gathered from all states.
                        for (int k = 0; k < ctdGaussian.getSortedContinuousHead().size(); k++)
                        {
                            double mean = ctdGaussian.getMean(i, k);
                            double variance = ctdGaussian.getVariance(i, k);

                            boolean isMeanNaN = Double.isNaN(mean);
                            boolean isVarianceNaN = Double.isNaN(variance);

                            // fall back to the statistics combined over all states
                            if (isMeanNaN)
                            {
                                Double newMean = sds[k].mean;
                                // When head k has no usable state at all, the mean falls back to
                                // 0.
                                ctdGaussian.setMean(i, k, newMean != null ? newMean : 0);
                            }

                            if (isVarianceNaN)
                            {
                                Double newVariance = sds[k].variance;
                                // The variance falls back to the pooled value, or to 1E-6 when
                                // none exists; a negative pooled value is also replaced by 1E-6 so
                                // that the diagonal stays positive.
                                if (newVariance != null && newVariance < 0.0)
                                {
                                    // negative variance, use a small positive value instead
                                    newVariance = 1E-6;
                                }
                                ctdGaussian.setVariance(i, k, newVariance != null ? newVariance : 1E-6);
                            }

                            // Only pairs with kk > k are visited; a NaN covariance becomes 0,
                            // which leaves those two heads uncorrelated in that state.
                            for (int kk = k + 1; kk < ctdGaussian.getSortedContinuousHead().size(); kk++)
                            {
                                double correlation = ctdGaussian.getCovariance(i, k, kk);

                                if (!Double.isNaN(correlation))
                                {
                                    continue;
                                }

                                ctdGaussian.setCovariance(i, k, kk, 0);
                            }
                        }
                    }
                }

                // build head contexts from the tail contexts
                // - use for marginalization
                List<com.selreto.VariableContext> marginalContexts = new ArrayList<>();

                boolean anyGaussian = false;
                // Each tail context of the node becomes a head context at the same time, so the
                // marginal treats the node's parents as free variables.
                for (com.selreto.VariableContext ctx : nodes.get(groupIndex).getContexts())
                {
                    // only continue on tails
                    if (!ctx.isTail())
                    {
                        continue;
                    }

                    com.selreto.VariableContext marginalContext = new com.selreto.VariableContext(
                        ctx.getVariable(), ctx.getTime(), com.selreto.HeadTail.HEAD);

                    marginalContexts.add(marginalContext);

                    if (ctx.getVariable().getValueType() == com.selreto.VariableValueType.CONTINUOUS)
                    {
                        anyGaussian = true;
                    }
                }

                // The marginal must be a CLGaussian as soon as any parent is continuous; otherwise
                // it is a plain Table.
                com.selreto.Distribution marginal = anyGaussian ? new com.selreto.CLGaussian(marginalContexts) : new com.selreto.Table(marginalContexts);

                // Fills the marginal from the joint result over the parent contexts built above.
                marginal.marginalize(ctd.distribution);

                // divide the joint by the marginal to obtain the conditional distribution

                double[] varianceMultiplier = new double[ctd.distribution.getTable().size()];

                // varianceMultiplier holds one inflation level per discrete state; each starts at
                // 0 and is advanced by nextVarianceMultiplier on every failed division.
                com.selreto.Distribution distribution = null;

                // distribution = com.selreto.Distribution / marginal;
                com.selreto.Distribution ctdPrime = ctd.distribution;

                // Up to five divisions are tried. A NotSpdException on the fifth is rethrown,
                // while earlier ones inflate the variances before the next attempt.
                for (int attempt = 0; attempt < 5; attempt++)
                {
                    try
                    {
                        distribution = ctdPrime.divide(marginal);
                    }
                    catch (com.selreto.NotSpdException ex)
                    {
                        if (attempt >= 4)
                        {
                            throw ex;
                        }

                        // The first failure switches ctdPrime to a copy, so the joint held by ctd
                        // is never changed by the inflation below.
                        if (ctdPrime == null ? ctd.distribution == null : ctdPrime.equals(ctd.distribution))
                        {
                            // if not already copied, do so
                            ctdPrime = ctd.distribution.copy();
                        }

                        com.selreto.CLGaussian ctdPrimeGaussian = (com.selreto.CLGaussian)ctdPrime;

                        // increase the variances and try again
                        for (int i = 0; i < varianceMultiplier.length; i++)
                        {
                            double quantum = varianceMultiplier[i];
                            quantum = IndependenceComputer.nextVarianceMultiplier(quantum);
                            for (int k = 0; k < ctdGaussian.getSortedContinuousHead().size(); k++)
                            {
                                // The base variance is read from the unmodified joint each time,
                                // so the inflation grows with the multiplier instead of
                                // compounding across attempts.
                                double variance = ctdGaussian.getVariance(i, k);

                                double t = sds[k].variance != null ? sds[k].variance : 1E-6;

                                // The evidence weight passed to adjustVariance is the state's
                                // table entry times the p-value, or 0 when the test reported no
                                // p-value.
                                variance = IndependenceComputer.adjustVariance(variance, ctd.distribution.getTable().get(i) * (ctd.pValue != null ? ctd.pValue : 0.0), prior.getAlpha(), quantum, t);

                                ctdPrimeGaussian.setVariance(i, k, variance);
                            }
                            varianceMultiplier[i] = quantum;
                        }
                    }
                }

                // The quotient keeps discrete parents as heads, so its values move into the node's
                // contexts, whose parents are tails, before normalizing per parent state.
                List<com.selreto.VariableContext> contexts = nodes.get(groupIndex).getContexts();
                // The target has the same kind as the quotient, CLGaussian or Table.
                com.selreto.Distribution conditional = distribution instanceof com.selreto.CLGaussian ? new com.selreto.CLGaussian(contexts) : new com.selreto.Table(contexts);
                // These copies assume that the quotient and the conditional index discrete states,
                // heads and tails the same way.
                distribution.getTable().copyTo(conditional.getTable());
                if (conditional instanceof com.selreto.CLGaussian)
                {
                    com.selreto.CLGaussian from = (com.selreto.CLGaussian) distribution;
                    com.selreto.CLGaussian to = (com.selreto.CLGaussian) conditional;
                    for (int i = 0; i < to.getTable().size(); i++)
                    {
                        for (int k = 0; k < to.getSortedContinuousHead().size(); k++)
                        {
                            to.setMean(i, k, from.getMean(i, k));
                            // kk <= k copies the lower triangle including the diagonal, which
                            // covers each variance and covariance once.
                            for (int kk = 0; kk <= k; kk++)
                            {
                                to.setCovariance(i, k, kk, from.getCovariance(i, k, kk));
                            }
                            // Tail weights are copied for each head and each continuous tail.
                            for (int t = 0; t < to.getSortedContinuousTail().size(); t++)
                            {
                                to.setWeight(i, k, t, from.getWeight(i, k, t));
                            }
                        }
                    }
                }
                distribution = conditional;

                distribution.getTable().normalize(true);

                result.distributions.add(distribution);
            }
        }
        );

        return result;
    }

    /**
     * Scores each fitted distribution on every evidence record: the first value is the sum of
     * record weight times log-likelihood, the second the sum of record weights. E.g. records with
     * weights 1 and 2, where a node's likelihoods are 0.5 and 0.25, give ln 0.5 + 2 ln 0.25 ≈
     * -3.466 and 3.
     */
    public final DoublePair[] computeScores(com.selreto.data.EvidenceReaderCommand command)
    {
        double[] scores = new double[this.nodes.size()];
        double[] effectiveSampleSizes = new double[this.nodes.size()];

        // One evidence object is reused for every record read.
        com.selreto.inference.DefaultEvidence e = new com.selreto.inference.DefaultEvidence(this.network);

        com.selreto.data.DefaultReadOptions options = new com.selreto.data.DefaultReadOptions();

        com.selreto.data.EvidenceReader reader = null;

        try
        {
            reader = command.executeReader();

            while (reader.read(e, options))
            {
                for (int i = 0; i < distributions.size(); i++)
                {
                    NodeContexts nc = nodes.get(i);

                    com.selreto.Distribution distribution = distributions.get(i);

                    ValuePair<Double, Double> vp = new ValuePair<Double, Double>();

                    // instantiate returns a log term through vp.second, plus a distribution over
                    // whatever stays unobserved.
                    com.selreto.Distribution instantiated = IndependenceComputer.instantiate(nc.getNode(), distribution, e, null, false, vp);

                    double logLikelihood = vp.second;

                    if (instantiated.getSortedVariables().size() != 0)
                    {
                        // missing data is not supported
                        throw new IllegalStateException("Missing data not supported");
                    }

                    // With every variable observed, a single table entry remains, and its log is
                    // added to the term from vp.
                    logLikelihood += Math.log(instantiated.getTable().get(0));

                    scores[i] += logLikelihood * e.getWeight();
                    effectiveSampleSizes[i] += e.getWeight();
                }
            }
        }
        finally
        {
            // The reader is closed even when a record raises an exception.
            if (reader != null)
            {
                reader.close();
            }
        }

        DoublePair[] result = new DoublePair[nodes.size()];
        for (int i = 0; i < result.length; i++)
        {
            result[i] = new DoublePair(scores[i], effectiveSampleSizes[i]);
        }

        return result;
    }
}
