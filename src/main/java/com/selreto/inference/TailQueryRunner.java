package com.selreto.inference;

import com.selreto.CLGaussian;
import com.selreto.Distribution;
import com.selreto.HeadTail;
import com.selreto.Table;
import com.selreto.VariableContext;
import com.selreto.VariableValueType;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class for running tail queries.
 */
final class TailQueryRunner {

	private Inference engine;
	private InferenceFactory factory;
	private ComparisonQueryRunner comparisons;

	public TailQueryRunner(InferenceFactory factory) {
		this.factory = factory;
	}

	/**
	 * Returns false when no query was split and nothing was run; true after split results are
	 * passed back.
	 */
	public final boolean runTailSplitQuery(Inference innerQuery, QueryOptions options, QueryOutput output) throws InconsistentEvidenceException {

		// The scan runs only until the engine exists; after that the split loop below returns
		// false when no query has tail variables.
		if (engine == null) {
			// determine if we need to build any split queries

			boolean needToSplit = false;

			for(QueryDistribution query : innerQuery.getQueryDistributions()){

				if (!query.getIsEnabled()) {
					continue;
				}

				Distribution distribution = query.getDistribution();
				for (VariableContext var : distribution.getSortedVariables()) {
					if (var.getHeadTail() == HeadTail.TAIL) {
						needToSplit = true;
						break;
					}
				}

				if (needToSplit) {
					break;
				}
			}

			if (!needToSplit) {
				return false;
			}

			// lazily create the inference engine
			engine = factory.createInferenceEngine(innerQuery.getNetwork());
		}


		// Cleared on every call, so queries from the previous call are not rerun.
		engine.getQueryDistributions().clear();

		List<TailQuerySplit> overlapList = null;

		for(QueryDistribution query : innerQuery.getQueryDistributions()){
			if (!query.getIsEnabled()) {
				continue;
			}

			List<VariableContext> tailVariables = new ArrayList<VariableContext>();

			//get distribution for tail variables
			Distribution distribution = query.getDistribution();

			boolean hasContinuous = false;
			boolean tailContinuous = false;
			for(VariableContext var : distribution.getSortedVariables()){
				boolean isContinuousVar = var.getVariable().getValueType() == VariableValueType.CONTINUOUS;

				if (isContinuousVar){
					hasContinuous = true;
				}
				if (var.getHeadTail() == HeadTail.TAIL) {
					tailVariables.add(var);

					if (isContinuousVar) {
						tailContinuous = true;
					}
				}
			}

			// without tail variables the query is run as it is
			if (tailVariables.size() == 0) {
				// Queries without tail variables still run on this engine alongside the split
				// ones.
				engine.getQueryDistributions().add(query);
				continue;
			}

			// We need an additional query so that we can keep the inner query of whatever type it is.
			QueryDistribution query2;

			// Every variable becomes a head in the split query; CLGaussian if any variable is
			// continuous.
			if (hasContinuous)
			{
				query2 = new QueryDistribution(
						new CLGaussian(distribution.getSortedVariables(), HeadTail.HEAD));
			} else {
				query2 = new QueryDistribution(
						new Table(distribution.getSortedVariables(), HeadTail.HEAD));
			}

			Distribution tail;

			// The tail distribution depends only on whether a tail variable is continuous.
			if (tailContinuous) {
				tail = new CLGaussian(tailVariables,HeadTail.HEAD);
			} else {
				tail = new Table(tailVariables,HeadTail.HEAD);
			}

			if (overlapList == null) {
				overlapList =new ArrayList<TailQuerySplit>();
			}

			TailQuerySplit overlap = new TailQuerySplit();

			overlapList.add(overlap);
			overlap.splitQuery = query2;
			// Disabled queries are skipped above, so this is always true.
			overlap.splitQuery.setIsEnabled(query.getIsEnabled());
			overlap.splitQuery.setLogLikelihood(query.getLogLikelihood());
			overlap.splitQuery.setQueryLogLikelihood(query.getQueryLogLikelihood());

			overlap.originalQuery = query;
			overlap.tailDistribution = tail;

			engine.getQueryDistributions().add(overlap.splitQuery);
		}

		if(overlapList == null){
			return false;
		}

		// Copied on each call, so the second engine sees the current evidence and base evidence.
		engine.getEvidence().copy(innerQuery.getEvidence());
		engine.setBaseEvidence(innerQuery.getBaseEvidence());

		engine.query(options, output);

		// Each split result is passed back to its original query through the tail distribution,
		// and only then compared, so the comparison is between conditional distributions.
		QueryDistributionCollection originals = new DefaultQueryDistributionCollection(innerQuery.getNetwork());
		for(TailQuerySplit overlap : overlapList){
			// pass the split variables through to the tail variables
			InferenceHelper.passMessage(overlap.splitQuery, overlap.tailDistribution, overlap.originalQuery);
			originals.add(overlap.originalQuery);
		}
		if (comparisons == null) {
			comparisons = new ComparisonQueryRunner(innerQuery.getNetwork(), factory);
		}
		comparisons.runComparisonQueries(originals, options, innerQuery.getBaseEvidence());

		return true;
	}
}
