/*
 * Holds CLGaussian items in an array of at least 10 slots; clear nulls only the used slots and
 * resets size to zero.
 */
package com.selreto.inference;

import com.selreto.CLGaussian;

final class CLGaussianList {
	public CLGaussianList(int initialCapacity) {
		items = new CLGaussian[Math.max(10, initialCapacity)];
	}

	public CLGaussian[] items;

	public int size;

	public final void clear() {
		for (int i = 0; i < size; i++) {
			items[i] = null;
		}

		size = 0;
	}
}
