/*
 * Collects nodes in a list and node-to-node pairs in a map; put overwrites any earlier value for
 * the same key, and add keeps duplicates.
 */
package com.selreto.inference;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NodeMapping
{
    private List<Node> nodeList = new ArrayList<Node>();
    private Map<Node, Node> nodeMap = new HashMap<Node, Node>();

    final void put(Node key, Node value)
    {
        nodeMap.put(key, value);
    }

    final void add(Node node)
    {
        nodeList.add(node);
    }
}
