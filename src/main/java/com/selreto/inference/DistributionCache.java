/*
 * Maps each (variable, time) pair to a weakly referenced distribution, so that a lookup on a
 * single variable can reuse a registered distribution over that variable. register walks a
 * distribution's sorted variables up to the first tail variable. For each key it keeps the
 * registered distribution with the fewest sorted variables, and it replaces entries whose referent
 * has been collected. lookup answers only for exactly one variable and returns null when the key
 * is absent or collected; clear empties the map.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.VariableContext;
import com.selreto.VariableContextCollection;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

final class DistributionCache {
	private int variableCount;

	private Map<Integer, WeakReference<Distribution>> cache;

	public DistributionCache(Network network) {
		variableCount = network.getVariables().size();

		cache = new HashMap<Integer, WeakReference<Distribution>>(network.getVariables().size());
	}

	public final void register(Distribution distribution) {
		if (distribution == null) {
			throw new NullPointerException("distribution");
		}

		VariableContextCollection sortedVariables = distribution.getSortedVariables();

		for (int i = 0, vcount = sortedVariables.size(); i < vcount; i++) {
			VariableContext vc = sortedVariables.get(i);

			// Only the leading head variables are registered; the walk stops at the first tail
			// variable and skips any head variables after it.
			if (vc.isTail()) {
				break;
			}

			int key = InferenceHelper.variableIndex(vc.getVariable(), vc.getTime(), variableCount);

			WeakReference<Distribution> weakRef = cache.get(key);
			if (weakRef != null) {
				Distribution currentDistribution = weakRef.get();

				if (currentDistribution == null) {
					cache.put(key, new WeakReference<Distribution>(distribution));
				} else if (distribution.getSortedVariables().size() < currentDistribution.getSortedVariables().size()) {
					cache.put(key, new WeakReference<Distribution>(distribution));
				}
			} else {
				cache.put(key, new WeakReference<Distribution>(distribution));
			}
		}
	}

	public final Distribution lookup(VariableContextCollection sortedVariables) {
		if (sortedVariables.size() != 1) {
			return null;
		}

		int key = InferenceHelper.variableIndex(sortedVariables.get(0).getVariable(), sortedVariables.get(0).getTime(), variableCount);

		Distribution distribution;
		WeakReference<Distribution> weakRef = cache.get(key);
		if (weakRef != null) {

			distribution = weakRef.get();

			return distribution;
		}

		return null;
	}

	public final void clear() {
		cache.clear();
	}

}
