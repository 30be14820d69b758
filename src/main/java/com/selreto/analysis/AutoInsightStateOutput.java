package com.selreto.analysis;

import com.selreto.State;

/**
 * Auto Insight output for a particular state.
 *
 */
public final class AutoInsightStateOutput {

    private State state;
    private Double probability;
    private Double probabilityGivenTarget;
    private Double probabilityTargetGivenThis;
    private Double lift;
    private Double difference;
    private AutoInsightStateOutputCollection parent;

    /**
     * Difference comes before lift in the parameter order. Every value except state is null for
     * continuous variables. Others are null when their calculation gave NaN.
     */
    AutoInsightStateOutput(State state, Double probability, Double probabilityGivenTarget, Double probabilityTargetGivenThis, Double difference, Double lift) {
        this.state = state;
        this.probability = probability;
        this.probabilityGivenTarget = probabilityGivenTarget;
        this.probabilityTargetGivenThis = probabilityTargetGivenThis;
        this.difference = difference;
        this.lift = lift;
    }

    public final AutoInsightStateOutputCollection getParent() {
        return parent;
    }

    /**
     * Set by the collection that holds this output.
     */
    final void setParent(AutoInsightStateOutputCollection value) {
        parent = value;
    }

    /**
     * The state this relates to.
     */
    public final State getState() {
        return state;
    }

    /**
     * Gets probability of target given this state. E.g. given gender = male, what is probability of default?
     *
     * @return The probability of target.
     */
    public final Double getProbabilityTargetGivenThis() {
        // Also null when the unconditional probability of this state is zero.
        return probabilityTargetGivenThis;
    }

    /**
     * Gets the unconditional probability of this state.
     */
    public final Double getProbability() {
        return probability;
    }

    /**
     * The conditional probability of this state given target state. E.g. if target is Default = true, the probability of gender = male might be 0.9.
     */
    public final Double getProbabilityGivenTarget() {
        return probabilityGivenTarget;
    }

    /**
     * The lift of this state.
     */
    public final Double getLift() {
        return lift;
    }

    /**
     * The difference of this state.
     */
    public final Double getDifference() {
        return difference;
    }
}
