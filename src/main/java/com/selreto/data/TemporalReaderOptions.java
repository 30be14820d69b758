package com.selreto.data;

/** Options for reading temporal data: the case id column, the time column and how times are read. */
public final class TemporalReaderOptions {

    private final String caseIdColumn;
    private final String timeColumn;
    private final TimeValueType timeValueType;

    public TemporalReaderOptions(String caseIdColumn, String timeColumn, TimeValueType timeValueType) {
        this.caseIdColumn = caseIdColumn;
        this.timeColumn = timeColumn;
        this.timeValueType = timeValueType;
    }

    public String getCaseIdColumn() {
        return caseIdColumn;
    }

    public String getTimeColumn() {
        return timeColumn;
    }

    public TimeValueType getTimeValueType() {
        return timeValueType;
    }
}
