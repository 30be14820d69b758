package com.selreto.data;

/** An in-memory table of data: columns, then rows with one cell per column. */
public final class DataTable {

    private final DataColumnCollection columns = new DataColumnCollection(this);
    private final DataRowCollection rows = new DataRowCollection(this);

    public DataColumnCollection getColumns() {
        return columns;
    }

    public DataRowCollection getRows() {
        return rows;
    }
}
