package com.selreto.data;

/** A row read from a nested table. */
public final class NestedReadInfo {

    private final DataRecord record;

    public NestedReadInfo(DataRecord record) {
        this.record = record;
    }

    public DataRecord getRecord() {
        return record;
    }
}
