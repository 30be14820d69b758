package com.selreto.data;

/** A row of data. */
public interface DataRecord {

    /** The zero-based index of the named column. */
    int getColumnIndex(String columnName);

    /** The value of a cell, null when it is missing. */
    Object getObject(int columnIndex);
}
