/*
 * Walks the table's rows with a cursor: read skips rows the filter rejects, getObject reads the
 * current row, and close moves past the end so later reads return false.
 */
package com.selreto.data;

/** Reads the rows of a {@link DataTable}, keeping only those a filter includes when one is given. */
public final class DataTableReader implements DataReader {

    private final DataTable table;
    private final DataReaderFilter filter;
    /**
     * -1 sits before the first row, so the first read lands on row 0.
     */
    private int row = -1;

    public DataTableReader(DataTable table) {
        this(table, null);
    }

    public DataTableReader(DataTable table, DataReaderFilter filter) {
        if (table == null) {
            throw new NullPointerException("table");
        }
        this.table = table;
        this.filter = filter;
    }

    @Override
    public boolean read() {
        do {
            row++;
        } while (row < table.getRows().size() && filter != null && !filter.include(this));
        return row < table.getRows().size();
    }

    @Override
    public int getColumnIndex(String columnName) {
        int index = table.getColumns().indexOf(columnName);
        if (index < 0) {
            throw new IllegalArgumentException(String.format("Column [%s] not found.", columnName));
        }
        return index;
    }

    @Override
    public Object getObject(int columnIndex) {
        // Valid only after the last read returned true.
        return table.getRows().get(row).get(columnIndex);
    }

    @Override
    public void close() {
        row = table.getRows().size();
    }
}
