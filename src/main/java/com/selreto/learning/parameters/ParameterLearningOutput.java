package com.selreto.learning.parameters;

/** 
* Results returned by parameter learning.
*/
public final class ParameterLearningOutput implements Cloneable {
    /**
     * Filled in by the package through the package-private setters; outside callers can only read.
     * Every field is a primitive or an immutable boxed value, so the clone in copy shares no
     * mutable state.
     */
    private boolean converged;
    /**
     * logLikelihood and bic are nullable, unlike the other results.
     */
    private Double logLikelihood;
    private Double bic;
    private double weightedCaseCount;
    private long unweightedCaseCount;
    private int seed;
	private int iterationCount;

    ParameterLearningOutput()
    {
    }

    final ParameterLearningOutput copy()
    {
        ParameterLearningOutput copy;
        try	{
            copy = (ParameterLearningOutput) this.clone();
        } catch (CloneNotSupportedException e) {
            throw new UnsupportedOperationException();
        }
        return copy;
    }

    /** 
    * The seed used to produce the random initialization values used during training.
    */
    public final int getSeed() {
        return seed;
    }

    final void setSeed(int value) {
        this.seed = value;
    }

    /** 
    * Whether parameter learning converged or not.
    */
    public final boolean getConverged() {
        return converged;
    }

    final void setConverged(boolean value) {
        this.converged = value;
    }

    /** 
    * The final log likelihood.
    */
    public final Double getLogLikelihood() {
        return logLikelihood;
    }

    final void setLogLikelihood(Double value) {
        this.logLikelihood = value;
    }

    /** 
    * The number of iterations executed.
    */
    public final int getIterationCount() {
        return iterationCount;
    }

    final void setIterationCount(int value) {
        this.iterationCount = value;
    }

    /** 
    * The number of weighted (fractional) cases used for training.
    */
    public final double getCaseCount() {
        // Returns the same field as getWeightedCaseCount.
        return weightedCaseCount;
    }

    /** 
    * The number of weighted (fractional) cases used for training.
    */
    public final double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    final void setWeightedCaseCount(double value) {
        this.weightedCaseCount = value;
    }

    /** 
    * The number of actual cases used for training.
    */
    public final long getUnweightedCaseCount() {
        return unweightedCaseCount;
    }

    final void setUnweightedCaseCount(long value) {
        this.unweightedCaseCount = value;
    }

    /** 
     * The Bayesian Information Criterion where the penalty term is the total number of free parameters
     * multiplied by half the log of the aggregate learning weight.
    */
    public final Double getBIC() {
        return bic;
    }

    final void setBIC(Double value) {
        this.bic = value;
    }
    
}
