/*
 * Keeps an ordered list of query distributions that refuses null and duplicate entries. An
 * ArrayList holds order and indexes, and a HashMap used as a set, keyed by QueryDistribution
 * equality, answers membership checks. Adding at an index, set, remove and clear each update both
 * structures, so they always hold the same items.
 */
package com.selreto.inference;

import com.selreto.Distribution;
import com.selreto.Network;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DefaultQueryDistributionCollection extends AbstractList<QueryDistribution> implements QueryDistributionCollection {

	private Network network;
	private List<QueryDistribution> items;
	/**
	 * Only the keys matter here; every value stored is true.
	 */
	private Map<QueryDistribution,Boolean> itemSet = new HashMap<QueryDistribution,Boolean>();

	public DefaultQueryDistributionCollection(Network network) {

		if (network == null) {
			throw new NullPointerException("network");
		}

		this.network = network;
		this.items = new ArrayList<QueryDistribution>();
	}

	@Override
	public final int size() {
		return items.size();
	}

	@Override
	public final void add(int index, QueryDistribution item) {

		if (item == null) {
			throw new NullPointerException("item");
		}

		// The inherited add(item) also lands here, at index size(), so duplicates are rejected on
		// every add path.
		if (itemSet.containsKey(item)) {
			throw new IllegalArgumentException("Item already belongs to the collection.");
		}

		// The list insert runs before the set update, so an out-of-range index throws before the
		// set changes.
		items.add(index, item);

		itemSet.put(item, true);

	}

	@Override
	public final void clear() {
		itemSet.clear();
		items.clear();
	}

	@Override
	public final QueryDistribution add(Distribution distribution) {

		QueryDistribution queryDistribution = new QueryDistribution(distribution);

		// AbstractList.add(E) calls add(size(), item), so the new wrapper is appended with the
		// duplicate check.
		this.add(queryDistribution);

		return queryDistribution;
	}

	@Override
	public final QueryDistribution remove(int index) {

		// get throws on a bad index before the set is touched.
		QueryDistribution item = items.get(index);

		itemSet.remove(item);

		return items.remove(index);
	}

	@Override
	public final QueryDistribution set(int index, QueryDistribution item) {

		if (item == null) {
			throw new NullPointerException("item");
		}

		QueryDistribution old = items.get(index);

		// Putting an item, or an equal one, back into its own slot is allowed.
		if (itemSet.containsKey(item) && !item.equals(old)) {
			throw new IllegalArgumentException("Item already belongs to the collection.");
		}

		// Removing old before putting item keeps the set correct when item equals old.
		itemSet.remove(old);

		itemSet.put(item, true);

		return items.set(index, item);
	}

	@Override
	public final QueryDistribution get(int index) {
		return items.get(index);
	}

	public final Network getNetwork() {
		return network;
	}
}
