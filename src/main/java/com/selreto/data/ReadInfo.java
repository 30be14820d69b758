package com.selreto.data;

/** What was read for a case: its id (null without an id column), its weight and its row. */
public final class ReadInfo {

    private final Comparable caseId;
    private final double weight;
    private final DataRecord record;

    public ReadInfo(Comparable caseId, double weight, DataRecord record) {
        this.caseId = caseId;
        this.weight = weight;
        this.record = record;
    }

    public Comparable getCaseId() {
        return caseId;
    }

    public double getWeight() {
        return weight;
    }

    /** The case's row, or null when only temporal or nested data is read. */
    public DataRecord getRecord() {
        return record;
    }
}
