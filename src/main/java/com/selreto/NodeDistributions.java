package com.selreto;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The distributions of a node, by key and kind. A node holds one probability distribution for
 * each temporal order from 0 to the highest order of its incoming links (order t applies from
 * slice t on), or, when it is noisy, one for each parent and one for the leak, keyed by the
 * related node. Every key is listed, also while its distribution is still null.
 */
public final class NodeDistributions {

    /** A distribution together with the temporal order it was set for. */
    public static final class DistributionOrder {

        private final Distribution distribution;
        private final int temporalOrder;

        DistributionOrder(Distribution distribution, int temporalOrder) {
            this.distribution = distribution;
            this.temporalOrder = temporalOrder;
        }

        public Distribution getDistribution() {
            return distribution;
        }

        public int getTemporalOrder() {
            return temporalOrder;
        }
    }

    private static final NodeDistributionKind[] KINDS = {NodeDistributionKind.PROBABILITY, NodeDistributionKind.EXPERIENCE, NodeDistributionKind.FADING};

    private final Node node;
    /** By temporal order, one slot per kind; used when the node is not noisy. */
    private final List<Distribution[]> orders = new ArrayList<Distribution[]>();
    /** By related node, one slot per kind; used when the node is noisy. */
    private final Map<Node, Distribution[]> noisy = new HashMap<Node, Distribution[]>();

    NodeDistributions(Node node) {
        this.node = node;
    }

    private boolean isNoisy() {
        return node.getDistributionOptions() != null && node.getDistributionOptions().getNoisyType() != NoisyType.NONE;
    }

    /** The highest temporal order of the node's incoming links that apply to it. */
    private int linkOrder() {
        int max = 0;
        for (Link link : node.getLinksIn()) {
            max = Math.max(max, link.getTemporalOrder());
        }
        return max;
    }

    /** The keys of the node, in order. */
    public Collection<NodeDistributionKey> getKeys() {
        List<NodeDistributionKey> keys = new ArrayList<NodeDistributionKey>();
        if (isNoisy()) {
            for (Link link : node.getLinksIn()) {
                keys.add(new NodeDistributionKey(0, link.getFrom()));
            }
            keys.add(new NodeDistributionKey(0, node));
        } else {
            int count = Math.max(orders.size(), linkOrder() + 1);
            for (int order = 0; order < count; order++) {
                keys.add(new NodeDistributionKey(order, null));
            }
        }
        return keys;
    }

    /** The probability distribution of each key, null where none is set. */
    public Set<Map.Entry<NodeDistributionKey, Distribution>> entrySet() {
        Map<NodeDistributionKey, Distribution> map = new LinkedHashMap<NodeDistributionKey, Distribution>();
        for (NodeDistributionKey key : getKeys()) {
            map.put(key, get(key));
        }
        return map.entrySet();
    }

    /** The number of keys. */
    public int size() {
        return getKeys().size();
    }

    /** Whether a distribution can be set for the key. */
    public boolean canUpdate(NodeDistributionKey key) {
        if (isNoisy()) {
            if (key.getOrder() != 0 || key.getRelatedNode() == null) {
                return false;
            }
            if (key.getRelatedNode() == node) {
                return true;
            }
            for (Link link : node.getLinksIn()) {
                if (link.getFrom() == key.getRelatedNode()) {
                    return true;
                }
            }
            return false;
        }
        return key.getRelatedNode() == null && key.getOrder() >= 0
                && (key.getOrder() == 0 || node.getTemporalType() == TemporalType.TEMPORAL);
    }

    /** Makes sure there is a slot for each order up to order. */
    public void ensureOrder(int order) {
        while (orders.size() <= order) {
            orders.add(new Distribution[KINDS.length]);
        }
    }

    private Distribution[] slots(NodeDistributionKey key, boolean create) {
        if (isNoisy()) {
            Distribution[] slots = noisy.get(key.getRelatedNode());
            if (slots == null && create) {
                slots = new Distribution[KINDS.length];
                noisy.put(key.getRelatedNode(), slots);
            }
            return slots;
        }
        if (create) {
            ensureOrder(key.getOrder());
        }
        return key.getOrder() < orders.size() ? orders.get(key.getOrder()) : null;
    }

    public Distribution get(int order) {
        return get(new NodeDistributionKey(order, null));
    }

    public Distribution get(NodeDistributionKey key) {
        return get(key, NodeDistributionKind.PROBABILITY);
    }

    public Distribution get(NodeDistributionKey key, NodeDistributionKind kind) {
        Distribution[] slots = slots(key, false);
        return slots == null ? null : slots[kind.ordinal()];
    }

    public void set(NodeDistributionKey key, Distribution distribution) {
        set(key, NodeDistributionKind.PROBABILITY, distribution);
    }

    /** Sets the distribution of a key and kind, null to clear it, and tells the network. */
    public void set(NodeDistributionKey key, NodeDistributionKind kind, Distribution distribution) {
        if (!canUpdate(key)) {
            throw new IllegalArgumentException("The key is not valid for this node.");
        }
        replace(slots(key, true), key, kind, distribution);
    }

    private void replace(Distribution[] slots, NodeDistributionKey key, NodeDistributionKind kind, Distribution distribution) {
        Distribution old = slots[kind.ordinal()];
        if (old == distribution) {
            return;
        }
        slots[kind.ordinal()] = distribution;
        if (old != null && old.getOwner() == node) {
            old.setOwner(null);
        }
        if (distribution != null) {
            distribution.setOwner(node);
        }
        Network network = node.getNetwork();
        if (network != null) {
            network.notifyDistributionChanged(node, key, kind, distribution, old);
        }
    }

    /** The probability distribution that applies at slice time: that of the highest order up to time. */
    public Distribution findForTime(Integer time) {
        return findForTimeWithOrder(time).getDistribution();
    }

    public Distribution findForTime(int time) {
        return findForTime(Integer.valueOf(time));
    }

    public DistributionOrder findForTimeWithOrder(Integer time) {
        int last = Math.max(orders.size(), linkOrder() + 1) - 1;
        int order = time == null ? 0 : Math.min(time, last);
        return new DistributionOrder(get(order), order);
    }

    /** Clears every distribution. */
    public void reset() {
        resetFrom(0);
        for (Map.Entry<Node, Distribution[]> entry : new ArrayList<Map.Entry<Node, Distribution[]>>(noisy.entrySet())) {
            clear(entry.getValue(), new NodeDistributionKey(0, entry.getKey()));
        }
        noisy.clear();
    }

    /** Clears the distributions of one order, including those of a noisy node at that order. */
    public void reset(int order) {
        if (order < orders.size()) {
            clear(orders.get(order), new NodeDistributionKey(order, null));
        }
        if (order == 0) {
            for (Map.Entry<Node, Distribution[]> entry : noisy.entrySet()) {
                clear(entry.getValue(), new NodeDistributionKey(0, entry.getKey()));
            }
        }
    }

    /** Clears the distributions of this order and those above. */
    public void resetFrom(int order) {
        for (int i = orders.size() - 1; i >= order; i--) {
            clear(orders.get(i), new NodeDistributionKey(i, null));
        }
        while (orders.size() > Math.max(order, 1)) {
            orders.remove(orders.size() - 1);
        }
        if (order == 0) {
            reset(0);
        }
    }

    /** Clears the distributions of an order whose meaning changed, such as after a noisy order change. */
    public void invalidate(int order) {
        reset(order);
    }

    private void clear(Distribution[] slots, NodeDistributionKey key) {
        for (NodeDistributionKind kind : KINDS) {
            replace(slots, key, kind, null);
        }
    }
}
