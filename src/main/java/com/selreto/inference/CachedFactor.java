/*
 * Holds a distribution with a linear scale and a log scale, starting at 1 and 0.
 */
package com.selreto.inference;

import com.selreto.Distribution;

final class CachedFactor {
	public Distribution distribution;

	public double scale = 1.0;

	public double logScale;
}
