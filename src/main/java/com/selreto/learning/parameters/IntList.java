/*
 * Growable int list with public storage; values holds the capacity and size counts the used
 * entries.
 */
package com.selreto.learning.parameters;

final class IntList {

    public int[] values;
    public int size;

    public IntList(int capacity) {
        this.values = new int[2];
    }

    public final void add(int value) {
        if (size == values.length) {
            // A full list doubles, for example from 2 to 4 entries; a zero-length array grows to
            // 4.
            int capacity = size == 0 ? 4 : size << 1;
            int[] copy = new int[capacity];
            for (int c = 0; c < size; ++c) {
                copy[c] = values[c];
            }
            values = copy;
        }

        values[size++] = value;
    }
}
