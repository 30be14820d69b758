package com.selreto.learning.structure;

/**
 * Options of the independence tests.
 */
public final class IndependenceOptions
{
    private double significanceLevel = 0.01;
    private boolean mutualInformation;

    /**
     * Two variables count as independent when the p-value of their test is at least this level.
     * The default is 0.01.
     */
    public final double getSignificanceLevel()
    {
        return significanceLevel;
    }

    /**
     * The level must lie between 0 and 1.
     */
    public final void setSignificanceLevel(double value)
    {
        if (value < 0 || value > 1)
        {
            throw new IllegalArgumentException("Significance level must lie between 0 and 1.");
        }
        significanceLevel = value;
    }

    /**
     * Whether each test also gives the (conditional) mutual information, in bits.
     */
    public final boolean getMutualInformation()
    {
        return mutualInformation;
    }

    public final void setMutualInformation(boolean value)
    {
        mutualInformation = value;
    }
}
