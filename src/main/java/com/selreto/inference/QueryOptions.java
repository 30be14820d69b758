package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.PropagationMethod;

/**
 * Options to configure an inference query.
 */
public interface QueryOptions {
	/**
	 * Gets a value indicating whether the query calculates the log likelihood during inference.
	 */
	boolean getLogLikelihood();

	void setLogLikelihood(boolean value);

	/**
	 * Gets the propagation method.
	 * @see PropagationMethod
	 */
	PropagationMethod getPropagation();
	void setPropagation(PropagationMethod value);

	/**
	 * Gets the decision algorithm.
	 * @see DecisionAlgorithm
	 */
	DecisionAlgorithm getDecisionAlgorithm();

	void setDecisionAlgorithm(DecisionAlgorithm value);

	/**
	 * Gets a value indicating whether the query calculates conflict during inference.
	 */
	boolean getConflict();

	void setConflict(boolean value);


	/**
	 * Gets or sets how query evidence is treated; RelevanceTreeQueryOptions defaults it to
	 * RETAIN_QUERY_EVIDENCE.
	 */
	QueryEvidenceMode getQueryEvidenceMode();
	void setQueryEvidenceMode(QueryEvidenceMode value);
	
	/**
	 * Gets the cancellation object that can be used to cancel the next query.
	 */
	Cancellation getCancellation();
	void setCancellation(Cancellation value);

	/**
	 * Gets the terminal time for temporal inference.
	 */
	Integer getTerminalTime();

	/**
	 * Null means no terminal time; RelevanceTreeInference passes this value when computing the
	 * maximum time of the evidence and of each distribution.
	 */
	void setTerminalTime(Integer value);

}
