package com.selreto.inference;

/** The results of a query that are not held by its query distributions. */
public abstract class QueryOutput {

    private Double logLikelihood;
    private Double conflict;

    /** Clears the results, at the start of a query. */
    public void reset() {
        logLikelihood = null;
        conflict = null;
    }

    /** The log-likelihood of the evidence, or null when it was not asked for. */
    public Double getLogLikelihood() {
        return logLikelihood;
    }

    public void setLogLikelihood(Double value) {
        logLikelihood = value;
    }

    /** The conflict of the evidence, or null when it was not asked for. */
    public Double getConflict() {
        return conflict;
    }

    public void setConflict(double value) {
        conflict = value;
    }
}
