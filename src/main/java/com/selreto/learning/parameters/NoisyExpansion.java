package com.selreto.learning.parameters;

import com.selreto.Node;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The explicit nodes that stand for a noisy node: one copy per parent, the nodes that join the
 * copies, and the leak node.
 */
class NoisyExpansion {

    private Map<Node, Node> parentCopies = new LinkedHashMap<Node, Node>();
    private List<Node> joinNodes = new ArrayList<Node>();
    private Node leakNode;

    public void addParentCopy(Node parent, Node copy) {
        parentCopies.put(parent, copy);
    }

    public void addJoinNode(Node node) {
        joinNodes.add(node);
    }

    public void setLeakNode(Node node) {
        leakNode = node;
    }
}
