package com.selreto;

import java.util.List;

/**
 * Walks the entries of a table in the order of a given list of its contexts, the last changing
 * fastest. After the last entry, {@link #getRow} reads the table's size.
 */
public final class TableIterator {

    private final Table table;
    private final int[] strides;
    private final int[] counts;
    private final int[] states;
    private int row;
    private int steps;

    public TableIterator(Table table, List<VariableContext> order) {
        this(table, positions(table, order));
    }

    /** Walks in the order of the variables, at the given times, or with no time when times is null. */
    public TableIterator(Table table, List<Variable> order, List<Integer> times) {
        this(table, positions(table, order, times));
    }

    private TableIterator(Table table, int[] positions) {
        this.table = table;
        int n = positions.length;
        this.strides = new int[n];
        this.counts = new int[n];
        this.states = new int[n];
        for (int i = 0; i < n; i++) {
            strides[i] = table.stateRepeat(positions[i]);
            counts[i] = table.stateCount(positions[i]);
        }
    }

    static int[] positions(Table table, List<VariableContext> order) {
        int[] positions = new int[order.size()];
        for (int i = 0; i < positions.length; i++) {
            VariableContext c = order.get(i);
            positions[i] = table.getSortedVariables().indexOf(c.getVariable(), c.getTime());
        }
        return checkPermutation(table, positions);
    }

    static int[] positions(Table table, List<Variable> order, List<Integer> times) {
        int[] positions = new int[order.size()];
        for (int i = 0; i < positions.length; i++) {
            positions[i] = table.getSortedVariables().indexOf(order.get(i), times == null ? null : times.get(i));
        }
        return checkPermutation(table, positions);
    }

    private static int[] checkPermutation(Table table, int[] positions) {
        boolean[] seen = new boolean[table.getSortedVariables().size()];
        for (int p : positions) {
            if (p < 0 || seen[p]) {
                throw new IllegalArgumentException("The order must list each variable of the table once.");
            }
            seen[p] = true;
        }
        if (positions.length != seen.length) {
            throw new IllegalArgumentException("The order must list each variable of the table once.");
        }
        return positions;
    }

    public double getValue() {
        return table.get(row);
    }

    public void setValue(double value) {
        table.set(row, value);
    }

    /** The index in the table of the current entry. */
    public int getRow() {
        return row;
    }

    /** Copies the current states, in the iterator's order. */
    public void getStates(int[] states) {
        System.arraycopy(this.states, 0, states, 0, this.states.length);
    }

    public void increment() {
        if (++steps >= table.size()) {
            row = table.size();
            return;
        }
        for (int i = states.length - 1; i >= 0; i--) {
            row += strides[i];
            if (++states[i] < counts[i]) {
                return;
            }
            row -= strides[i] * counts[i];
            states[i] = 0;
        }
    }
}
