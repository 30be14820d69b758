package com.selreto;

import java.util.List;

/**
 * A view of a table laid out in another order of its contexts, the last changing fastest. Rows
 * count in that order.
 */
public final class TableAccessor {

    private final Table table;
    private final int[] tableStrides;
    private final int[] counts;
    private final int[] strides;

    public TableAccessor(Table table, List<VariableContext> order) {
        this.table = table;
        int[] positions = TableIterator.positions(table, order);
        int n = positions.length;
        tableStrides = new int[n];
        counts = new int[n];
        strides = new int[n];
        int stride = 1;
        for (int i = n - 1; i >= 0; i--) {
            tableStrides[i] = table.stateRepeat(positions[i]);
            counts[i] = table.stateCount(positions[i]);
            strides[i] = stride;
            stride *= counts[i];
        }
    }

    /** The row of the given states, listed in the accessor's order. */
    public int getRow(int[] states) {
        int row = 0;
        for (int i = 0; i < strides.length; i++) {
            row += states[i] * strides[i];
        }
        return row;
    }

    /** The states of a row, in the accessor's order. */
    public void getStates(int row, int[] states) {
        for (int i = 0; i < strides.length; i++) {
            states[i] = (row / strides[i]) % counts[i];
        }
    }

    /** The index in the table of a row. */
    public int getTableIndex(int row) {
        int index = 0;
        for (int i = 0; i < strides.length; i++) {
            index += ((row / strides[i]) % counts[i]) * tableStrides[i];
        }
        return index;
    }

    public double get(int row) {
        return table.get(getTableIndex(row));
    }

    public void set(int row, double value) {
        table.set(getTableIndex(row), value);
    }
}
