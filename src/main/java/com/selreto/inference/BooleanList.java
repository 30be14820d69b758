/*
 * Growable boolean array: add stores at values[size], doubling the capacity when full, or starting
 * at 4 from zero capacity.
 */
package com.selreto.inference;

final class BooleanList {
	public BooleanList(int initialCapacity) {
		values = new boolean[initialCapacity];
	}

	public boolean[] values;

	public int size;

	public final void add(boolean item) {
		if (size == values.length) {
			boolean[] newValues = new boolean[size == 0 ? 4 : size << 1];

			for (int j = 0; j < size; j++) {
				newValues[j] = values[j];
			}

			values = newValues;
		}

		values[size] = item;
		size++;
	}
}
