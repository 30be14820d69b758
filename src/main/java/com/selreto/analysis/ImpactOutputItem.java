package com.selreto.analysis;

import java.util.List;

/**
 * The impact of one subset of evidence: which evidence variables were applied, the probability
 * of the target states, its difference from the probability with all the evidence, the distance,
 * the increase and decrease, and the divergences from the prior and the posterior.
 */
public final class ImpactOutputItem {

    private final List<Boolean> applied;
    private final Double stateProbability;
    private final Double difference;
    private final Double distance;
    private final Double increase;
    private final Double decrease;
    private final Double priorKLDivergence;
    private final Double posteriorKLDivergence;

    public ImpactOutputItem(List<Boolean> applied, Double stateProbability, Double difference, Double distance, Double increase,
            Double decrease, Double priorKLDivergence, Double posteriorKLDivergence) {
        this.applied = applied;
        this.stateProbability = stateProbability;
        this.difference = difference;
        this.distance = distance;
        this.increase = increase;
        this.decrease = decrease;
        this.priorKLDivergence = priorKLDivergence;
        this.posteriorKLDivergence = posteriorKLDivergence;
    }

    public List<Boolean> getApplied() {
        return applied;
    }

    public Double getStateProbability() {
        return stateProbability;
    }

    public Double getDifference() {
        return difference;
    }

    public Double getDistance() {
        return distance;
    }

    public Double getIncrease() {
        return increase;
    }

    public Double getDecrease() {
        return decrease;
    }

    public Double getPriorKLDivergence() {
        return priorKLDivergence;
    }

    public Double getPosteriorKLDivergence() {
        return posteriorKLDivergence;
    }
}
