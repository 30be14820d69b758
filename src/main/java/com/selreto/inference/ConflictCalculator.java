/*
 * Computes a conflict score for evidence: the negated log likelihood of the whole evidence divided
 * by its weight, plus each evidenced variable's own log likelihood taken on its own.
 * calculateConflict first calls queryDistributions, which runs one query with no evidence in a
 * lazily created engine for every discrete variable and time not yet cached. evidenceLogTerm then
 * scores each evidenced variable and time from those cached prior marginals, or falls back to a
 * single-variable propagation in logLikelihoodByPropagation. Marginals are cached by variable
 * index, and every network change reported to this monitor empties the caches so the next call
 * rebuilds them.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.CollectionAction;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Link;
import com.selreto.Network;
import com.selreto.NetworkMonitor;
import com.selreto.Node;
import com.selreto.NodeDistributionKey;
import com.selreto.NodeDistributionKind;
import com.selreto.NoisyOrder;
import com.selreto.NoisyType;
import com.selreto.PropagationMethod;
import com.selreto.State;
import com.selreto.Table;
import com.selreto.TemporalType;
import com.selreto.Variable;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

// Calculates the conflict between evidence and network.
// Re-uses cached query distributions where it can, otherwise it propagates.
// The cache is cleared whenever the network changes.
final class ConflictCalculator implements NetworkMonitor
{
    /**
     * Network whose variables index the cache arrays; this object registers itself as its monitor
     * in the constructor.
     */
    private Network network;

    private InferenceFactory factory;

    // cached, not timed distributions for each variable
    // or null if not currently cached for this variable
    private Distribution[] nodeDistributions;

    // cached timed distributions for each variable, per time
    // or null if not currently cached for this variable
    private Distribution[][] timeDistributions;

    private QueryOptions queryOptions;
    private QueryOutput queryOutput;    
    private Inference inference;

    /**
     * Propagation state for logLikelihoodByPropagation, sized by node count; created on first use
     * and dropped by clearCache.
     */
    private TemporalPropagator cache;

    public ConflictCalculator(Network network, InferenceFactory factory)
    {
        this.network = network;
        this.factory = factory;
        // Registering before the first calculation means any later edit to nodes, links, states or
        // distributions clears cached marginals that no longer match the network.
        this.network.addMonitor(this);
        this.clearCache();
    }

    /**
     * The result is -conflict/weight plus one log term per evidenced variable and time. For
     * example, conflict -4.0 with weight 2 gives a starting value of 2.0; one hard finding whose
     * prior probability is 0.5 adds log(0.5) ≈ -0.693, so the result is ≈ 1.307. Throws
     * InconsistentEvidenceException when conflict is negative infinity, and rejects max
     * propagation.
     */
    public final double calculateConflict(double conflict, Evidence evidence, Variable[] variables, int count, QueryOptions options)
        throws InconsistentEvidenceException
    {
        // we cache distributions per variable, until the network changes
        if (this.nodeDistributions == null)
        {
            // Cache arrays are sized to the current variable count; clearCache nulls them after
            // any network change, so this rebuild keeps the indices in step with the network.
            this.nodeDistributions = new Distribution[this.network.getVariables().size()];
            this.timeDistributions = new Distribution[this.network.getVariables().size()][];
        }

        if (InferenceHelper.isNegativeInfinity(conflict))
        {
            throw new InconsistentEvidenceException("Inconsistent evidence was detected, or underflow/overflow occurred during the calculation of the conflict measure.");
        }
        Integer terminalTime = options.getTerminalTime();

        double result = 0.0;

        if(options.getPropagation()==PropagationMethod.MAX)
        {
            throw new UnsupportedOperationException("Conflict is not supported with max propagation (Most probable explanation, MPE).");
        }

        // Evidence weight divides the conflict, so a zero weight yields an infinite or NaN start
        // value.
        double logLikelihood = conflict / evidence.getWeight();
        result = -logLikelihood;

        // The engine, options and output are created once and reused; findDistribution and
        // cacheDistribution read queryOptions, so they only work after this block has run.
        if (this.inference == null)
        {
            // create now that there is evidence
            this.inference = this.factory.createInferenceEngine(this.network);
            this.queryOptions = this.factory.createQueryOptions();
            this.queryOutput = this.factory.createQueryOutput();
        }

        // Terminal time selects the slot that terminal variables use in timeDistributions, so it
        // has to be set before any lookup or caching.
        this.queryOptions.setTerminalTime(terminalTime);

        // Must run before the scoring loop, because evidenceLogTerm throws for a discrete variable
        // whose marginal is not cached.
        this.queryDistributions(variables, count, evidence);

        for (int index = 0; index < count; index++)
        {
            Variable variable = variables[index];
            TemporalType temporalType;

            // The condition reduces to "not TEMPORAL": every non-temporal variable contributes one
            // term with no time, and temporal variables contribute one term per evidenced slice.
            if ((temporalType = variable.getNode().getTemporalType()) == TemporalType.TERMINAL || (temporalType != TemporalType.TEMPORAL))
            {
                double delta = this.evidenceLogTerm(evidence, variable, null);
                result += delta;
            }
            else
            {
                Integer maxTime;
                if ((maxTime = evidence.getMaxTime(variable)) == null)
                {
                    throw new IllegalStateException();
                }

                // Slices from 0 to the last evidenced time are scanned and only slices with
                // evidence add a term, so gaps in a time series are skipped.
                for (int time = 0; time <= maxTime; time++)
                {
                    if (evidence.getEvidenceType(variable, time) != EvidenceType.NONE)
                    {
                        double delta = this.evidenceLogTerm(evidence, variable, time);
                        result += delta;
                    }
                }
            }
        }

        return result;
    }

    /**
     * Queues a fresh distribution for each discrete variable and time that is evidenced but not
     * cached, runs one query for all of them, and stores the filled distributions in the cache.
     * Continuous variables are never queued here.
     */
    private void queryDistributions(Variable[] variables, int count, Evidence evidence) throws InconsistentEvidenceException
    {
        // we check for existing query distribution
        // if no existing query distribution: add to temporary query
        
        this.inference.getQueryDistributions().clear();
        List<QueryItem> queryItems = new ArrayList<QueryItem>();

        for (int index = 0; index < count; index++)
        {
            Variable variable = variables[index];

            if (variable.getNode().getTemporalType() == TemporalType.TEMPORAL)
            {
                Integer maxTime;
                if ((maxTime = evidence.getMaxTime(variable)) == null)
                {
                    throw new IllegalStateException();
                }

                for (int time = 0; time <= maxTime; time++)
                {
                    if (evidence.getEvidenceType(variable, time) != EvidenceType.NONE)
                    {
                        // Only evidenced slices are queried, matching the slices that
                        // calculateConflict later scores.
                        if (this.findDistribution(variable, time) == null)
                        {
                            // no query distribution
                            // add one for calculation
                            if (variable.getValueType() == VariableValueType.DISCRETE)
                            {
                                // The same object goes into the engine's query list and into the
                                // QueryItem, so after the query the item already holds the
                                // computed marginal.
                                Distribution distribution = ConflictCalculator.createDistribution(variable, time);
                                this.inference.getQueryDistributions().add(distribution);
                                queryItems.add(new QueryItem(variable, time, distribution));
                            }
                        }
                    }
                }
            }
            else
            {
                Distribution query;
                if ((query = this.findDistribution(variable, null)) == null)
                {
                    // no query distribution
                    // add one for calculation of contemporal, initial, terminal
                    if (variable.getValueType() == VariableValueType.DISCRETE)
                    {
                        Distribution distribution = ConflictCalculator.createDistribution(variable, null);
                        this.inference.getQueryDistributions().add(distribution);
                        query = distribution;
                        InferenceHelper.checkVariable(variable, null, this.network.getVariables().size());
                        queryItems.add(new QueryItem(variable, null, query));
                    }
                }
            }
        }

        // do the query
        this.queryOptions.setLogLikelihood(false);
        this.queryOptions.setConflict(false);

        // The query must run without evidence so that the cached tables are prior marginals;
        // logLikelihoodByPropagation always clears what it adds, which keeps this true between
        // calls.
        if (this.inference.getEvidence().size() != 0)
        {
            throw new IllegalStateException("evidence count should be zero");
        }

        // When everything is already cached, no query runs at all.
        if (queryItems.size() > 0)
        {
            this.inference.query(this.queryOptions, this.queryOutput);

            // collect the results
            for (QueryItem item : queryItems)
            {
                this.cacheDistribution(item.variable, item.time, item.distribution);
            }

            // The engine's list is emptied, but the distribution objects stay alive in the cache.
            this.inference.getQueryDistributions().clear();
        }
    }

    /**
     * Discrete variables get a Table for the variable at the given time. Continuous variables get
     * a CLGaussian over the variables of the node's distribution (the per-time distribution when a
     * time is given), with all of them marked HEAD and shifted to that time.
     */
    private static Distribution createDistribution(Variable variable, Integer time)
    {
        Distribution result;

        if (variable.getValueType() == VariableValueType.DISCRETE)
        {
            result = new Table(variable, time);
        }
        else
        {
            Node node = variable.getNode();

            Distribution cpt;
            if (time != null)
            {
                cpt = node.getDistributions().findForTime(time);
            }
            else
            {
                cpt = node.getDistribution();
            }

            result = new CLGaussian(cpt.getSortedVariables(), HeadTail.HEAD);

            if (time != null)
            {
                ((CLGaussian)result).timeShift(time);
            }            
        }

        return result;
    }

    /**
     * Returns the cached marginal or null. Contemporal and initial variables use a single slot,
     * and terminal variables use the slot at the options' terminal time, ignoring the time
     * argument. A missing or too-short per-variable array also counts as not cached.
     */
    private Distribution findDistribution(Variable variable, Integer time)
    {
        Integer sliceTime = time;

        TemporalType temporalType;
        if ((temporalType = variable.getNode().getTemporalType()) == TemporalType.TERMINAL)
        {
            sliceTime = this.queryOptions.getTerminalTime();
        }

        if (temporalType == TemporalType.CONTEMPORAL || temporalType == TemporalType.INITIAL)
        {
            return this.nodeDistributions[variable.getIndex()];
        }
        else
        {
            Distribution[] distributions;
            if ((distributions = this.timeDistributions[variable.getIndex()]) == null ||
                    distributions.length <= sliceTime)
            {
                // we don't have cache for this variable/time
                return null;
            }            
            return distributions[sliceTime];
        }
    }

    /**
     * Mirrors findDistribution's slot choice, so a value stored here is found there under the same
     * variable, time and terminal time.
     */
    private void cacheDistribution(Variable variable, Integer time, Distribution cacheDistribution)
    {
        Integer sliceTime = time;

        TemporalType temporalType;
        if ((temporalType = variable.getNode().getTemporalType()) == TemporalType.TERMINAL)
        {
            sliceTime = this.queryOptions.getTerminalTime();
        }

        if (temporalType == TemporalType.CONTEMPORAL || temporalType == TemporalType.INITIAL)
        {
            this.nodeDistributions[variable.getIndex()] = cacheDistribution;
        }
        else
        {
            Distribution[] distributions;
            if ((distributions = this.timeDistributions[variable.getIndex()]) == null ||
                distributions.length <= sliceTime)
            {
                // grow the distributions array
                int newLength = Math.max(sliceTime + 1, 10);
                // Growth is to max(slice + 1, 10). For example, slice 3 on an empty entry gives
                // length 10, and slice 12 on a length-10 array gives length 13 with the first 10
                // entries copied.
                Distribution[] newDistributions = new Distribution[newLength];
                if (distributions != null)
                {
                    System.arraycopy(distributions, 0, newDistributions, 0, distributions.length);
                }
                distributions = newDistributions;
                this.timeDistributions[variable.getIndex()] = distributions;
            }

            distributions[sliceTime] = cacheDistribution;
        }
    }

    /**
     * Returns the log likelihood of one variable's evidence at one time, using its cached prior
     * marginal.
     */
    private double evidenceLogTerm(Evidence evidence, Variable variable, Integer time)
    {
        double delta = 0.0;

        EvidenceType evidenceType = evidence.getEvidenceType(variable, time);

        if (variable.getValueType() == VariableValueType.DISCRETE)
        {
            Distribution distribution;
            if ((distribution = this.findDistribution(variable, time)) == null)
            {
                throw new IllegalStateException();
            }

            // hard and soft only
            if (evidenceType == EvidenceType.HARD)
            {
                // For hard evidence the term is the log of the prior probability of the observed
                // state; a zero probability gives negative infinity.
                Table table = distribution.getTable();

                int stateIndex = evidence.getState(variable, time);
                delta = Math.log(table.get(stateIndex));
            }
            else if (evidenceType == EvidenceType.SOFT)
            {
                // For soft evidence the term is log(Σ likelihood[i]·p[i]). For example,
                // likelihoods [1, 0.5] and prior [0.2, 0.8] give 0.2 + 0.4 = 0.6, so log(0.6) ≈
                // -0.511.
                double x = 0.0;
                double[] states = new double[variable.getStates().size()];
                evidence.getStates(variable, states, time);
                for (int index = 0; index < distribution.getTable().size(); index++)
                {
                    double state = states[index];
                    double probability = distribution.getTable().get(index);
                    x += state * probability;
                }
                delta = Math.log(x);
            }
            else
            {
                throw new IllegalStateException();
            }
        }
        else
        {
            // we care about the likelihood given parents

            Distribution distribution;
            if ((distribution = this.findDistribution(variable, time)) != null)
            {
                // we can calculate the adjusted likelihood without propagation
                CLGaussian cpt = (CLGaussian)distribution;

                // Receives two outputs; only second is read, as the log ratio.
                PairHolder<Double, Double> temp = new PairHolder<Double, Double>();
                CLGaussian arg = InferenceHelper.instantiateHeadEvidence(cpt, temp, variable, time, evidence.get(variable, time));
                double logRatio = temp.second;

                // The log ratio from instantiating the head evidence is corrected by the log of
                // the remaining table mass.
                delta = logRatio - Math.log(arg.getTable().sum());
            }
            else
            {
                // we have to use propagation
                delta = this.logLikelihoodByPropagation(evidence, variable, time);
            }
        }

        return delta;
    }

    /**
     * Adds one variable's evidence at one time to the empty engine evidence, computes the log
     * likelihood of just that evidence, and removes it in the finally block so that
     * queryDistributions' empty-evidence check still holds afterwards.
     */
    private double logLikelihoodByPropagation(Evidence evidence, Variable variable, Integer time)
    {
        if (this.inference.getEvidence().size() != 0)
        {
            throw new IllegalStateException();
        }

        try
        {
            // copy into evidence
            this.inference.getEvidence().copy(evidence, variable, time);

            double result;

            if (this.cache == null)
            {
                this.cache = new TemporalPropagator(this.network.getNodes().size());
            }

            NodeList queryNodes = new NodeList(0);
            IntegerList queryTimes = new IntegerList(0);

            final int count = 1;
            Variable[] variables = new Variable[count];
            variables[0] = variable;

            // A one-element variable array restricts the maximum time and the query nodes to this
            // variable's evidence.
            Integer maxTime = InferenceHelper.computeMaxTime(inference.getEvidence(), variables, count, this.queryOptions.getTerminalTime());
            InferenceHelper.collectQueryNodes(this.inference.getEvidence(),
                variables, count, maxTime, queryNodes, queryTimes, this.network, this.queryOptions.getPropagation());

            // A new FactorCache is built on every call, while the TemporalPropagator in cache is
            // reused across calls until the network changes.
            result = InferenceHelper.computeLogLikelihood(this.network, this.queryOptions, this.cache,
                this.inference.getEvidence(), new FactorCache(this.network.getNodes().size()),
                queryNodes.nodes, queryTimes.values, queryNodes.count, maxTime, true);

            return result;
        }
        finally
        {
            this.inference.getEvidence().clear(variable, time);
        }
    }

    /**
     * Nulling the arrays makes calculateConflict reallocate them at the current variable count;
     * the engine and query options are kept.
     */
    private void clearCache()
    {
        this.nodeDistributions = null;
        this.timeDistributions = null;
        this.cache = null;
    }

    /**
     * Every monitor callback below clears the cache in the same way, whatever the change and
     * whether it is reported before or after it happens.
     */
    @Override
    public final void nodeCollectionChange(int index, Node add, Node remove, CollectionAction action, boolean before)
    {
        this.clearCache();
    }

    @Override
    public final void variableCollectionChange(int index, Variable add, Variable remove, CollectionAction action, boolean before)
    {
        this.clearCache();
    }

    @Override
    public final void linkCollectionChange(int index, Link add, Link remove, CollectionAction action, boolean before)
    {
        this.clearCache();
    }

    @Override
    public final void statesCollectionChange(Variable variable, int index, State add, State remove, CollectionAction action, boolean before)
    {
        this.clearCache();
    }

    @Override
    public final void distributionChanged(Node node, NodeDistributionKey key, NodeDistributionKind kind, Distribution add, Distribution remove)
    {
        this.clearCache();
    }

    @Override
    public final void noisyNodeTypeChanged(Node node, NoisyType add, NoisyType remove)
    {
        this.clearCache();
    }

    @Override
    public final void noisyOrderChanged(Link link, NoisyOrder add, NoisyOrder remove)
    {
        this.clearCache();
    }
}
