/*
 * Answers inference queries on a DAG network. It first offers each query to a tail-split handler,
 * a noisy-network handler and a decision handler in turn, and runs its own relevance-tree
 * propagation only if none of them takes it. The topological order and each node's position in it
 * are cached and rebuilt on the next query after markStructureChanged. A query reduces each
 * enabled distribution by its evidence and sorts the rest by their latest (time, topological
 * position) key. It then propagates from the last one, answers every pending distribution the
 * resulting message tree can supply, and sends the leftovers to variable elimination in one batch.
 * The log likelihood summed on the first propagation is reused only when its coverage set holds
 * every evidence node-time; otherwise it is computed again.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.Node;
import com.selreto.PropagationMethod;
import com.selreto.Table;
import com.selreto.TopologicalSort;
import com.selreto.Variable;
import com.selreto.VariableContext;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

/**
 * Handles tree based inference.
 */
public final class RelevanceTreeInference implements Inference {
	final Network network;
	private NoisyNetworkInference trivialQueryHandler;
	private DecisionInference shortcutQueryHandler;
	private TemporalPropagator clusterPropagator;
	/**
	 * Scratch evidence handed to the retraction path for distributions that must be answered by
	 * variable elimination.
	 */
	private Evidence scratchEvidence;
	/**
	 * Target that propagateEvidence fills on each query; it is recreated by initialize so that it
	 * matches the current network.
	 */
	private DefaultEvidence workEvidence;
	private VariableEliminationInference eliminationInference;
	private VariableEliminationQueryOptions eliminationOptions;
	private VariableEliminationQueryOutput eliminationOutput;
	/**
	 * Offered the query first; if it returns true, nothing else runs.
	 */
	private TailQueryRunner cachedQueryHandler;
	private ConflictCalculator conflictCalculator;
	/**
	 * Created on the first query that reaches the end of tree inference, then reused.
	 */
	private ComparisonQueryRunner distributionStateTracker;
	/**
	 * Parallel with coveredNodeIndices: the node-time pairs of the distribution currently being
	 * propagated in computeDistributions, reset before each propagation.
	 */
	NodeList coveredNodes = new NodeList(4);
	IntegerList coveredNodeIndices = new IntegerList(4);
	private Node[] topologicalOrder;
	/**
	 * Inverse of topologicalOrder, indexed by node index; used for the sort key of query
	 * distributions.
	 */
	private int[] nodeOrderIndex;
	/**
	 * Holds the evidence variables and their count for the current query; cleared in the finally
	 * block of query.
	 */
	private VariableList variableIndexState;
	/**
	 * Parallel with coveredIndices: the evidence node-times that the coverage set must contain for
	 * the accumulated log likelihood to be reused.
	 */
	private NodeList coveredFlags;
	private IntegerList coveredIndices;

	public RelevanceTreeInference(Network network) {
		// Created before the null check, so a null network still builds this handler before the
		// exception is thrown.
		this.cachedQueryHandler = new TailQueryRunner(new RelevanceTreeInferenceFactory());
		if (network == null) {
			throw new NullPointerException("network");
		}
		this.network = network;
		// listens for network changes that invalidate this instance
		new NetworkChangeMonitor(network, this);
		this.evidence = new DefaultEvidence(network);
		this.scratchEvidence = new DefaultEvidence(network);
		this.queryDistributions = new DefaultQueryDistributionCollection(network);
		this.conflictCalculator = new ConflictCalculator(network,new RelevanceTreeInferenceFactory());
		this.eliminationInference = new VariableEliminationInference(network);
		this.eliminationOptions = new VariableEliminationQueryOptions();
		this.eliminationOutput = new VariableEliminationQueryOutput();
		this.trivialQueryHandler = new NoisyNetworkInference(network,new RelevanceTreeInferenceFactory());
		this.shortcutQueryHandler = new DecisionInference(network,new RelevanceTreeInferenceFactory());
		// Throws InvalidNetworkException when the network is not a DAG, so a cyclic network cannot
		// produce an instance.
		this.initialize();
		this.needsReset = false;

	}
	@Override
	public final Network getNetwork() {
		return this.network;
	}


	/**
	 * Sizes every cached array and list from the current node and variable counts. It must rerun
	 * after the structure changes, because nodeOrderIndex and the propagator are indexed by node
	 * index.
	 */
	private void initialize() {
		if (!network.isDag()) {
			throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
		}

		network.getNodes().size();

        // evidence variable state
        variableIndexState = new VariableList(network.getVariables().size());

        // nodes and times used for the log likelihood coverage check
        coveredFlags = new NodeList(this.network.getNodes().size());
        coveredIndices = new IntegerList(this.network.getNodes().size());

        // reset the work evidence to use the new network structure
		workEvidence = new DefaultEvidence(network);

		// we need to store the topological order
		topologicalOrder = TopologicalSort.sort(this.network);
		// position of each node in the topological order
		nodeOrderIndex = new int[network.getNodes().size()];
		// Inverts the order: if the sort yields [C, A, B] and A, B and C have indices 0, 1 and 2,
		// then nodeOrderIndex becomes [1, 2, 0].
		for (int i = 0; i < this.topologicalOrder.length; i++) {
			Node n = this.topologicalOrder[i];
			nodeOrderIndex[n.getIndex()] = i;
		}

		this.clusterPropagator = new TemporalPropagator(this.network.getNodes().size());

		// no longer need to rebuild the network structure
		this.needsRebuild = false;
	}


	/**
	 * needsRebuild is set by markStructureChanged and cleared by initialize; needsReset is set by
	 * markEvidenceChanged and is only cleared at the start of query.
	 */
	private boolean needsRebuild, needsReset;

	final void markStructureChanged() {
		this.needsRebuild = true;
	}

	final void markEvidenceChanged() {
		this.needsReset = true;
	}
	/**
	 * The evidence provided as input to the next query.
	 * @see Evidence
	 */

	private Evidence evidence;

	@Override
	public final Evidence getEvidence() {
		return evidence;
	}

	@Override
	public final void setEvidence(Evidence value) {
		// query reads this field directly, so it must never be null.
		if (value == null) {
			throw new NullPointerException();
		}

		this.evidence = value;
	}
	
	/**
	 * Gets or sets the base evidence.
	 */

	private Evidence baseEvidence = null;

	@Override
	public final Evidence getBaseEvidence() {
		return baseEvidence;
	}

	@Override
	public final void setBaseEvidence(Evidence value) {
		// Null is accepted and is the default; the value is passed unchanged to the delegate
		// handlers, variable elimination and the comparison queries.
		this.baseEvidence = value;
	}

	/**
	 * The query distributions included in the next query computation.
	 * @see QueryDistribution
	 */

	private QueryDistributionCollection queryDistributions;

	@Override
	public final QueryDistributionCollection getQueryDistributions() {
		return queryDistributions;
	}

	@Override
	public final void setQueryDistributions(QueryDistributionCollection value) {
		if (value == null) {
			throw new NullPointerException();
		}
		queryDistributions = value;
	}


	/**
	 * Executes an inference query using the specified input, configuration and distributions.
	 *
	 * @param queryOptions
	 *            Configuration for the next query.
	 * @param queryOutput
	 *            The result of the query.
	 * @see #getEvidence()
	 * @see #getQueryDistributions()
	 */

    @Override
	public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {
		// The finally block empties the scratch lists even when a query throws, so the next query
		// starts from zero counts.
		try {
			if (this.cachedQueryHandler.runTailSplitQuery(this, queryOptions, queryOutput)) {
				return;
			}
			if (this.trivialQueryHandler.query(this.queryDistributions,this.evidence, this.baseEvidence, queryOptions, queryOutput)) {
				return;
			}

			if (this.shortcutQueryHandler.inferWithDecisions(this.queryDistributions, this.evidence, this.baseEvidence, queryOptions, queryOutput)) {
				return;
			}

			// tree inference starts here
			Network.validateTrialSession();

			if (queryOptions == null) {
				throw new NullPointerException("queryOptions");
			}

			if (queryOutput == null) {
				throw new NullPointerException("queryOutput");
			}
			// Stays null unless the evidence is inconsistent or the likelihood branch below
			// computes it.
			Double logLikelihood = null;
			InferenceHelper.checkCancellation(queryOptions);
			if (this.needsReset) {
				this.needsReset = false;
			}
			// rebuild the cached structures if the network changed
			if (this.needsRebuild) {
				// Rebuilds before any cached array is used below, so indices match the network's
				// current nodes.
				this.initialize();
			}

			queryOutput.reset();

			// get evidence as a variable list
			this.evidence.getVariables(this.variableIndexState.variables);
			this.variableIndexState.count = this.evidence.size();

			// Latest time the query must reach, taken from the evidence times and the terminal
			// time option.
			Integer maximumTime = InferenceHelper.computeMaxTime(this.evidence, this.variableIndexState.variables, this.variableIndexState.count, queryOptions.getTerminalTime());

			ValueHolder<Boolean> inconsistent = new ValueHolder<Boolean>();
			Evidence workingEvidence = InferenceHelper.propagateEvidence(this.network, this.evidence, this.workEvidence,
					inconsistent, this.variableIndexState.variables, this.variableIndexState.count);

			// Negative infinity also makes the likelihood branch below skip the coverage check and
			// keep this value, unless the evidence is empty under SUM.
			if (inconsistent.value) {
				logLikelihood = Double.NEGATIVE_INFINITY;
			}

			InferenceHelper.checkCancellation(queryOptions);

		
			List<Distribution> distributions = new ArrayList<Distribution>(this.queryDistributions.size());
			Map<Distribution, Distribution> mapping = new HashMap<Distribution, Distribution>();
	        // scratch lists used to hold/group query/evidence variable states
			VariableContextList remainingQueryVariables = new VariableContextList(1);
			VariableContextList evidenceVariables = new VariableContextList(1);
			VariableContextList removedEvidenceVariables = new VariableContextList(1);

			boolean needsRetraction = false;
			boolean queryLogLikelihood = false;
			for (int i = 0; i < this.queryDistributions.size(); ++i) {
				QueryDistribution query = this.queryDistributions.get(i);
				if (query.getIsEnabled()) {
					// Cleared so that the loop after conflict can fill it for queries that request
					// it and were not given a value during this query.
					query.setLogLikelihood(null);
					InferenceHelper.validateQuery(query.getDistribution(), this.evidence, queryOptions, false);
					if (InferenceHelper.needsRetraction(query.getDistribution(), queryOptions, this.evidence)) {
				        Flag flag = new Flag();
				        // The boolean is wrapped so the helper can update the shared
				        // needsRetraction value across loop iterations.
				        flag.flag = needsRetraction;
						InferenceHelper.queryWithRetraction(query, queryOptions, this.eliminationInference, this.eliminationOptions, this.eliminationOutput, this.evidence, this.scratchEvidence, flag);
						needsRetraction = flag.flag;
					} else {
						// Only queries outside the retraction path set this, so it controls both
						// the coverage set and the per-query likelihood loop.
						if (query.getQueryLogLikelihood()) {
							queryLogLikelihood = true;
						}

						// A true result means the distribution was settled here and needs no
						// propagation.
						if (!InferenceHelper.setScalarDistribution(query.getDistribution())) {
							Variable target = query.getDistribution().getSortedVariables().get(0).getVariable();
							if (target.getNode().getNetwork() != this.network) {
								throw new IllegalStateException(String.format("Variable [%s] does not belong to network [%s]", target.getName(), this.network.getName()));
							}
							if (!InferenceHelper.trySingleNodeQuery(query.getDistribution(), workingEvidence, this.network, queryOptions.getPropagation())) {
	                            PairHolder<Distribution, Boolean> outval = new PairHolder<Distribution, Boolean>();
								 // Splits the query's variables by whether they carry evidence.
								 // Without evidence, the original distribution is propagated; with
								 // evidence on every variable, it is filled straight from the
								 // evidence; otherwise a reduced distribution over the remaining
								 // variables is propagated and mapped back after propagation.
								 boolean hasEvidence = InferenceHelper.splitEvidenceVariables(query.getDistribution(), workingEvidence, remainingQueryVariables, evidenceVariables, removedEvidenceVariables, outval);
                                Distribution reducedDistribution = outval.first;
                                boolean allEvidence = outval.second;
								if (hasEvidence) {
									if (allEvidence) {
										InferenceHelper.setEvidenceDistribution(query.getDistribution(), workingEvidence);
				        			}
				        			else
				        			{
				        				mapping.put(query.getDistribution(), reducedDistribution);
				        				distributions.add(reducedDistribution);
				        			}
								} else {
									distributions.add(query.getDistribution());
								}
							}
						}
		        	}
				}
			}

			// sort the distributions by their latest (time, topological order) key
			if (distributions.size() > 1) {
				// Keys each distribution by the largest (time, topological position) key among its
				// variables and sorts in ascending key order; computeDistributions walks the list
				// from its end, so distributions with the largest key drive propagation first.
				Collections.sort(distributions, new Comparator() {
					@Override
					public final int compare(Object o1, Object o2) {
						Distribution distX = (Distribution) o1;
						Distribution distY = (Distribution) o2;
						TimeOrderKey maxX = null;
						for (VariableContext varCtx : distX.getSortedVariables()) {
							TimeOrderKey key = new TimeOrderKey(varCtx.getTime(), nodeOrderIndex[varCtx.getVariable().getNode().getIndex()]);
							if (maxX == null) {
								maxX = key;
							}
							else if (key.compareKeys(maxX) > 0) {
								maxX = key;
							}
						}

						// ... now for second distribution.
						TimeOrderKey maxY = null;
						for (VariableContext varCtx : distY.getSortedVariables()) {
							TimeOrderKey key = new TimeOrderKey(varCtx.getTime(), nodeOrderIndex[varCtx.getVariable().getNode().getIndex()]);
							if (maxY == null) {
								maxY = key;
							}
							else if (key.compareKeys(maxY) > 0) {
								maxY = key;
							}
						}
						return  maxX.compareKeys(maxY);
					}
				});
			}


	        // determine whether we need to calculate the likelihood
            HashSet<Integer> coverage = null;
            // Coverage is tracked whenever any caller wants a likelihood: the output, the conflict
            // value or a single query distribution.
            boolean needsCoverage = queryOptions.getLogLikelihood() || queryOptions.getConflict() || queryLogLikelihood;
            if (needsCoverage)
            {
                coverage = new HashSet<Integer>();
            }
            ValueHolder<Double> loglikelihoodCopy = new ValueHolder<Double>();

			this.computeDistributions(distributions, queryOptions, maximumTime, workingEvidence, needsCoverage, coverage, loglikelihoodCopy);
			Double propagatedLogLikelihood = loglikelihoodCopy.value;

			// copy the evidence back into the original distributions
			for (Map.Entry<Distribution, Distribution> entry : mapping.entrySet()) {
				// Writes each reduced result back into the caller's original distribution,
				// combined with the evidence values that were split off.
				InferenceHelper.copyEvidenceIntoDistribution(entry.getKey(), entry.getValue(), workingEvidence);
			}

			// compute the log likelihood
			if (needsCoverage) {
				// With no evidence under SUM, the likelihood is log(1) = 0 and no coverage check
				// is needed.
				if (this.evidence.size() == 0 && queryOptions.getPropagation() == PropagationMethod.SUM) {
					// log(1) = 0.0
					logLikelihood = 0.0;
				} else if (logLikelihood == null) {
                	// Fills coveredFlags and coveredIndices with the evidence node-times whose
                	// factors the likelihood must include.
                	InferenceHelper.collectQueryNodes(this.evidence, this.variableIndexState.variables, this.variableIndexState.count, maximumTime,  this.coveredFlags, this.coveredIndices, this.network, queryOptions.getPropagation());
            		// the accumulated value can be reused if every node was covered during propagation
            		boolean allCovered = true;
            		for (int i = 0; i < this.coveredFlags.count; i++) {
            			if (!coverage.contains(InferenceHelper.nodeIndex(this.coveredFlags.nodes[i], this.coveredIndices.values[i], this.network.getNodes().size()))) {
            				allCovered = false;
            				break;
            			}
            		}
            		if (allCovered) {
	                	logLikelihood = propagatedLogLikelihood.doubleValue();
	            	}
	            	else
	            	{
						// Some evidence node-time was not reached by the first propagation, so the
						// likelihood is computed again over exactly those node-times with a fresh
						// cache.
						logLikelihood = InferenceHelper.computeLogLikelihood(this.network, queryOptions, this.clusterPropagator, workingEvidence, new FactorCache(this.network.getNodes().size()), this.coveredFlags.nodes, this.coveredIndices.values, this.coveredFlags.count, maximumTime, true);
	                }
				}
            }

            if (queryOptions.getLogLikelihood()) {
				queryOutput.setLogLikelihood(logLikelihood);
				queryOutput.getLogLikelihood().doubleValue();
			}
			// if requested calculate the conflict
			if (queryOptions.getConflict()) {
				// Conflict is derived from the same log likelihood value set above.
				queryOutput.setConflict(this.conflictCalculator.calculateConflict(logLikelihood, this.evidence, this.variableIndexState.variables, this.variableIndexState.count, queryOptions));
			}

			// set the likelihood on all affected distributions
			if (queryLogLikelihood) {
				for (int i = 0; i < this.queryDistributions.size(); ++i) {
					QueryDistribution query = this.queryDistributions.get(i);
					if (query.getIsEnabled()) {
						// Queries whose likelihood was already set earlier in this query keep that
						// value.
						if (query.getQueryLogLikelihood() && (query.getLogLikelihood() == null)) {
							query.setLogLikelihood(logLikelihood);
						}
					}
				}
			}

			if (this.distributionStateTracker == null) {
				this.distributionStateTracker = new ComparisonQueryRunner(this.network,new RelevanceTreeInferenceFactory());
			}
			this.distributionStateTracker.runComparisonQueries(this.queryDistributions, queryOptions, this.baseEvidence);
		}
		finally {
			this.variableIndexState.clear();
			this.coveredNodes.clear();
			this.coveredFlags.clear();
		}
    }


    /**
     * Answers each pending distribution by tree propagation and sends those it cannot answer to
     * variable elimination. The accumulated log likelihood is written to loglikelihood, which is
     * 0.0 before summing when allowed and null otherwise.
     */
    private void computeDistributions(
    		List<Distribution> pending, QueryOptions options, Integer queryTime, Evidence workingEvidence,
            boolean allowLikelihood, HashSet<Integer> coverage, ValueHolder<Double> loglikelihood) throws InconsistentEvidenceException {
        if (allowLikelihood) {
			loglikelihood.value = 0.0;
        } else {
			loglikelihood.value = null;
        }

        boolean loglike = allowLikelihood;
        // A set of still-unanswered distributions; one propagation may answer several of them, and
        // those are skipped when the loop reaches them.
        HashSet<Distribution> pendingSet = new HashSet<Distribution>(pending);
        List<Distribution> failure = new ArrayList<Distribution>();
        // several queries may be answered by a single propagation
        DistributionList complete = new DistributionList(10);

		// Walks from the end of the sorted list, so the first propagation starts from the
		// distribution with the largest key; the loop stops early once every distribution is
		// answered.
		for (int i = pending.size() - 1; i >= 0 && pendingSet.size() != 0; --i) {
            Distribution distribution = pending.get(i);
            if (pendingSet.contains(distribution)) {
                // Resets the counts only, reusing the backing arrays for this distribution's
                // node-time pairs.
                this.coveredNodes.count = 0;
                this.coveredNodeIndices.count = 0;
				InferenceHelper.forEachChangedNodeTime(distribution.getSortedVariables(), new PairConsumer() {
					@Override
					public void accept(Object p1, Object p2) {
						Node n = (Node)p1;
						Integer time = (Integer)p2;
						coveredNodes.add(n);
						coveredNodeIndices.add(time);
					}
				});
				// Propagation must reach the later of the query's maximum time and this
				// distribution's own maximum time.
				Integer maxtime = InferenceHelper.maxTime(queryTime, InferenceHelper.maxTimeOfDistribution(distribution,options.getTerminalTime()));

                FactorCache cache = new FactorCache(this.network.getNodes().size());
                cache.complete = true;

                FactorAccumulator accumulator = new FactorAccumulator(workingEvidence, cache, this.network.getNodes().size());
                // The CoverageRecorder is given loglike, which is true only on the first pass, so
                // coverage is recorded just once and a repeated node-time throws.
                this.clusterPropagator.propagate(this.coveredNodes.nodes,
                		this.coveredNodeIndices.values, this.coveredNodes.count, maxtime, options, this.evidence, null, false,
                		new CoverageRecorder(this, accumulator, loglike, coverage), false);

                if (loglike) {
					// First term of the likelihood: the log likelihood of the factors the
					// accumulator multiplied in.
					loglikelihood.value = loglikelihood.value + accumulator.getLogLikelihood();
                }
				InferenceHelper.checkCancellation(options);

                Distribution[] scratchDistributions = new Distribution[accumulator.getFactorCount()];
                accumulator.copyFactors(scratchDistributions);

				MessagePassing view = RelevanceTreeInference.createPropagationResult(this.network, workingEvidence, scratchDistributions, scratchDistributions.length, cache, loglike, options.getPropagation());

                // Indexes the propagation result by node so that each pending distribution's
                // variables can be matched to a factor.
                DistributionLookup finder = new DistributionLookup(this.network.getNodes().size(),view);
                if (loglike) {
                    // Second term: the normalizer of the message tree, added only on the first
                    // pass.
                    loglikelihood.value = loglikelihood.value + view.normalizer;
                }

                complete.count = 0;
                // the likelihood is only accumulated on the first pass
                loglike = false;
                // now for each pending distribution
                for (Distribution query : pendingSet) {
					Distribution found = finder.find(query.getSortedVariables());
                    if (found != null) {
						query.marginalize(found, options.getPropagation());

						InferenceHelper.normalizeTable(query.getTable(), options);
						complete.add(query);
                    }
                }

                // Removal happens after the loop because removing from pendingSet while iterating
                // over it would throw ConcurrentModificationException; slots are nulled so that
                // complete holds no stale references.
                for (int j = 0; j < complete.count; ++j) {
                    pendingSet.remove(complete.items[j]);
                    complete.items[j] = null;
                }

                // distributions not answered here are computed later with variable elimination
                if (pendingSet.contains(distribution)) {
                    failure.add(distribution);
                    pendingSet.remove(distribution);
                }
            }
        }

        // Every distribution must by now be either answered or moved to failure.
        if (pendingSet.size() > 0) {
			throw new IllegalStateException("Not all queries were computed.");
        }

		// send the failed computations to variable elimination in one query
        if (failure.size() > 0) {
            // Cleared first so the batch contains only this query's failed distributions.
            this.eliminationInference.getQueryDistributions().clear();

            for (Distribution distribution : failure) {
                QueryDistribution q = this.eliminationInference.getQueryDistributions().add(distribution);
                // No comparison is run on these, since they are only intermediate results of the
                // outer query.
                q.setComparison(QueryComparison.NONE);
            }
            InferenceHelper.copyOptions(options, this.eliminationOptions, true);
            // The outer query computes likelihood and conflict itself, so the batch must not
            // compute them again.
            this.eliminationOptions.setLogLikelihood(false);
            this.eliminationOptions.setConflict(false);
            this.eliminationInference.setEvidence(this.evidence);
            this.eliminationInference.setBaseEvidence(this.baseEvidence);

            this.eliminationInference.query(this.eliminationOptions, this.eliminationOutput);
            // make sure cancellation didn't stick
            this.eliminationOptions.setCancellation(null);
            this.eliminationInference.getQueryDistributions().clear();
        }

    }

	/**
	 * Builds lookup tables over the flat factors, runs a belief propagation search over them and
	 * returns the message tree. When likelihood is allowed, the tree's normalizer is also set from
	 * the pass's log likelihood and its parentless roots.
	 */
	private static MessagePassing createPropagationResult(Network network, Evidence evi, Distribution[] flatfactors, int factorCount, FactorCache cache, boolean allowLikeliood, PropagationMethod propagation) {
        // create lookup tables
		QuadHolder<int[][],Map,NodeList,IntegerList> result = new QuadHolder<int[][],Map,NodeList,IntegerList>();
		InferenceHelper.buildIndexMaps(network, flatfactors, factorCount, result);
        int[][] offsets = result.first;
        Map indexMap = result.second;
        NodeList finalNodesA = result.third;
        IntegerList finalNodesB = result.fourth;

        // State count per node in finalNodesA, used by the search along with the task offsets.
        int[] stateCount = InferenceHelper.computeStateCounts(finalNodesA.count, finalNodesA.nodes);

        ProcessState[] tasks;
        //determine if we have Gaussian
        boolean hasGaussian = false;
        // The task states depend on whether any factor is conditional linear Gaussian.
        for (Distribution f : flatfactors) {
            if (f instanceof CLGaussian) {
                hasGaussian = true;
                break;
            }
        }
		PairHolder<ProcessState[],int[]> pair = new PairHolder<ProcessState[],int[]>();
        InferenceHelper.computeTaskStates(finalNodesA.count, flatfactors, hasGaussian, network.getNodes().size(), indexMap, evi, pair);
        tasks = pair.first;
        int[] values = pair.second;

        // The first callback maps a factor index to its factor; the second fills a node-time
        // holder for a variable task from the parallel lists finalNodesA and finalNodesB.
        BeliefPropagationPass pass = new BeliefPropagationPass(network, new UnaryFunction() {
			@Override
			public final Object apply(Object p1) {
				return flatfactors[((Integer)p1)];
			}
        }, new PairConsumer() {
			@Override
			public void accept(Object p1, Object p2) {
				PairHolder<Node, Integer> nodeTime = (PairHolder<Node, Integer>) p2;
				Integer variableTask = (Integer)p1;
				nodeTime.first = finalNodesA.nodes[variableTask];
				nodeTime.second = finalNodesB.values[variableTask];
			}
        }, evi, tasks, cache, indexMap, propagation);

        InferenceHelper.runSearch(offsets, finalNodesA.count, tasks, values, stateCount, pass);

        MessagePassing resultFactor = pass.getResult();
        if (allowLikeliood) {
			resultFactor.normalizer = pass.getLogLikelihood();
			// Adds the log of each parentless root's total mass: a root table [0.2, 0.3] adds
			// log(0.5) ≈ -0.693 under SUM and log(0.3) ≈ -1.204 under MAX, where the largest entry
			// stands in for the sum.
			for (MessageNode root : resultFactor.roots) {
				if (root.parent == null) {
					if (propagation == PropagationMethod.MAX) {
						Table table = root.distribution.getTable();
						double tmp = table.get(0); 
						for (int i = 1; i < table.size(); i++) {
							tmp = Math.max(tmp, table.get(i));
						}
						resultFactor.normalizer = resultFactor.normalizer + Math.log(tmp);
						continue;
					}
					double sum =  root.distribution.getTable().sum();
					resultFactor.normalizer = resultFactor.normalizer + Math.log(sum);
				}
			}
        }
        // The normalizer is read from the root tables before propagate runs over the tree.
        resultFactor.propagate(propagation);
        return resultFactor;
    }
}
