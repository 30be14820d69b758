/*
 * Names the decision-handling algorithms a query can select; LikelihoodSamplingQueryOptions
 * defaults to DEFAULT.
 */
package com.selreto.inference;

public enum DecisionAlgorithm {
	SINGLE_POLICY_UPDATING,
	NONE,
	DEFAULT
}
