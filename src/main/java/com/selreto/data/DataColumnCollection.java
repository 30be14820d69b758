/*
 * Ordered column list owned by one table. Each column added is linked back to that table, and each
 * one removed or cleared is unlinked. Every change to the structure throws while the table holds
 * any rows. Names are looked up by a linear scan, so duplicate names are allowed and the earliest
 * one wins.
 */
package com.selreto.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 *
 A DataColumnCollection contains collection of DataColumn objects.
 *
 */
public final class DataColumnCollection extends AbstractList<DataColumn> {
    private DataTable table;
    private List<DataColumn> columns;

    /**
     * Package-private, so collections are created only by their owning table.
     */
    DataColumnCollection(DataTable table) {
        columns = new ArrayList<>();
        if (table == null) {
            throw new NullPointerException("table");
        }
        this.table = table;
    }

    /**
     * Returns the first column whose name is equal, or null when none matches.
     */
    public final DataColumn get(String columnName) {
        if (columnName == null) {
            throw new NullPointerException();
        }

        for (DataColumn column : this.columns) {
            if (columnName == null)
            {
                if (column.getColumnName() == null) {
                    return column;
                }
            }
            else if (columnName.equals(column.getColumnName())) {
                return column;
            }
        }
        return null;
    }

    /**
     * The row check runs first, so on failure no column is created or added.
     */
    public final DataColumn add(String columnName, Class dataType) {
        this.ensureNoRows();
        DataColumn c = new DataColumn(columnName, dataType);
        this.columns.add(c);
        c.setTable(this.table);
        return c;
    }

    private void ensureNoRows() {
        if (this.table.getRows().size() > 0) {
            throw new IllegalStateException("Columns cannot be modified when the table contains rows");
        }
    }

    /**
     * An unknown name gives null from get, and indexOf then returns -1.
     */
    public final int indexOf(String columnName) {
        DataColumn c = this.get(columnName);
        return this.indexOf(c);
    }

    @Override
    public final DataColumn get(int index) {
        return this.columns.get(index);
    }

    @Override
    public final DataColumn remove(int index) {
        this.ensureNoRows();

        DataColumn column = this.columns.remove(index);
        // Unlinking lets the column be inserted again, since add(int, DataColumn) rejects a column
        // that still has a table.
        column.setTable(null);
        return column;
    }

    @Override
    public final void add(int index, DataColumn element) {
        this.ensureNoRows();
        // A column can belong to only one table at a time.
        if (element.getTable() != null) {
            throw new IllegalArgumentException("element already belongs to a collection");
        }
        this.columns.add(index, element);
        element.setTable(this.table);
    }

    @Override
    public final void clear() {
        this.ensureNoRows();
        // Every column is unlinked before the list is emptied.
        for (int i = 0; i < this.columns.size(); i++) {
            this.columns.get(i).setTable(null);
        }
        this.columns.clear();
    }

    @Override
    public final int size() {
        return this.columns.size();
    }
}
