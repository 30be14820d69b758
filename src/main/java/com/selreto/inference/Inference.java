package com.selreto.inference;

import com.selreto.Network;

/**
 * An inference engine bound to a network.
 */
public interface Inference {

	/** The network that the instance is bound to.
	 *
	 * @return (Network)
	 */
	Network getNetwork();

	/** An instance of an Evidence to be used with the Inference.
	 *
	 * @return (Evidence)
	 */
	Evidence getEvidence();

	/**
	 * The shown implementation rejects null.
	 */
	void setEvidence(Evidence value);

	/** An optional instance which contains evidence to be used as the baseline, to compare against the current Evidence.
	 *
	 * @return (Evidence)
	 */
	Evidence getBaseEvidence();

	/**
	 * May be null; the shown implementation accepts null, and comparison queries then get a null
	 * baseline.
	 */
	void setBaseEvidence(Evidence value);

	/** The collection of query distributions calculated during a query.
	 *
	 * @return (QueryDistributionCollection)
	 */
	QueryDistributionCollection getQueryDistributions();

	void setQueryDistributions(QueryDistributionCollection value);

	/** Used to query the network.
	 *
	 * When this method completes, the results can be accessed using the query distributions.
	 *
	 * @param queryOptions (QueryOptions) The options for the query.
	 * @param queryOutput (QueryOutput) Receives the results of the query.
	 * @throws InconsistentEvidenceException
	 */
    void query(QueryOptions queryOptions, QueryOutput queryOutput) throws InconsistentEvidenceException;

}
