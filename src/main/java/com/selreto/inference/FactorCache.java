package com.selreto.inference;

import java.util.HashMap;
import java.util.Map;

final class FactorCache {
	/**
	 * Indexed by node index for terminal nodes, otherwise by xhash. Later time steps go to
	 * temporalEntries.
	 */
	public CachedFactor[] entries;
	public Map<Integer, CachedFactor> temporalEntries = new HashMap<Integer, CachedFactor>();

	/**
	 Indicates whether the cache is complete; cached distributions are then left unlocked.
	 */

	public boolean complete;

	public FactorCache(int nodeCount) {
		entries = new CachedFactor[nodeCount];
	}

	/**
	 * Resetting complete means newly cached distributions get locked again.
	 */
	final void clear() {
		for (int i = 0; i < entries.length; i++) {
			entries[i] = null;
		}

		temporalEntries.clear();

		complete = false;
	}
}
