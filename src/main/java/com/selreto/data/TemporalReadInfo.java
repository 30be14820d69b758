package com.selreto.data;

/** What was read for a temporal row: its zero-based time slice, its time value and its row. */
public final class TemporalReadInfo {

    private final int timeIndex;
    private final Comparable time;
    private final DataRecord record;

    public TemporalReadInfo(int timeIndex, Comparable time, DataRecord record) {
        this.timeIndex = timeIndex;
        this.time = time;
        this.record = record;
    }

    public int getTimeIndex() {
        return timeIndex;
    }

    public Comparable getTime() {
        return time;
    }

    public DataRecord getRecord() {
        return record;
    }
}
