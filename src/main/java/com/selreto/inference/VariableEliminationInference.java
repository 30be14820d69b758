/*
 * Answers probability queries over a DAG network by variable elimination, after first offering
 * each query to three specialised engines. If none of them accepts it, the evidence is propagated
 * into a working copy. Each enabled query distribution is then filled in reverse collection order,
 * either directly, from a shortcut cache, or by propagating and combining factors. The evidence
 * log likelihood, conflict and per-distribution log likelihoods follow as requested. Distributions
 * that need retraction go to a lazily created nested instance over the same network. Buffers sized
 * by initialize are reused across queries and emptied in a finally block, and invalidateCache
 * makes the next query rebuild them.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.VariableContext;

/// <summary>Implements Bayesian network inference using variable elimination.</summary>
///
public final class VariableEliminationInference implements Inference
{

    /**
     * This is never null: the constructor installs a default and setEvidence rejects null.
     */
    private Evidence evidence;
    /**
     * propagateEvidence writes into this target on each query. initialize replaces it whenever the
     * engine rebuilds.
     */
    private Evidence workingEvidence;
    /**
     * This may be null. It is passed as-is to the three delegate engines and to the comparison
     * runner.
     */
    private Evidence baseEvidence = null;
    private QueryDistributionCollection queryDistributions;
    private final Network network;
    private NoisyNetworkInference chainEngine;
    private DecisionInference clusterEngine;
    /**
     * Created eagerly because it is the first engine offered every query.
     */
    private TailQueryRunner cachedEngine = new TailQueryRunner(new VariableEliminationInferenceFactory());
    private ConflictCalculator conflictChecker;
    /**
     * Created on the first query that reaches the end of the main path.
     */
    private ComparisonQueryRunner queryCache;
    /**
     * Its capacity is the network's variable count. Its count is set to evidence.size() on each
     * query.
     */
    private VariableList variables;
    private NodeList nodeBuffer;
    private IntegerList timeBuffer;
    /**
     * The four scratch lists start with room for four contexts. scratchSetA grows when a
     * distribution has more variables, and B, C and D are filled by splitEvidenceVariables.
     */
    private VariableContextList scratchSetA = new VariableContextList(4);
    private VariableContextList scratchSetB = new VariableContextList(4);
    private VariableContextList scratchSetC = new VariableContextList(4);
    private VariableContextList scratchSetD = new VariableContextList(4);
    /**
     * The anonymous node/time callbacks fill these two lists. They are reset before each
     * distribution that needs propagation.
     */
    NodeList nodeList = new NodeList(4);
    IntegerList timeList = new IntegerList(4);
    /**
     * invalidateCache sets this flag, and the next query calls initialize before using any buffer.
     */
    private boolean needsRebuild;
    /**
     * invalidateQueries sets this flag, and each query that reaches the main path clears it.
     */
    private boolean queryOptionsChanged;
    private TemporalPropagator clusterPropagator;
    private FactorCache nodeState;
    /**
     * The nested instance and its options and output are created together on the first
     * distribution that needs retraction, then reused.
     */
    private VariableEliminationInference nestedInference;
    private VariableEliminationQueryOptions nestedOptions;
    private VariableEliminationQueryOutput nestedOutput;
    /**
     * Lookups are keyed by a factor's sorted variables. The cache is cleared at the end of every
     * query.
     */
    private DistributionCache shortcutCache;
    /**
     * When false, the cache is neither consulted nor handed to runMultiFactorQuery.
     */
    private boolean useShortcuts = true;

    //
    // Constructs a new instance of the inference engine.
    //
    // @param network The network to perform inference over. 
    // @see #getEvidence()
    // @see #setEvidence(Evidence)
    // @see #getQueryDistributions()
    // @see #setQueryDistributions(QueryDistributionCollection)
    public VariableEliminationInference(Network network)
    {
        // Reject a missing network before any engine is built over it.
        if (network == null)
        {
            throw new NullPointerException("network");
        }

        this.network = network;
        // Start with empty evidence so getEvidence never returns null.
        this.evidence = new DefaultEvidence(this.network);
        // Constructed only for its side effects on the network and this inference
        new InferenceInvalidator(this.network, this);
        this.queryDistributions = new DefaultQueryDistributionCollection(network);
        this.conflictChecker = new ConflictCalculator(this.network, new VariableEliminationInferenceFactory());
        this.chainEngine = new NoisyNetworkInference(this.network, new VariableEliminationInferenceFactory());
        this.clusterEngine = new DecisionInference(this.network, new VariableEliminationInferenceFactory());
        // initialize throws InvalidNetworkException for a non-DAG network, so construction fails
        // for such networks.
        initialize();
        // Cleared after setup so a new engine starts with the flag false.
        this.queryOptionsChanged = false;
    }

    //

    // Returns the current <c>evidence</c>.
    //
    // @see #setEvidence(Evidence)
    // @return Returns the current <c>evidence</c>.
    @Override
    public Evidence getEvidence()
    {
        return this.evidence;
    }

    //
    // Sets the <c>evidence</c> to use for inference.
    //
    // @see #getEvidence()
    // @param value The <c>evidence</c> to set
    @Override
    public void setEvidence(Evidence value)
    {
        // Only the reference is kept, so later changes to the same Evidence object are seen by the
        // next query.
        if (value == null)
        {
            throw new NullPointerException();
        }

        this.evidence = value;
    }

    //
    // Gets the evidence scenario to compare against.
    //
    // @see #setBaseEvidence(Evidence)
    // @return the evidence scenario to compare against.
    @Override
    public Evidence getBaseEvidence()
    {
        return baseEvidence;
    }

    //
    // Sets the evidence scenario to compare against.
    //
    // @see #getBaseEvidence()
    // @param value the evidence scenario to compare against.
    @Override
    public void setBaseEvidence(Evidence value)
    {

        // Null is allowed here, unlike setEvidence.
        this.baseEvidence = value;
    }

    //
    // Gets the query distributions to infer.
    //
    // @see #setQueryDistributions(QueryDistributionCollection)
    // @return the query distributions to infer.
    //
    @Override
    public QueryDistributionCollection getQueryDistributions()
    {
        return this.queryDistributions;
    }

    //
    // Sets the query distributions to infer.
    //    
    // @see #getQueryDistributions()
    // @param value the query distributions to infer.
    //
    @Override
    public void setQueryDistributions(QueryDistributionCollection value)
    {
        // Null is rejected, so queryDistributions is never null when query runs.
        if (value == null)
        {
            throw new NullPointerException();
        }

        this.queryDistributions = value;
    }

    //
    // Gets the network being queried.
    //
    // @return The network being queried.
    //
    @Override
    public Network getNetwork()
    {
        return this.network;
    }

    //
    // Initializes the main inference engine.
    //
    private void initialize()
    {

        // The DAG check runs before any buffer is replaced, so a failed rebuild throws without
        // touching the existing buffers.
        if ((!this.network.isDag()))
        {
            throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
        }

        // Buffer sizes follow the current node and variable counts, so a rebuild after structural
        // changes resizes them.
        int nodeCount = this.network.getNodes().size();
        int variableCount = this.network.getVariables().size();
        this.variables = new VariableList(variableCount);
        this.nodeBuffer = new NodeList(nodeCount);
        this.timeBuffer = new IntegerList(nodeCount);
        this.clusterPropagator = new TemporalPropagator(nodeCount);
        this.workingEvidence = new DefaultEvidence(this.network);
        this.shortcutCache = new DistributionCache(this.network);
        this.nodeState = new FactorCache(nodeCount);
        // Cleared last, so a rebuild that throws leaves the flag set and the next query tries
        // again.
        this.needsRebuild = false;
    }

    //
    // Invalidates the cache, resulting in it being rebuilt on the next query.
    //
    final void invalidateCache()
    {
        this.needsRebuild = true;
    }

    //
    // Marks the query options as changed.
    //
    final void invalidateQueries()
    {
        this.queryOptionsChanged = true;
    }

    //
    // Computes the evidence log likelihood.
    //
    private double computeLogLikelihood(QueryOptions queryOptions, Evidence originalEvidence, Evidence reducedEvidence, Integer maxTime)
    {
        // With no evidence under SUM propagation the result is 0.0 and nothing is propagated.
        // Other propagation methods always take the full path.
        int evidenceCount = originalEvidence.size();
        if (evidenceCount == 0 && queryOptions.getPropagation() == PropagationMethod.SUM)
        {
            return 0.0;
        }

        // Build the list of nodes we need to include in the calculation    
        InferenceHelper.collectQueryNodes(originalEvidence, this.variables.variables, this.variables.count, maxTime, this.nodeBuffer, this.timeBuffer, this.network, queryOptions.getPropagation());

        // Compute the log likelihood over those nodes
        double logLikelihood = InferenceHelper.computeLogLikelihood(this.network, queryOptions, clusterPropagator, reducedEvidence, nodeState, this.nodeBuffer.nodes, this.timeBuffer.values, this.nodeBuffer.count, maxTime, true);
        return logLikelihood;
    }

    //
    // Performs inference using the current state of this object.
    //
    // @param queryOptions Query options.
    // @param queryOutput <c>QueryOutput</c> object to use in this query. It will be reset.
    @Override
    public void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException
    {
        // The finally block empties the caches and buffers even when a delegate throws,
        // cancellation fires or evidence is inconsistent.
        try
        {
            // Delegate to the specialised engines where they handle the query
            if (cachedEngine.runTailSplitQuery(this, queryOptions, queryOutput))
            {
                return;
            }

            // Each delegate returns true when it has fully answered the query. The first one that
            // accepts ends the call, so their order matters.
            if (chainEngine.query(this.queryDistributions, this.evidence, this.baseEvidence, queryOptions, queryOutput))
            {
                return;
            }

            if (clusterEngine.inferWithDecisions(this.queryDistributions, this.evidence, this.baseEvidence, queryOptions, queryOutput))
            {
                return;
            }

            // The null checks on the options and output come only after the three delegates have
            // already received them.
            Network.validateTrialSession();

            if (queryOptions == null)
            {
                throw new NullPointerException("queryOptions");
            }

            if (queryOutput == null)
            {
                throw new NullPointerException("queryOutput");
            }

            // Cancellation is checked here, after evidence propagation, before each distribution
            // and after each factor propagation.
            InferenceHelper.checkCancellation(queryOptions);

            if (this.queryOptionsChanged)
            {
                this.queryOptionsChanged = false;
            }

            // A pending rebuild must happen before the buffers below are filled.
            if (this.needsRebuild)
            {
                initialize();
            }

            // Reset output
            queryOutput.reset();

            // This stays null unless the evidence is contradictory or the log likelihood is
            // computed after the loop.
            Double logLikelihood = null;

            // Build an array of all distinct variables in evidence
            this.evidence.getVariables(this.variables.variables);

            // getVariables fills only the array, whose capacity is the network variable count, so
            // the live count comes from evidence.size().
            variables.count = evidence.size();
            Integer maxTime = InferenceHelper.computeMaxTime(this.evidence, this.variables.variables, this.variables.count, queryOptions.getTerminalTime());

            // The nodes' cache is marked complete only when one output at most is requested, as
            // counted by isSingleQuery.
            this.nodeState.complete = isSingleQuery(this.queryDistributions, queryOptions);

            ValueHolder<Boolean> contradiction = new ValueHolder<Boolean>();
            // Propagated evidence goes into workingEvidence, and the returned evidence is used for
            // every distribution below.
            Evidence propagatedEvidence = InferenceHelper.propagateEvidence(this.network, this.evidence, this.workingEvidence, contradiction, this.variables.variables, this.variables.count);
            // Contradictory evidence makes the log likelihood negative infinity, but distributions
            // are still processed. Because the value is no longer null, computeLogLikelihood is
            // skipped later.
            if (contradiction.value)
            {
                logLikelihood = Double.NEGATIVE_INFINITY;
            }

            InferenceHelper.checkCancellation(queryOptions);

            // Query distributions are processed in reverse order
            int queryCount = this.queryDistributions.size();
            boolean hasNestedQuery = false;
            boolean needQueryLL = false;

            // Iterate from the last distribution to the first.
            for (int i = queryCount - 1; i >= 0; i--)
            {
                QueryDistribution queryDistribution = this.queryDistributions.get(i);
                if (!queryDistribution.getIsEnabled())
                {
                    continue;
                }

                // Clearing the old value matters because the fill-in after the loop only sets
                // distributions whose value is still null.
                queryDistribution.setLogLikelihood(null);
                InferenceHelper.checkCancellation(queryOptions);
                Distribution queryDistMap = queryDistribution.getDistribution();
                // Distributions that need retraction are answered by the nested engine, which is
                // handed both this engine's evidence and its own.
                if (InferenceHelper.needsRetraction(queryDistMap, queryOptions, this.evidence))
                {
                    if (this.nestedInference == null)
                    {
                        this.nestedInference = new VariableEliminationInference(this.network);
                        this.nestedOptions = new VariableEliminationQueryOptions();
                        this.nestedOutput = new VariableEliminationQueryOutput();
                    }

                    // The Flag carries hasNestedQuery into the helper and back out, so its value
                    // survives across iterations.
                    Flag nestedFlag = new Flag();
                    nestedFlag.flag = hasNestedQuery;
                    InferenceHelper.queryWithRetraction(queryDistribution, queryOptions, this.nestedInference, this.nestedOptions, this.nestedOutput, this.evidence, this.nestedInference.getEvidence(), nestedFlag);
                    hasNestedQuery = nestedFlag.flag;
                }
                else
                {
                    // Only this path rejects a null distribution; needsRetraction has already
                    // received it.
                    if (queryDistMap == null)
                    {
                        throw new IllegalArgumentException("Distributions cannot be null.");
                    }

                    // scratchSetA's array is replaced only when too small, so it never shrinks.
                    this.scratchSetA.count = queryDistMap.getSortedVariables().size();
                    if (this.scratchSetA.contexts.length < this.scratchSetA.count)
                    {
                        this.scratchSetA.contexts = new VariableContext[this.scratchSetA.count];
                    }

                    queryDistMap.getSortedVariables().toArray(this.scratchSetA.contexts);
                    InferenceHelper.validateQuery(queryDistMap, this.evidence, queryOptions, false);
                    Table table = queryDistMap.getTable();
                    // Two shortcuts avoid elimination: a scalar distribution, or a single node
                    // answered from the propagated evidence. Only when both fail does the full
                    // path run.
                    if (!InferenceHelper.setScalarDistribution(queryDistMap) && !InferenceHelper.trySingleNodeQuery(queryDistMap, propagatedEvidence, this.network, queryOptions.getPropagation()))
                    {
                        Distribution factor = queryDistMap;
                        VariableContextList variables1 = this.scratchSetA;
                        boolean found = false;

                        PairHolder<Distribution, Boolean> extracted = new PairHolder<Distribution, Boolean>();
                        // When the split succeeds, extracted.second true means the distribution is
                        // set from evidence alone. False means elimination runs on extracted.first
                        // over scratchSetD's variables.
                        if (InferenceHelper.splitEvidenceVariables(queryDistMap, propagatedEvidence, this.scratchSetD, this.scratchSetB, this.scratchSetC, extracted))
                        {
                            if (extracted.second)
                            {
                                InferenceHelper.setEvidenceDistribution(queryDistMap, propagatedEvidence);
                                found = true;
                            }
                            else
                            {
                                factor = extracted.first;
                                variables1 = this.scratchSetD;
                            }
                        }

                        if (!found)
                        {
                            // Reset before collecting this factor's node/time pairs, since the
                            // lists still hold the previous distribution's pairs.
                            this.nodeList.count = 0;
                            this.timeList.count = 0;
                            InferenceHelper.forEachChangedNodeTimeArray(variables1.contexts, variables1.count, new PairConsumer<Node, Integer>()
                            {
                                @Override
                                public void accept(Node n, Integer t)
                                {
                                    nodeList.add(n);
                                    timeList.add(t);
                                }
                            });

                            boolean done = false;

                            // On a cache hit the cached distribution is marginalized into the
                            // factor, and no propagation happens.
                            if (this.useShortcuts && this.shortcutCache != null)
                            {
                                Distribution replay = this.shortcutCache.lookup(factor.getSortedVariables());
                                if (replay != null)
                                {
                                    InferenceHelper.marginalizeInto(factor, replay, queryOptions.getPropagation());
                                    done = true;
                                }
                            }

                            if (!done)
                            {
                                // Propagate, then collect, combine and query the factors
                                DistributionCache sc = this.useShortcuts ? this.shortcutCache : null;

                                // Propagate: collect factors
                                Integer ct = maxTime;
                                // The bound is the later of the evidence bound and the factor's
                                // own latest time, taking the terminal time into account.
                                Integer qt = InferenceHelper.maxTimeOfDistribution(factor, queryOptions.getTerminalTime());
                                ct = InferenceHelper.maxTime(ct, qt);
                                // Each factor gets a fresh accumulator over the propagated
                                // evidence that shares nodeState, so cached node factors can be
                                // reused within this query.
                                FactorAccumulator accum = new FactorAccumulator(propagatedEvidence, this.nodeState, this.network.getNodes().size());
                                this.clusterPropagator.propagate(this.nodeList.nodes, this.timeList.values, this.nodeList.count, ct, queryOptions, this.evidence, null, false, new TriConsumer<Node, Integer, Boolean>()
                                {
                                    @Override
                                    public void accept(Node n2, Integer t2, Boolean s)
                                    {
                                        accum.multiplyNode(n2, t2, s);
                                    }

                                }, false);

                                InferenceHelper.checkCancellation(queryOptions);
                                // The array is sized to the accumulated factor count before the
                                // copy.
                                Distribution[] collected = new Distribution[accum.getFactorCount()];
                                accum.copyFactors(collected);
                                ValueHolder<Double> queryLL = new ValueHolder<Double>();
                                // combineGaussians turns the collected factors and the target
                                // factor into the final factor set for the query.
                                Distribution[] finalFactors = InferenceHelper.combineGaussians(collected, factor, propagatedEvidence, queryLL);

                                // Query: combine + query
                                ValueHolder<Double> innerLL = new ValueHolder<Double>();
                                // runMultiFactorQuery writes the result into factor. sc is null
                                // when shortcuts are off.
                                InferenceHelper.runMultiFactorQuery(this.network, queryOptions, finalFactors, factor, propagatedEvidence, this.nodeState, innerLL, sc, true);
                            }

                            // When a reduced factor was queried, the evidence values are copied
                            // back so the caller's distribution is complete.
                            if (factor != queryDistMap)
                            {
                                InferenceHelper.copyEvidenceIntoDistribution(queryDistMap, factor, propagatedEvidence);
                            }

                            // The table belongs to queryDistMap, so it is normalized even when the
                            // work went to a reduced factor.
                            InferenceHelper.normalizeTable(table, queryOptions);
                        }
                    }

                    // Per-query log likelihood is filled in after the loop
                    if (queryDistribution.getQueryLogLikelihood())
                    {
                        // Only distributions on the non-retraction path set this flag.
                        needQueryLL = true;
                    }
                }
            }

            // Decide whether the evidence log likelihood is needed
            boolean needLL = queryOptions.getLogLikelihood() || queryOptions.getConflict() || needQueryLL;

            // Conflict needs the log likelihood, so asking for conflict alone still computes it.
            if (needLL)
            {
                // A contradiction has already set negative infinity, so the computation runs only
                // when the value is still null.
                if (logLikelihood == null)
                {
                    logLikelihood = computeLogLikelihood(queryOptions, this.evidence, propagatedEvidence, maxTime);
                }

                if (queryOptions.getLogLikelihood())
                {
                    queryOutput.setLogLikelihood(logLikelihood);
                }
            }

            if (queryOptions.getConflict())
            {
                // logLikelihood is non-null here, because asking for conflict makes needLL true.
                double conflict = this.conflictChecker.calculateConflict(logLikelihood, this.evidence, this.variables.variables, this.variables.count, queryOptions);
                queryOutput.setConflict(conflict);
            }

            // Propagate per-query LL to enabled distributions
            if (needQueryLL)
            {
                // Only enabled distributions that want their own value and still hold null are
                // filled, so any value already set is kept.
                for (int i = 0; i < this.queryDistributions.size(); i++)
                {
                    QueryDistribution qd = this.queryDistributions.get(i);
                    if (qd.getIsEnabled() && qd.getQueryLogLikelihood() && qd.getLogLikelihood() == null)
                    {
                        qd.setLogLikelihood(logLikelihood);
                    }
                }
            }

            // The comparison runner is created once and runs on every query that gets this far,
            // with whatever baseEvidence holds, null included.
            if (queryCache == null)
            {
                queryCache = new ComparisonQueryRunner(this.network, new VariableEliminationInferenceFactory());
            }

            queryCache.runComparisonQueries(this.queryDistributions, queryOptions, this.baseEvidence);
        }
        finally
        {
            // Clear the working buffers
            this.nodeState.clear();
            // Clearing here keeps a later query from reusing cached distributions from this one.
            this.shortcutCache.clear();
            this.variables.clear();
            this.nodeBuffer.clear();
            this.scratchSetA.clear();
            this.scratchSetB.clear();
            this.scratchSetC.clear();
            this.scratchSetD.clear();
            this.nodeList.clear();
        }
    }

    /**
     * Counts requested outputs: 1 for the log likelihood or conflict option (conflict needs the
     * log likelihood), 1 per enabled distribution, and 1 more for each enabled distribution that
     * wants its own log likelihood. The scan stops once past 1.
     */
    private static boolean isSingleQuery(QueryDistributionCollection distributions, QueryOptions options)
    {
        // For example, log likelihood on with one enabled distribution gives 2, so false. One
        // plain enabled distribution gives 1, so true. Nothing enabled and no options gives 0,
        // also true.
        int count = 0;
        if (options.getLogLikelihood() || options.getConflict())
        {
            count += 1;
        }

        int queryCount = distributions.size();
        for (int i = 0; i < queryCount; i++)
        {
            if (distributions.get(i).getIsEnabled())
            {
                count += 1;
                if (distributions.get(i).getQueryLogLikelihood())
                {
                    count += 1;
                }

                // The early exit is checked only after an enabled distribution, since disabled
                // ones cannot raise the count.
                if (count > 1)
                {
                    break;
                }
            }
        }

        return count <= 1;
    }

}
