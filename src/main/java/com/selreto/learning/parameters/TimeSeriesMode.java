package com.selreto.learning.parameters;

/**
 * Mode for Time Series Data.
 */
public enum TimeSeriesMode {
    /**
     * Each part-time series row can be considered a new data case from an existing time series.
     * Each time series instance is read in full before starting the next time series.
     * In this mode the first slice has a parent from the previous time series instance.
     */
    ROLLING,
    /**
     * In this mode each part-time series is pinned. This means each sequence will always start on the
     * correct time, regardless of previous slices. This makes sense in cases where each time series instance
     * corresponds to a unique entity and it doesn't make sense to suggest the first time slice has a parent from the
     * previous time series instance.
     */
    PINNED
};
