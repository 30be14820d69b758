/*
 * Indexes distribution specifications by node and then by order, rejects duplicates while
 * building, and answers lookups with null when nothing matches.
 */
package com.selreto.learning.parameters;

import com.selreto.Node;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class DistributionIndex
  {
    private Map<Node, Map<Integer, DistributionSpecification>> index;
    public DistributionIndex(final List<DistributionSpecification> distributions) {
      index = new HashMap<Node, Map<Integer, DistributionSpecification>>();
      // A null list is rejected with NullPointerException before any entry is indexed.
      if(distributions == null) {
        throw new NullPointerException("distributions");
      }
      for(DistributionSpecification d : distributions) {
        Map<Integer, DistributionSpecification> nodeIndex;
        // Nodes are HashMap keys, so lookups rely on Node's equals and hashCode; the inner map is
        // created the first time a node is seen.
        if ((nodeIndex = index.get(d.getNode())) == null) {
          nodeIndex = new HashMap<Integer, DistributionSpecification>();
          index.put(d.getNode(), nodeIndex);
        }
        if (nodeIndex.containsKey(d.getOrder())) {
          // each node/order combination may only be specified once
          throw new IllegalArgumentException(String.format("Duplicate distribution specified for node [%s] at order [%d]", d.getNode().getName(), d.getOrder()));
        }
        nodeIndex.put(d.getOrder(), d);
      }
    }
    
    public final DistributionSpecification findSpecification(final Node node, final int order) {
      Map<Integer, DistributionSpecification> nodeIndex;
      // Returns null both when the node has no specifications at all and when it has none at this
      // order.
      if ((nodeIndex = this.index.get(node)) == null) {
        return null;
      }
      DistributionSpecification distributionSpecification;
      if ((distributionSpecification = nodeIndex.get(order)) != null) {
        return distributionSpecification;
      }
      return null;
    }
  }
