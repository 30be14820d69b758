package com.selreto.data;

/** A row of a data table, with one cell per column; a null cell is a missing value. */
public final class DataRow {

    private final Object[] items;
    private DataTable table;

    public DataRow(Object[] items) {
        this.items = items;
    }

    public int getItemCount() {
        return items.length;
    }

    public Object get(int index) {
        return items[index];
    }

    /** The table holding this row, or null. */
    public DataTable getTable() {
        return table;
    }

    final void setTable(DataTable value) {
        table = value;
    }
}
