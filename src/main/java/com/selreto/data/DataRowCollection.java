/*
 * Ordered row list owned by one table. Unlike columns, rows can be added or removed at any time,
 * but each must have exactly as many items as the table has columns at the time of insertion. Rows
 * are linked to the table on insertion and unlinked on removal.
 */
package com.selreto.data;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 *
 A collection of DataRow objects which belong to a DataTable.
 *
 */
public final class DataRowCollection extends AbstractList<DataRow> {
    private DataTable table;
    private List<DataRow> rows;

    DataRowCollection(DataTable table) {
        rows = new ArrayList<>();
        if (table == null) {
            throw new NullPointerException("table");
        }
        this.table = table;
    }

    /**
     * Builds a new row from the given items, so the item count is checked before anything is
     * created.
     */
    public final DataRow add(Object... items) {
        this.checkItemCount(items.length);
        DataRow row = new DataRow(items);
        this.rows.add(row);
        row.setTable(this.table);
        return row;
    }

    /**
     * The check is made only when a row is inserted, against the column count at that moment.
     */
    private void checkItemCount(int length) {
        if (length != this.table.getColumns().size()) {
            throw new IllegalArgumentException("item count does not match table column count");
        }
    }

    @Override
    public final DataRow get(int index) {
        return this.rows.get(index);
    }

    @Override
    public final void add(int index, DataRow element) {
        // A row still linked to a table must be removed there first.
        if (element.getTable() != null) {
            throw new IllegalArgumentException("element already belongs to a collection");
        }
        this.checkItemCount(element.getItemCount());
        this.rows.add(index, element);
        element.setTable(this.table);
    }

    @Override
    public final DataRow remove(int index) {
        // Unlinking lets the removed row be inserted into a table again.
        DataRow row = this.rows.remove(index);
        row.setTable(null);
        return row;
    }

    @Override
    public final void clear() {
        // Each row is unlinked before the list is emptied.
        for (int i = 0; i < this.rows.size(); i++) {
            this.rows.get(i).setTable(null);
        }
        this.rows.clear();
    }

    @Override
    public final int size() {
        return this.rows.size();
    }
}
