/*
 * Mutable options holder with defaults: SUM propagation, the DEFAULT decision algorithm,
 * likelihood and conflict off, no terminal time, a new DefaultCancellation, and evidence retained
 * on query variables. Each setter returns early when the new value equals the current one, so the
 * stored result is always the value passed. Null is accepted by every setter; the terminal time
 * compares by value rather than identity.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

/**
 * Options to configure an inference query.
 */
public final class RelevanceTreeQueryOptions implements QueryOptions {
	private boolean logLikelihood;
	private PropagationMethod propagation = PropagationMethod.SUM;
	private DecisionAlgorithm decisionAlgorithm = DecisionAlgorithm.DEFAULT;
	private boolean conflict;
	private Integer terminalTime;
	/**
	 * Each instance gets its own cancellation object unless another is set.
	 */
	private Cancellation cancellation = new DefaultCancellation(); // setup with default
	private QueryEvidenceMode queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE; // setup with default

	@Override
	public final boolean getLogLikelihood() {
		return this.logLikelihood;
	}

	@Override
	public final void setLogLikelihood(boolean value) {
		if (logLikelihood == value) {
			return;
		}
		logLikelihood = value;
	}

	@Override
	public final PropagationMethod getPropagation() {
		return this.propagation;
	}

	@Override
	public final void setPropagation(PropagationMethod value) {
		if (propagation == value) {
			return;
		}
		propagation = value;
	}

	@Override
	public final DecisionAlgorithm getDecisionAlgorithm() {
		return this.decisionAlgorithm;
	}

	@Override
	public final void setDecisionAlgorithm(DecisionAlgorithm value) {
		if (decisionAlgorithm == value) {
			return;
		}
		decisionAlgorithm = value;
	}

	@Override
	public final boolean getConflict() {
		return this.conflict;
	}

	@Override
	public final void setConflict(boolean value) {
		if (conflict == value) {
			return;
		}
		conflict = value;
	}

	@Override
	public final Cancellation getCancellation() {
		return this.cancellation;
	}

	@Override
	public final void setCancellation(Cancellation value) {
		if (cancellation == value) {
			return;
		}
		cancellation = value;
	}

	@Override
	public final Integer getTerminalTime() {
		return this.terminalTime;
	}

	@Override
	public final void setTerminalTime(Integer value) {
		// Null is handled on its own because equals cannot be called on a null field; two distinct
		// Integer objects holding 5 count as equal, so the second one is not stored.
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
	public final QueryEvidenceMode getQueryEvidenceMode() {
		return this.queryEvidenceMode;
	}

	@Override
	public final void setQueryEvidenceMode(QueryEvidenceMode value) {
		if (queryEvidenceMode == value) {
			return;
		}
		queryEvidenceMode = value;
	}



}
