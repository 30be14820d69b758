package com.selreto.data;

/** A named column of a data table. */
public final class DataColumn {

    private final String columnName;
    private final Class dataType;
    private DataTable table;

    public DataColumn(String columnName, Class dataType) {
        this.columnName = columnName;
        this.dataType = dataType;
    }

    public String getColumnName() {
        return columnName;
    }

    public Class getDataType() {
        return dataType;
    }

    /** The table holding this column, or null. */
    public DataTable getTable() {
        return table;
    }

    final void setTable(DataTable value) {
        table = value;
    }
}
