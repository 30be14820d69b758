/*
 * Lazily creates and caches one Distribution per node and order, using a list of per-node maps
 * indexed by the node's index so that repeated requests return the same object.
 */
package com.selreto.learning.parameters;

import com.selreto.Distribution;
import com.selreto.Network;
import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DistributionCache {
    private List<Map<Integer, Distribution>> cache;
    public DistributionCache(final Network network) {
      cache = new ArrayList<Map<Integer, Distribution>>(network.getNodes().size());
      for(int i = 0; i<network.getNodes().size(); i++) {
        cache.add(new HashMap<Integer, Distribution>());
      }
    }
    
    public final Distribution getDistribution(final Node node, final int order) {
      Map<Integer, Distribution> orderedDistributions;
      // node.getIndex() must lie within the node count seen at construction, otherwise
      // ArrayList.get throws IndexOutOfBoundsException.
      orderedDistributions = cache.get(node.getIndex());
      Distribution distribution;
      if((distribution = orderedDistributions.get(order)) == null) {
        distribution = node.newDistribution(order);
        orderedDistributions.put(order, distribution);
      }
      return distribution;
    }
  }
