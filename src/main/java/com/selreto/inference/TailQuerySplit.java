package com.selreto.inference;

import com.selreto.Distribution;

/**
 * Helper class for pairing queries.
 */
final class TailQuerySplit {

	/**
	 * Links an original query, the all-head query run in its place, and the distribution of its
	 * tail variables.
	 */
	public QueryDistribution originalQuery;
	public QueryDistribution splitQuery;
	public Distribution tailDistribution;
}
