package com.selreto.data;

/** A reader of rows from a child table, matched to the cases by a case id column. */
public final class NestedDataReader {

    private final DataReader dataReader;
    private final String caseIdColumn;

    public NestedDataReader(DataReader dataReader, String caseIdColumn) {
        this.dataReader = dataReader;
        this.caseIdColumn = caseIdColumn;
    }

    public DataReader getDataReader() {
        return dataReader;
    }

    public String getCaseIdColumn() {
        return caseIdColumn;
    }
}
