/*
 * Answers network queries by drawing weighted samples with the evidence held fixed, then
 * accumulating those samples into the query distributions. A query is first offered to the
 * tail-split and decision handlers. Only if neither takes it does query validate the options,
 * rebuild the sampler if it was flagged stale, and sort each enabled query distribution into
 * retraction, direct or sampled handling. The sampled distributions share one loop of draws driven
 * by a single seeded Random, and the draws' log weights also give the log-likelihood estimate.
 * Results are then finished, copied over from temporary split distributions, and compared against
 * the base evidence.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.InvalidNetworkException;
import com.selreto.Network;
import com.selreto.PropagationMethod;
import com.selreto.data.sampling.DataSampler;
import com.selreto.data.sampling.DataSamplingOptions;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

/**
 * Likelihood sampling inference algorithm.
 */
public final class LikelihoodSamplingInference implements Inference {
	private Network network;
	private QueryDistributionCollection queryDistributions;
	/**
	 * Evidence read by query; it can be replaced through setEvidence, which rejects null.
	 */
	private Evidence evidence;
	/**
	 * Reused on every draw: takeSample overwrites it, and its log weight and values are read
	 * before the next draw.
	 */
	private DefaultEvidence sampleEvidence;
	/**
	 * May stay null; it is passed as is to the comparison runner at the end of query.
	 */
	private Evidence baseEvidence;
    /**
     * Routes queries that involve decisions; if it reports the query handled, query returns before
     * any sampling.
     */
    private DecisionInference structureHelper;
	/**
	 * Computes the conflict output from the log-likelihood and the evidence variables.
	 */
	private ConflictCalculator dataHelper;
	/**
	 * Created the first time it is needed, at the end of query, and kept for later calls.
	 */
	private ComparisonQueryRunner conflictHelper;
	private DataSampler dataSampler;
	/**
	 * Shared across queries; query rewrites its sequence length each time from the time horizon.
	 */
	private DataSamplingOptions samplingOptions = new DataSamplingOptions();
    private com.selreto.inference.TailQueryRunner factoryHelper = new TailQueryRunner(new LikelihoodSamplingInferenceFactory());
	/**
	 * Built lazily, with its own options, output and evidence, for query distributions that need
	 * evidence retracted.
	 */
	private LikelihoodSamplingInference nestedInference;
	private LikelihoodSamplingQueryOptions nestedQueryOptions;
	private LikelihoodSamplingQueryOutput nestedQueryOutput;
	private VariableContextList tempNodesA = new VariableContextList(4);
	/**
	 * Scratch lists handed to splitEvidenceVariables; they hold data only during one query and are
	 * emptied in query's finally block.
	 */
	private VariableContextList tempNodesB = new VariableContextList(4); // for split
	private VariableContextList tempNodesC = new VariableContextList(4); // for split
	private VariableContextList tempNodesD = new VariableContextList(4); // for split
	/**
	 * Receives the evidence variables on each query; its capacity is the network's variable count,
	 * set when the sampler is initialized.
	 */
	private VariableList variableState;
    /**
     * Set through the package-private mark methods and checked at the start of the next sampled
     * query, so the sampler is rebuilt lazily rather than on every change.
     */
    private boolean structureChanged, dataChanged;

	public LikelihoodSamplingInference(Network network) {

		if (network == null) {
			throw new NullPointerException("network");
		}

		this.network = network;

		// The caller-visible evidence and the scratch evidence the sampler writes each draw into
		// are separate objects.
		this.evidence = new DefaultEvidence(this.network);

        sampleEvidence = new DefaultEvidence(this.network);

        new InferenceResetMonitor(this.network, this);

        // Asks the sampler to leave no value missing, so every variable is drawn in each sample.
        samplingOptions.setMissingDataProbability(0.0);

		queryDistributions = new DefaultQueryDistributionCollection(this.network);

		dataHelper = new ConflictCalculator(this.network, new LikelihoodSamplingInferenceFactory());
        structureHelper = new DecisionInference(this.network, new LikelihoodSamplingInferenceFactory());

        // Construction fails with InvalidNetworkException on a cyclic network, because sampling
        // draws parents before their children.
        initializeSampler();
        resetDataSampler();
	}

	@Override
	public final Network getNetwork() {
		return network;
	}

	@Override
	public final Evidence getEvidence() {
		return evidence;
	}

	@Override
	public final void setEvidence(Evidence value) {
		if (value == null) {
			throw new NullPointerException();
		}
		this.evidence = value;
	}

	@Override
	public final Evidence getBaseEvidence() {
		return baseEvidence;
	}

	@Override
	public final void setBaseEvidence(Evidence value) {
		baseEvidence = value;
	}

    private void initializeSampler() {
		// Also reached from query after markStructureChanged, so a network that becomes cyclic is
		// reported at the next query.
		if (!network.isDag()) {
			throw new InvalidNetworkException("Network is not a directed acyclic graph (DAG).");
		}
        this.dataSampler = new DataSampler(network);
        // Sized again here because the variable count can change with the structure.
        this.variableState = new VariableList(network.getVariables().size());
        structureChanged = false;
    }

    private void resetDataSampler() {
        // A fresh sampler drops its predecessor's fixed data; query sets the fixed data again
        // before sampling.
        this.dataSampler = new DataSampler(network);
        dataChanged = false;
    }

    final void markStructureChanged() {
		structureChanged = true;
	}

    final void markDataChanged() {
        dataChanged = true;
    }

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

	@Override
	public final void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException {

		// The finally block clears the scratch lists even when an exception escapes mid-query.
		try {

            // tail form of query
            //
            if (factoryHelper.runTailSplitQuery(this, queryOptions, queryOutput)) {
                return;
            }

            // queries involving decisions are handled separately
            //
            if (structureHelper.inferWithDecisions(this.queryDistributions, this.evidence, baseEvidence, queryOptions, queryOutput)) {
                return;
            }

            Network.validateTrialSession();

			if (queryOptions == null) {
				throw new NullPointerException("queryOptions");
			}

			if (queryOutput == null) {
				throw new NullPointerException("queryOutput");
			}

			// Conflict and max propagation are rejected before any sampling or change of state.
			if (queryOptions.getConflict()) {
				throw new UnsupportedOperationException("This algorithm does not currently support conflict calculations.");
			}

			if (queryOptions.getPropagation() != PropagationMethod.SUM) {
				throw new UnsupportedOperationException("This algorithm does not currently support max propagation (Most probable explanation).");
			}

			InferenceHelper.checkCancellation(queryOptions);

            // Data is refreshed before structure, and a structure refresh also builds a new
            // sampler, so both flags end up cleared when both are set.
            if(dataChanged) {
                resetDataSampler();
            }

            if(structureChanged) {
                initializeSampler();
            }

            queryOutput.reset();

			// The array is sized for every network variable, so count marks how many leading
			// entries are valid.
			evidence.getVariables(variableState.variables);
			variableState.count = evidence.size();

			Integer evidenceMaxTime = InferenceHelper.computeMaxTime(evidence, variableState.variables, variableState.count, queryOptions.getTerminalTime());
			Integer distributionMaxTime = null;

			// Plain QueryOptions and QueryOutput are accepted; without the sampling-specific types
			// a random seed and 1000 samples are used, and the seed is not reported.
			LikelihoodSamplingQueryOptions likelihoodQueryOptions = (queryOptions instanceof LikelihoodSamplingQueryOptions) ? (LikelihoodSamplingQueryOptions)queryOptions : null;
			LikelihoodSamplingQueryOutput likelihoodQueryOutput = (queryOutput instanceof LikelihoodSamplingQueryOutput) ? (LikelihoodSamplingQueryOutput)queryOutput : null;
			Integer seed = null;

			if (likelihoodQueryOptions != null) {
				seed = likelihoodQueryOptions.getSeed();
			}

			if (seed == null) {
				// nextInt(Integer.MAX_VALUE) yields 0 to MAX_VALUE-1; passing the reported seed
				// back in repeats the same random stream.
				seed = new Random().nextInt(Integer.MAX_VALUE);
			}

			if (likelihoodQueryOutput != null) {
				likelihoodQueryOutput.setSeed(seed);
			}

			// One Random drives every draw in this query, so a fixed seed with unchanged inputs
			// repeats the samples.
			Random random = new Random(seed);

			int sampleCount = 1000;
			if (likelihoodQueryOptions != null) {
				if (likelihoodQueryOptions.getSampleCount() != null) {
					sampleCount = likelihoodQueryOptions.getSampleCount();
				}
			}

			// An explicit zero or negative count, such as setSampleCount(0), is rejected here; a
			// null count keeps 1000.
			if (sampleCount <= 0) {
				throw new IllegalArgumentException("Sample count must be positive");
			}

			List<Distribution> distributions = new ArrayList<Distribution>();
			List<EvidenceAccumulator> evidenceAccumulators = new ArrayList<EvidenceAccumulator>();
			// Keyed by the query's own distribution, with the temporary distribution that is
			// actually sampled into as the value.
			Map<Distribution,Distribution> temporaryToOriginal = new HashMap<Distribution,Distribution>();

			// hasRetraction is passed into each retraction call through a Flag, so the helper can
			// update it for later calls.
			boolean hasRetraction = false;
			boolean calculateLL = false;
			for (int i = 0; i < queryDistributions.size(); ++i) {
				QueryDistribution queryDistribution = queryDistributions.get(i);

				if (queryDistribution.getIsEnabled()) {

					// Cleared first so that the copy near the end can tell which log-likelihoods
					// another path filled during this query.
					queryDistribution.setLogLikelihood(null);

					InferenceHelper.validateQuery(queryDistribution.getDistribution(), evidence, queryOptions, false);

					// Distributions that need evidence retracted are answered by the nested engine
					// and never join the sampling loop.
					if (InferenceHelper.needsRetraction(queryDistribution.getDistribution(), queryOptions, evidence)) {
						if (nestedInference == null) { // lazy
							nestedInference = new LikelihoodSamplingInference(network);
							nestedQueryOptions = new LikelihoodSamplingQueryOptions();
							nestedQueryOutput = new LikelihoodSamplingQueryOutput();
						}

						Flag flag = new Flag();
						flag.flag = hasRetraction;

						InferenceHelper.queryWithRetraction(queryDistribution, queryOptions, nestedInference, nestedQueryOptions, nestedQueryOutput, evidence, nestedInference.getEvidence(), flag);

						hasRetraction = flag.flag;

					} else {

						if (queryDistribution.getQueryLogLikelihood()) {
							calculateLL = true;
						}

						// A true result from either helper means the distribution is answered
						// without sampling; only a false result from both falls through to
						// splitting.
						if (!InferenceHelper.setScalarDistribution(queryDistribution.getDistribution())) {

							if (!InferenceHelper.trySingleNodeQuery(queryDistribution.getDistribution(), evidence, network, queryOptions.getPropagation())) {
								PairHolder<Distribution,Boolean> splitResult = new PairHolder<Distribution,Boolean>();

								// Splitting separates query variables that already have evidence;
								// when all of them do, the result follows from the evidence alone,
								// and continue skips adding an accumulator.
								boolean isSplit = InferenceHelper.splitEvidenceVariables(queryDistribution.getDistribution(), evidence, tempNodesD,tempNodesB,tempNodesC, splitResult);
								Distribution temporaryDistribution = splitResult.first;
								boolean allEvidence = splitResult.second;

								if (isSplit) {
									if (allEvidence) {
										// all evidence - the result is fixed, nothing to sample
										InferenceHelper.setEvidenceDistribution(queryDistribution.getDistribution(), evidence);
										continue;
									} else {
										temporaryToOriginal.put(queryDistribution.getDistribution(), temporaryDistribution);
										distributions.add(temporaryDistribution);
									}
								} else {
									distributions.add(queryDistribution.getDistribution());
								}

								// The last entry is the distribution just added, either temporary
								// or original, which keeps distributions and evidenceAccumulators
								// aligned by index.
								Distribution lastDistribution = distributions.get(distributions.size() - 1);
								Integer maxTime = InferenceHelper.maxTimeOfDistribution(lastDistribution, queryOptions.getTerminalTime());
								distributionMaxTime = InferenceHelper.maxTime(distributionMaxTime, maxTime);
                                evidenceAccumulators.add(new EvidenceAccumulator(lastDistribution));
							}
						}
					}
				}
			}

			Integer maxTime = InferenceHelper.maxTime(evidenceMaxTime, distributionMaxTime);
			maxTime = InferenceHelper.maxTime(maxTime, queryOptions.getTerminalTime());

			// Time indexes start at zero, so a max time of 4 gives a sequence length of 5; a null
			// max time leaves the length null.
			samplingOptions.setSequenceLength(maxTime != null ? maxTime + 1 : null);
			dataSampler.setFixedData(evidence);
			int successes = 0;
			Double totalWeight = null;

			// Equals evidenceAccumulators.size(), because both lists grow together.
			int numEvidence = distributions.size();
			boolean needLL = queryOptions.getLogLikelihood() || queryOptions.getConflict() || calculateLL;

			for (int i = 0; i < sampleCount; ++i) {

				InferenceHelper.checkCancellation(queryOptions);

				try {

					// A draw that cannot match the evidence throws InconsistentEvidenceException;
					// it is skipped without counting as a success or reaching any accumulator.
					dataSampler.takeSample(sampleEvidence, random, samplingOptions);

					++successes;

					if (needLL) {
						if (totalWeight != null) {
							// Weights are combined in log space, so after the loop totalWeight is
							// the log of the summed weight of the successful draws.
							totalWeight = InferenceHelper.logSumExp(totalWeight, sampleEvidence.getLogWeight());
						} else {
							totalWeight = sampleEvidence.getLogWeight();
						}
					}

				} catch (InconsistentEvidenceException e) {
					continue; // failed to generate valid sample
				}

				for (int k = 0; k < distributions.size(); ++k) {
					evidenceAccumulators.get(k).addEvidence(sampleEvidence);
				}
			}

			// Reached only when every draw failed; a single success is enough to produce results.
			if(successes == 0) {
				throw new InconsistentEvidenceException();
			}

			Double logLikelihood = 0.0;

			if (needLL) {
                // With no evidence the log-likelihood is log 1 = 0, whatever the draws were.
                if (evidence.size() == 0) {
                    logLikelihood = 0.0; // no evidence
                } else {
                    // Dividing by sampleCount rather than successes averages over all draws, with
                    // failed draws counting as zero weight: two successes of weight 0.5 out of 4
                    // draws give log(1.0/4), about -1.386.
                    logLikelihood = totalWeight - Math.log(sampleCount);
                }
			}

			if (queryOptions.getLogLikelihood()) {
				queryOutput.setLogLikelihood(logLikelihood);
			}

			if (queryOptions.getConflict()) {
				queryOutput.setConflict(dataHelper.calculateConflict(logLikelihood, evidence, variableState.variables, variableState.count, queryOptions));
			}

			if (calculateLL) {
				// if need be copy over to queries
				//
				for (int i = 0; i < queryDistributions.size(); ++i) {
					QueryDistribution queryDistribution = queryDistributions.get(i);

					// Only enabled queries that asked for a log-likelihood and still hold the null
					// set earlier receive the shared estimate.
					if (queryDistribution.getIsEnabled() && queryDistribution.getQueryLogLikelihood() && queryDistribution.getLogLikelihood() == null) {
						queryDistribution.setLogLikelihood(logLikelihood);
					}
				}
			}

			// Accumulators are finished only after the loop, so each one has seen every successful
			// draw.
			for (int k = 0; k < numEvidence; ++k) {
				EvidenceAccumulator evidenceAccumulator = evidenceAccumulators.get(k);

				evidenceAccumulator.finish(true);
			}

			// copy across any result from temporary distributions
			//
			for (Map.Entry<Distribution, Distribution> pair : temporaryToOriginal.entrySet()) {
				InferenceHelper.copyEvidenceIntoDistribution(pair.getKey(), pair.getValue(), evidence);
			}

			if (conflictHelper == null) {
				conflictHelper = new ComparisonQueryRunner(network, new LikelihoodSamplingInferenceFactory());
			}

			// Runs last, once every primary result is in place; baseEvidence may be null.
			conflictHelper.runComparisonQueries(queryDistributions, queryOptions, baseEvidence);

		} finally {
			tempNodesA.clear();
			tempNodesB.clear();
			tempNodesC.clear();
			tempNodesD.clear();
		}
	}

}
