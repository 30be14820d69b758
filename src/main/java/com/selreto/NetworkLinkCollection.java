package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * The links of a network. Adding a link wires it into the link collections of its two nodes and
 * clears the child's distributions that the new parent changes; removing it undoes both.
 * Listeners are notified before and after a change.
 */
public final class NetworkLinkCollection extends AbstractList<Link> {

    private final Network network;
    /** Each link's stored index equals its position. */
    private final List<Link> links = new ArrayList<Link>();

    NetworkLinkCollection(Network network) {
        this.network = network;
    }

    /** The network that this collection belongs to. */
    public Network getNetwork() {
        return network;
    }

    @Override
    public Link get(int index) {
        return links.get(index);
    }

    @Override
    public int size() {
        return links.size();
    }

    /** The link from one node to another with the given temporal order, or null. */
    public Link find(Node from, Node to, int temporalOrder) {
        for (Link link : from.getLinksOut()) {
            if (link.getTo() == to && link.getTemporalOrder() == temporalOrder) {
                return link;
            }
        }
        return null;
    }

    @Override
    public void add(int index, Link link) {
        validateNewLink(link);
        network.notifyCollectionChanged(index, link, null, CollectionAction.INSERT, false);
        links.add(index, link);
        renumber(index);
        link.setNetwork(network);
        Node from = link.getFrom();
        Node to = link.getTo();
        from.getLinks().addLink(link);
        if (from != to) {
            to.getLinks().addLink(link);
        }
        from.getLinksOut().addLink(link);
        to.getLinksIn().addLink(link);
        resetChild(link);
        network.notifyCollectionChanged(index, link, null, CollectionAction.INSERT, true);
    }

    private void validateNewLink(Link link) {
        if (link == null) {
            throw new NullPointerException("link");
        }
        if (link.getNetwork() != null) {
            throw new IllegalStateException("Item already a member of a network");
        }
        if (link.getFrom().getNetwork() != network || link.getTo().getNetwork() != network) {
            throw new IllegalArgumentException("Both nodes of a link must belong to the network.");
        }
        if (find(link.getFrom(), link.getTo(), link.getTemporalOrder()) != null) {
            throw new IllegalArgumentException("A link between these nodes with this temporal order already exists.");
        }
        boolean continuousParent = false;
        for (Variable v : link.getFrom().getVariables()) {
            continuousParent |= v.getValueType() == VariableValueType.CONTINUOUS;
        }
        if (!continuousParent) {
            return;
        }
        for (Variable v : link.getTo().getVariables()) {
            if (v.getValueType() == VariableValueType.DISCRETE) {
                throw new IllegalArgumentException("Nodes containing any continuous variables cannot have "
                        + "child nodes containing any discrete variables.  "
                        + "Instead, the link can be reversed (if appropriate), or a latent discrete parent "
                        + "added and linked to instead, or the continuous variable can be discretized.");
            }
            if (v.getKind() == VariableKind.UTILITY) {
                throw new IllegalArgumentException("Utility variables cannot have continuous parents.");
            }
        }
    }

    @Override
    public Link remove(int index) {
        Link link = links.get(index);
        network.notifyCollectionChanged(index, null, link, CollectionAction.REMOVE, false);
        links.remove(index);
        renumber(index);
        Node from = link.getFrom();
        Node to = link.getTo();
        from.getLinks().removeLink(link);
        if (from != to) {
            to.getLinks().removeLink(link);
        }
        from.getLinksOut().removeLink(link);
        to.getLinksIn().removeLink(link);
        link.setNetwork(null);
        link.setIndex(-1);
        resetChild(link);
        network.notifyCollectionChanged(index, null, link, CollectionAction.REMOVE, true);
        return link;
    }

    /** Removes the link; false when it is not in this collection. */
    public boolean remove(Link link) {
        if (link == null || link.getNetwork() != network) {
            return false;
        }
        remove(link.getIndex());
        return true;
    }

    private void renumber(int from) {
        for (int i = from; i < links.size(); i++) {
            links.get(i).setIndex(i);
        }
    }

    /**
     * A noisy child loses all its distributions; any other child loses those of the link's order
     * and above, which the link's parent takes part in.
     */
    private static void resetChild(Link link) {
        Node to = link.getTo();
        if (to.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            to.getDistributions().reset(0);
        } else {
            to.getDistributions().resetFrom(link.getTemporalOrder());
        }
    }
}
