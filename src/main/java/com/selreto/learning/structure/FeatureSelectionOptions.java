package com.selreto.learning.structure;

/**
 * Options for Feature Selection.
 * @see FeatureSelection
 */
public final class FeatureSelectionOptions
{

    /**
     * On by default.
     */
    private boolean mutualInformation = true;

    /**
     * If true, mutual information is computed. This initializes to true.
     */
    public final boolean getMutualInformation()
    {
        return mutualInformation;
    }

    public final void setMutualInformation(boolean value)
    {
        if (mutualInformation == value)
        {
            return;
        }
        mutualInformation = value;
    }

    /**
     * Highest lag tried for a temporal variable. There is no setter and the getter is
     * package-only, so outside callers always get 5.
     */
    private int maxTemporalOrder = 5;

    /* package */final int getMaxTemporalOrder() {
        return maxTemporalOrder;
    }
}
