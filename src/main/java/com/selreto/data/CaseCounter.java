package com.selreto.data;

import com.selreto.Variable;

/**
 * Running counters for one evidence reader, plus the value conversion and string helpers shared by
 * this package.
 */
class CaseCounter {

    /**
     * progressStarted begins true, so the first end-of-data report is sent and later ones are
     * suppressed.
     */
    public CaseCounter() {
        super();
        this.unweightedCaseCount = 0;
        this.weightedCaseCount = 0;
        this.unweightedTemporalCount = null;
        this.progressStarted = true;
    }

    private long unweightedCaseCount;
    private double weightedCaseCount;
    /**
     * Null until the first temporal record, so data without temporal records reports a null
     * temporal count.
     */
    private Long unweightedTemporalCount;

    /**
     * Called once per case. The case adds 1 to the unweighted count and its weight to the weighted
     * count.
     */
    public final void addWeight(double weight) {
        this.unweightedCaseCount++;
        this.weightedCaseCount += weight;
    }

    /// <summary>
    /// Increments the temporal count. To be used by classes which implement <see cref="EvidenceReader"/> to notify the statistics that 
    /// the temporal case count has incremented.
    /// </summary>
    public final void incrementTemporalCount(){
        if (this.unweightedTemporalCount != null){
            this.unweightedTemporalCount++;
        } else {
            this.unweightedTemporalCount = 1L;
        }
    }

    /**
     * Initialised once any reading starts, set to false once the final reporting progress has been sent.
     */
    private boolean progressStarted;

    public final void reportProgress(boolean readWasCalled, DataProgress dataProgress) {

        // Returns before progressStarted changes, so a DataProgress attached later still receives
        // one final report.
        if (dataProgress == null) {
            // we don't have any progress to report
            return;
        }

        // The end-of-data call reports at most once and is suppressed on any later end-of-data
        // call.
        if (!readWasCalled) {
            if (!progressStarted) {
                // the final progress has already been reported
                return;
            }
            progressStarted = false;
        }

        // With interval 1000, reports fire at case 1000, 2000 and so on; temporal records report
        // through reportTemporalProgress. An interval of 0 throws ArithmeticException.
        boolean report = unweightedCaseCount % this.dataProgressInterval == 0;
        // At the end, a report is sent only when the last count was not on a boundary. With 2500
        // cases the final report shows 2500; with 2000 cases it is skipped because case 2000 was
        // already reported.
        if (readWasCalled && report || !readWasCalled && !report) {
            // at the end only report if the last read was not already reported
            send(dataProgress);
        }
    }

    /**
     * Called once per temporal record, after the temporal count has gone up: reports when that
     * count reaches a multiple of the interval. The case count is not tested here, because the
     * record's case has not been counted yet.
     */
    public final void reportTemporalProgress(DataProgress dataProgress) {
        if (dataProgress != null && unweightedTemporalCount % this.dataProgressInterval == 0) {
            send(dataProgress);
        }
    }

    private void send(DataProgress dataProgress) {
        DataProgressEventArgs eventArgs = new DataProgressEventArgs();
        eventArgs.setUnweightedCaseCount(this.unweightedCaseCount);
        eventArgs.setWeightedCaseCount(this.weightedCaseCount);
        eventArgs.setUnweightedTemporalCount(this.unweightedTemporalCount);
        dataProgress.execute(eventArgs);
    }

    private int dataProgressInterval = 1000;

    public final int getDataProgressInterval() {
        return dataProgressInterval;
    }

    /**
     * Not validated. Zero or a negative value changes how the modulus above behaves.
     */
    public final void setDataProgressInterval(int value) {
        dataProgressInterval = value;
    }

    public final long getUnweightedCaseCount() {
        return this.unweightedCaseCount;
    }

    public final double getWeightedCaseCount() {
        return this.weightedCaseCount;
    }

    /**
     * Only Number values convert. Strings and booleans throw, naming the variable.
     */
    public static double asDouble(Object value, Variable variable) {
        if (value instanceof Number) {
            return ((Number) value).doubleValue();
        } else {
            throw new IllegalStateException(String.format("Failed to convert value [%s] to a double precision floating point value, for variable [%s]", value, variable.getName()));
        }
    }

    /**
     * Whitespace-only strings count as not empty.
     */
    public static boolean isNullOrEmpty(String value){
        return value == null || value.isEmpty();
    }
}
