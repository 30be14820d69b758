package com.selreto.learning.structure;

import com.selreto.Variable;

/**
 * A single test (of a possible set of features for a given target).
 */
public final class FeatureSelectionTest
{
    private Variable variable;
    private Variable target;
    /**
     * Null when the variable is contemporal.
     */
    private Integer temporalOrder;
    
    private Double oneMinusPValue;
    private Double mutualInformation;
    /**
     * The candidate or feature.
     */
    public final Variable getVariable() {
        return variable;
    }
    /**
     * The temporal order (if target is temporal).
     * If null, the variable is contemporal.
     */
    public final Integer getTemporalOrder() {
        return temporalOrder;
    }
    /**
     * One minus the p value that the variable is a feature. This value may be null.
     */
    public final Double getOneMinusPValue() {
        return oneMinusPValue;
    }
    /**
     * The mutual information between the variable and the target. This value may be null.
     */
    public final Double getMutualInformation() {
        return mutualInformation;
    }

    /**
     * Whether the variable is a feature at the given significance level.
     */
    public final boolean isFeature(double significanceLevel)
    {
        if (oneMinusPValue != null)
        {

            // Rebuilds the p-value as one minus the stored value: a stored 0.97 gives 0.03, which
            // counts as a feature at level 0.05.
            if (!BoundedEdgeCandidate.greaterOrEqual(1 - oneMinusPValue, significanceLevel))
            {
                return true;
            }
        }
        // A null p-value never counts as a feature.
        return false;
    }

    public final Variable getTarget() {
        return target;
    }
     
    /* package */FeatureSelectionTest(Variable variable, Variable target, Integer temporalOrder, Double oneMinusPValue, Double mutualInformation)
    {
        this.variable = variable;
        this.target = target;
        this.temporalOrder = temporalOrder;
        this.oneMinusPValue = oneMinusPValue;
        this.mutualInformation = mutualInformation;
    }
}
