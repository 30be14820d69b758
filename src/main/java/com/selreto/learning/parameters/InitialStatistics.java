package com.selreto.learning.parameters;

import com.selreto.Distribution;

import java.util.List;
import java.util.Map;

/**
 * The shapes of the distributions being learned, by node index and distribution slot (the
 * entry-set order of the node's distributions).
 */
final class InitialStatistics {

    /**
     * A copy of each distribution's variables, all as heads.
     */
    public Distribution[][] distributions;

    /**
     * For each node index, the slot of each distribution order.
     */
    public List<Map<Integer, Integer>> distributionIndices;

    /**
     * The distributions as the nodes define them, heads and tails.
     */
    public DistributionCache sourceDistributions;
}
