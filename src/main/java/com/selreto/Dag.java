/*
 * Tests for cycles with Kahn's topological sort, using node indices as array positions, so each
 * node index must lie below the node count. It counts each node's parents and repeatedly takes out
 * a node with none left.
 */
package com.selreto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/** Tests changed link sets for cycles. */
public final class Dag {

    private Dag() {
    }

    /**
     * Whether the network's links of temporal order 0, without those removed and with those
     * added, are free of cycles.
     */
    public static boolean isDag(Network network, Collection<Link> removed, Collection<Link> added) {
        int n = network.getNodes().size();
        List<List<Integer>> children = new ArrayList<List<Integer>>();
        for (int i = 0; i < n; i++) {
            children.add(new ArrayList<Integer>());
        }
        int[] parents = new int[n];
        // Works on a copy, so the network's own link list is not changed.
        List<Link> links = new ArrayList<Link>(network.getLinks());
        if (removed != null) {
            links.removeAll(removed);
        }
        if (added != null) {
            links.addAll(added);
        }
        for (Link link : links) {
            // Links of any other temporal order are ignored. A self link of order 0 gives its node
            // a parent it can never lose, so the result is false.
            if (link.getTemporalOrder() == 0) {
                children.get(link.getFrom().getIndex()).add(link.getTo().getIndex());
                parents[link.getTo().getIndex()]++;
            }
        }
        List<Integer> ready = new ArrayList<Integer>();
        for (int i = 0; i < n; i++) {
            if (parents[i] == 0) {
                ready.add(i);
            }
        }
        int visited = 0;
        while (!ready.isEmpty()) {
            // The order nodes are taken out in does not matter; only the count is used.
            int node = ready.remove(ready.size() - 1);
            visited++;
            for (int child : children.get(node)) {
                if (--parents[child] == 0) {
                    ready.add(child);
                }
            }
        }
        // Nodes on a cycle never reach zero parents. For example, with links A to B and B to A, no
        // node starts ready, visited stays 0, and the result is false.
        return visited == n;
    }
}
