/*
 * Holds the settings for a loopy belief query: the convergence tolerance, terminal time,
 * propagation method, decision algorithm, cancellation, log likelihood and conflict flags, and the
 * query evidence mode. The defaults are a fresh cancellation, sum propagation, the default
 * decision algorithm, retained query evidence and a tolerance of 0.001. Each setter returns early
 * when the value is unchanged.
 */
package com.selreto.inference;

import com.selreto.Cancellation;
import com.selreto.DefaultCancellation;
import com.selreto.PropagationMethod;

public final class LoopyBeliefQueryOptions implements QueryOptions {
    /**
     * Largest message change at which LoopyBeliefInference stops iterating; zero is accepted and
     * negative values are rejected.
     */
    private double tolerance;
    /**
     * Starts null; LoopyBeliefInference uses it to pick the slice from which terminal nodes read
     * their temporal parents.
     */
    private Integer terminalTime;
    private Cancellation cancellation;
    private PropagationMethod propagation;
    private DecisionAlgorithm decisionAlgorithm;
    private boolean logLikelihood;
    private boolean conflict;
    private QueryEvidenceMode queryEvidenceMode;
    private double offset;

    public LoopyBeliefQueryOptions() {
        this.cancellation = new DefaultCancellation();
        this.queryEvidenceMode = QueryEvidenceMode.RETAIN_QUERY_EVIDENCE;
        this.propagation = PropagationMethod.SUM;
        this.decisionAlgorithm = DecisionAlgorithm.DEFAULT;
        this.tolerance = 0.001;
        this.offset = 0.0;
    }

    public final double getTolerance() {
        return this.tolerance;
    }

    /**
     * The unchanged-value check runs first, so setting the current value returns before the sign
     * check; NaN passes both tests and is stored.
     */
    public final void setTolerance(double value) {
        if (this.tolerance == value) {
            return;
        }
        if (value < 0.0) {
            throw new IllegalArgumentException("Value cannot be negative.");
        }
        this.tolerance = value;
    }

    @Override
    public final Integer getTerminalTime() {
        return this.terminalTime;
    }

    @Override
    public final void setTerminalTime(Integer value) {
        // Compared with equals, so an equal but distinct Integer counts as unchanged; a null
        // current value is only replaced by a non-null one.
        if (this.terminalTime == null) {
            if (value == null) {
                return;
            }
        }
        else if (this.terminalTime.equals(value)) {
            return;
        }
        this.terminalTime = value;
    }

    @Override
    public final PropagationMethod getPropagation() {
        return this.propagation;
    }

    @Override
    public final void setPropagation(PropagationMethod value) {
        if (this.propagation == value) {
            return;
        }
        this.propagation = value;
    }

    @Override
    public final DecisionAlgorithm getDecisionAlgorithm() {
        return this.decisionAlgorithm;
    }

    @Override
    public final void setDecisionAlgorithm(DecisionAlgorithm value) {
        if (this.decisionAlgorithm == value) {
            return;
        }
        this.decisionAlgorithm = value;
    }

    @Override
    public final Cancellation getCancellation() {
        return this.cancellation;
    }

    @Override
    public final void setCancellation(Cancellation value) {
        // Compared by reference, so a distinct Cancellation object always replaces the stored one.
        if (this.cancellation == value) {
            return;
        }
        this.cancellation = value;
    }

    @Override
    public final boolean getLogLikelihood() {
        return this.logLikelihood;
    }

    @Override
    public final void setLogLikelihood(boolean value) {
        if (this.logLikelihood == value) {
            return;
        }
        this.logLikelihood = value;
    }

    @Override
    public final boolean getConflict() {
        return this.conflict;
    }

    @Override
    public final void setConflict(boolean value) {
        if (this.conflict == value) {
            return;
        }
        this.conflict = value;
    }

    @Override
    public final QueryEvidenceMode getQueryEvidenceMode() {
        return this.queryEvidenceMode;
    }

    @Override
    public final void setQueryEvidenceMode(QueryEvidenceMode value) {
        if (this.queryEvidenceMode == value) {
            return;
        }
        this.queryEvidenceMode = value;
    }

}
