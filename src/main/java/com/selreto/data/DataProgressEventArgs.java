package com.selreto.data;

/** The counts read so far. */
public final class DataProgressEventArgs {

    private long unweightedCaseCount;
    private double weightedCaseCount;
    private Long unweightedTemporalCount;

    public long getUnweightedCaseCount() {
        return unweightedCaseCount;
    }

    public void setUnweightedCaseCount(long value) {
        unweightedCaseCount = value;
    }

    public double getWeightedCaseCount() {
        return weightedCaseCount;
    }

    public void setWeightedCaseCount(double value) {
        weightedCaseCount = value;
    }

    /** The number of temporal rows read, or null when there are none. */
    public Long getUnweightedTemporalCount() {
        return unweightedTemporalCount;
    }

    public void setUnweightedTemporalCount(Long value) {
        unweightedTemporalCount = value;
    }
}
