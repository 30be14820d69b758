package com.selreto.data;

/** Options for reading non temporal data; a null or empty column name means there is no such column. */
public final class ReaderOptions {

    private final String caseIdColumn;
    private final String weightColumn;

    public ReaderOptions(String caseIdColumn) {
        this(caseIdColumn, null);
    }

    public ReaderOptions(String caseIdColumn, String weightColumn) {
        this.caseIdColumn = caseIdColumn;
        this.weightColumn = weightColumn;
    }

    /** The column of case ids, which must ascend. */
    public String getCaseIdColumn() {
        return caseIdColumn;
    }

    /** The column of case weights; a missing weight counts as 1. */
    public String getWeightColumn() {
        return weightColumn;
    }
}
