/*
 * Runs a second, baseline query so that enabled queries asking for a comparison or a distance can
 * be measured against it. Each qualifying distribution is copied, and the copy is registered on a
 * secondary inference engine that is created lazily and reused across calls. That engine is
 * queried once with the given evidence and with the caller's evidence mode and terminal time. Each
 * original then gets its Kullback-Leibler distance, and its table entries (and CL Gaussian means,
 * covariances and weights) are overwritten in place by their difference from, or ratio to, the
 * baseline copy.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.NotInDomainException;
import com.selreto.PropagationMethod;
import com.selreto.statistics.KullbackLeibler;
import com.selreto.statistics.LogarithmBase;

import java.util.HashMap;
import java.util.Map;

/**
 * Helper class to run comparison queries.
 */
final class ComparisonQueryRunner {
	
	private Network network;
	private InferenceFactory factory;
	/**
	 * Secondary engine, options and output are built together on first need and kept for later
	 * calls; the engine's query list is emptied at the start and end of each run that has work.
	 */
	private Inference inference;
	private QueryOptions options;
	private QueryOutput output;

	public ComparisonQueryRunner(Network network, InferenceFactory factory) {
		this.network = network;
		this.factory = factory;
	}

	/**
	 * The originals must already hold the main query's results, because they are compared and
	 * overwritten in place against the baseline computed here.
	 */
	public final void runComparisonQueries(QueryDistributionCollection queryCollection, QueryOptions originalOptions, Evidence evidence) throws InconsistentEvidenceException {
	
		// Stays null until the first qualifying query, so a run with nothing to compare returns
		// without touching or creating the engine.
		Map<QueryDistribution, Distribution> diffQueries = null;
	
		
		for(int queryIndex=0;queryIndex<queryCollection.size();queryIndex++){
			QueryDistribution queryDistribution = queryCollection.get(queryIndex);
			
			if (!queryDistribution.getIsEnabled()) {
				continue;
			}

			
			if (queryDistribution.getComparison() == QueryComparison.NONE && queryDistribution.getQueryDistance() == QueryDistance.NONE) {
				continue;
			}
	
			Distribution distribution = queryDistribution.getDistribution();
	
			// A distribution with no variables has nothing to compare, so it is skipped even if a
			// comparison was requested.
			if (distribution.getSortedVariables().size() == 0) {
				// no need for difference query
				continue;
			}
	
			// The copy receives the baseline result, while the original keeps the main query's
			// result for the comparison below.
			Distribution diffDistribution = distribution.copy();
	
			if (diffQueries == null) {
				if (this.inference == null) {
					this.inference = factory.createInferenceEngine(network);
					this.options = factory.createQueryOptions();
					this.output = factory.createQueryOutput();
				}
				
				// Clears copies left on the reused engine so only this run's copies are queried.
				this.inference.getQueryDistributions().clear();
				
				diffQueries = new HashMap<QueryDistribution,Distribution>();
			}
	
			this.inference.getQueryDistributions().add(diffDistribution);
			
			diffQueries.put(queryDistribution,diffDistribution);
		}
	
		if (diffQueries == null) {
			return;
		}
	
		// Checked only after at least one qualifying query is found, so max propagation with no
		// comparison or distance queries passes silently.
		if (originalOptions.getPropagation() == PropagationMethod.MAX) {
			throw new UnsupportedOperationException("Comparison queries and distance queries are not supported with max propagation (Most Probable Explanation, MPE).");
		}

		// Only the evidence mode and terminal time are taken from the caller; every other setting
		// comes from the factory's defaults.
		options.setQueryEvidenceMode(originalOptions.getQueryEvidenceMode());
		
		// Null evidence means the baseline is computed with all evidence cleared from the engine.
		if (evidence != null) {
			this.inference.getEvidence().copy(evidence);
		} else {
			this.inference.getEvidence().clear();
		}

		options.setTerminalTime(originalOptions.getTerminalTime());

		this.inference.query(options, output);

		for(Map.Entry<QueryDistribution,Distribution> kv : diffQueries.entrySet()) {
			QueryDistribution key = kv.getKey();
			
			Distribution distribution = key.getDistribution();
			Distribution diff = kv.getValue();

			// The CL Gaussian pass below runs only when the original is a CLGaussian, and it then
			// reads means, covariances and weights from the copy as well.
			CLGaussian clState = distribution instanceof CLGaussian ? (CLGaussian)distribution : null;
			CLGaussian clDiff = diff instanceof CLGaussian ? (CLGaussian)diff : null;

			switch (key.getQueryDistance()){
			case NONE:
				key.setDistance(null);
				break;
			case K_L_DIVERGENCE:

				try {
					// Computed before the comparison step overwrites the original, so the distance
					// uses the unmodified result; the baseline copy is the first argument and the
					// natural log is used.
					double distance = KullbackLeibler.divergence(diff, distribution, LogarithmBase.NATURAL);
					key.setDistance(distance);
				} catch (NotInDomainException e) {
					// A NotInDomainException leaves the distance null instead of failing the whole
					// run.
					key.setDistance(null);
				}
				break;
			default:
				throw new UnsupportedOperationException();
			}
			
			// Example for one entry with a = 0.3 and b = 0.2: DIFFERENCE stores 0.1 and LIFT
			// stores 1.5.
			if(key.getComparison() != QueryComparison.NONE){
				
				for (int stateIdx = 0; stateIdx < distribution.getTable().size(); stateIdx++) {
					
					// compare the output with the diff value
					double a = distribution.getTable().get(stateIdx);
					double b = diff.getTable().get(stateIdx);
					
					distribution.getTable().set(stateIdx,applyComparison(a, b, key.getComparison()));

					if (clState != null) {
						// Means are indexed by state and continuous head variable, covariances by
						// head pairs, and weights by head and tail variable.
						for (int tail = 0; tail < clState.getSortedContinuousHead().size(); tail++) {
							// compare the output with the diff value
							clState.setMean(stateIdx, tail, applyComparison(clState.getMean(stateIdx, tail),clDiff.getMean(stateIdx, tail), key.getComparison()));

							for (int comp = 0; comp < clState.getSortedContinuousHead().size(); comp++) {
								clState.setCovariance(stateIdx, tail, comp, applyComparison(clState.getCovariance(stateIdx, tail, comp),clDiff.getCovariance(stateIdx, tail, comp), key.getComparison()));
							}

							for (int comp2 = 0; comp2 < clState.getSortedContinuousTail().size(); comp2++) {
								clState.setWeight(stateIdx, tail, comp2, applyComparison(clState.getWeight(stateIdx, tail, comp2),clDiff.getWeight(stateIdx, tail, comp2), key.getComparison()));
							}
						}
					}
				}
			}
		}
	
		// Removes the copies so they do not stay registered on the reused engine.
		this.inference.getQueryDistributions().clear();
	}
	
	/**
	 * The caller only passes DIFFERENCE or LIFT, since NONE is filtered out first; LIFT divides in
	 * double arithmetic, so b = 0 gives an infinity, or NaN when a is also 0.
	 */
	private static double applyComparison(double a, double b, QueryComparison comparison){

		switch(comparison){
		case DIFFERENCE:
			return a - b;
		case LIFT:
			return a / b;
		default:
			throw new UnsupportedOperationException();
		}
	}
}
