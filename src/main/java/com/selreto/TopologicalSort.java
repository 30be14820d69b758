package com.selreto;

import java.util.ArrayDeque;
import java.util.Deque;

/** Orders the nodes of a network so that each comes after its parents. */
public final class TopologicalSort {

    private TopologicalSort() {
    }

    /**
     * The nodes, parents first, following the links of temporal order 0; ties keep node order.
     * Throws when those links form a cycle.
     */
    public static Node[] sort(Network network) {
        NetworkNodeCollection nodes = network.getNodes();
        int[] parents = new int[nodes.size()];
        for (Link link : network.getLinks()) {
            if (link.getTemporalOrder() == 0) {
                parents[link.getTo().getIndex()]++;
            }
        }
        Deque<Node> ready = new ArrayDeque<Node>();
        for (Node node : nodes) {
            if (parents[node.getIndex()] == 0) {
                ready.add(node);
            }
        }
        Node[] result = new Node[nodes.size()];
        int count = 0;
        while (!ready.isEmpty()) {
            Node node = ready.poll();
            result[count++] = node;
            for (Link link : node.getLinksOut()) {
                if (link.getTemporalOrder() == 0 && --parents[link.getTo().getIndex()] == 0) {
                    ready.add(link.getTo());
                }
            }
        }
        if (count != result.length) {
            throw new InvalidNetworkException("The network contains a cycle.");
        }
        return result;
    }
}
