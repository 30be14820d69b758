/*
 * Plain mutable holder of the settings LikelihoodSamplingInference.query reads. Each setter
 * returns early when the value is unchanged and otherwise assigns it, with no validation. The
 * defaults give 1000 samples, sum propagation, retained query evidence and no seed, so each query
 * picks its own seed.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/** Options used when querying a network with LikelihoodSamplingInference.
 */
public final class LikelihoodSamplingQueryOptions implements QueryOptions, QuerySamplingOptions {
	/**
	 * Null makes query choose a fresh seed on each call and report it through a
	 * LikelihoodSamplingQueryOutput.
	 */
	private Integer seed;
	/**
	 * May be set to null, in which case query falls back to 1000; zero or negative values are
	 * rejected only when the query runs.
	 */
	private Integer sampleCount = 1000;
	private boolean logLikelihood;
	/**
	 * query throws UnsupportedOperationException when this is true.
	 */
	private boolean conflict;
	/**
	 * Passed to the max-time computations in query; may be null.
	 */
	private Integer terminalTime;
	private Cancellation cancellation = new DefaultCancellation();
	private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
	/**
	 * Any other propagation method makes query throw UnsupportedOperationException.
	 */
	private PropagationMethod propagation = PropagationMethod.SUM;
	private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;

	public LikelihoodSamplingQueryOptions() {
	}

	@Override
	public final Integer getSampleCount() {
		return sampleCount;
	}

	@Override
	public final void setSampleCount(Integer value) {
		// Null-safe equality: if both values are null, or the current value equals the new one,
		// the setter returns early; otherwise it assigns, the same result as a plain assignment.
		if (sampleCount == null) {
			if (value == null) {
				return;
			}
		} else if (sampleCount.equals(value)) {
			return;
		}
		sampleCount = value;
	}

	public final Integer getSeed() {
		return seed;
	}

	public final void setSeed(Integer value) {
		if (seed == null) {
			if (value == null) {
				return;
			}
		} else if (seed.equals(value)) {
			return;
		}
		seed = value;
	}

	@Override
	public final Integer getTerminalTime() {
		return terminalTime;
	}

	@Override
	public final void setTerminalTime(Integer value) {
		if (terminalTime == null) {
			if (value == null) {
				return;
			}
		} else if (terminalTime.equals(value)) {
			return;
		}
		terminalTime = value;
	}

	@Override
	public final PropagationMethod getPropagation() {
		return propagation;
	}

	@Override
	public final void setPropagation(PropagationMethod value) {

		// Enum constants are singletons, so comparing by identity is exact.
		if (this.propagation == value) {
			return;
		}

		propagation = value;
	}

	@Override
	public final DecisionAlgorithm getDecisionAlgorithm() {
		return decisionAlgorithm;
	}

	@Override
	public final void setDecisionAlgorithm(DecisionAlgorithm value) {

		if (this.decisionAlgorithm == value) {
			return;
		}

		decisionAlgorithm = value;
	}

	@Override
	public final Cancellation getCancellation() {
		return cancellation;
	}

	@Override
	public final void setCancellation(Cancellation value) {

		if (cancellation == value) {
			return;
		}

		cancellation = value;

	}

	@Override
	public final boolean getLogLikelihood() {
		return logLikelihood;
	}

	@Override
	public final void setLogLikelihood(boolean value) {

		if (logLikelihood == value) {
			return;
		}

		logLikelihood = value;

	}

	@Override
	public final boolean getConflict() {
		return conflict;
	}

	@Override
	public final void setConflict(boolean value) {

		if (conflict == value) {
			return;
		}

		conflict = value;
	}

	@Override
	public final QueryEvidenceMode getQueryEvidenceMode() {
		return queryEvidenceMode;
	}

	@Override
	public final void setQueryEvidenceMode(QueryEvidenceMode value) {

		if (queryEvidenceMode == value) {
			return;
		}

		queryEvidenceMode = value;
	}
}
