package com.selreto.data.sampling;

/**
 * Specifies how to sample data
 */
public final class DataSamplingOptions
{
    /**
     * Null means no temporal slices are sampled, which takeSample rejects for networks with
     * temporal or terminal nodes.
     */
    private Integer sequenceLength;
    private double missingDataProbability = 0d;
    private Double missingDataProbabilityMin;
    private ExcludedVariables missingDataExclusions = new ExcludedVariables();

    /**
     * The sequence length. If the network contains temporal or terminal nodes, this
     * value must be specified.
     */
    public final Integer getSequenceLength()
    {
        return sequenceLength;
    }

    public final void setSequenceLength(Integer value)
    {
        // Zero is accepted here, but takeSample still rejects it when terminal nodes exist.
        if(value != null && value < 0)
            throw new IllegalArgumentException("Value must be non negative");
        this.sequenceLength = value;
    }

    /**
     * The probability of missing data. This should
     * be a number >= 0 and <= 1
     */
    public final double getMissingDataProbability()
    {
        return missingDataProbability;
    }

    public final void setMissingDataProbability(double value)
    {
        // Both bounds are inclusive; 1 makes every non-excluded value missing.
        if(value < 0d || value > 1d)
            throw new IllegalArgumentException("Value must be between 0 and 1");
        this.missingDataProbability = value;
    }

    /**
     * If this value is set, a missing data probability is chosen at random
     * between this minimum and the maximum for each sample taken.
     */
    public final Double getMissingDataProbabilityMin()
    {
        return missingDataProbabilityMin;
    }

    public final void setMissingDataProbabilityMin(Double value)
    {
        // Only the range is checked here; takeSample checks that min is not above max.
        if(value != null && (value < 0d || value > 1d))
            throw new IllegalArgumentException("Value must be between 0 and 1, or null");
        this.missingDataProbabilityMin = value;
    }

    /**
     * Variables whose values are never removed as missing data.
     */
    public final ExcludedVariables getMissingDataExclusions()
    {
        return missingDataExclusions;
    }

}
