package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 * Collection of nodes for a Network.
 */
public final class NetworkNodeCollection extends AbstractList<Node> {

    private Network network;
    /**
     * Each node's stored index must equal its position in this list, and nodesByName must hold
     * exactly the listed nodes. indexOf and variable placement both read the stored index.
     */
    private List<Node> nodes;
    // Lookup of nodes by name
    private NamedItemMap<Node> nodesByName = new NamedItemMap<Node>();

    NetworkNodeCollection(Network network) {
        this.network = network;

        nodes = new ArrayList<Node>();

    }

    /**
     * Set a {@link Node} at the specified location in the collection.
     * The {@link Node} must have a name that is unique within this collection.
     * Any links or variables associated with the {@link Node} that it replaces will be removed
     * from this collection, and any links or variables associated with the {@link Node} that
     * is being added will become part of this collection.
     *
     * @param index Zero based.
     * @param value The new {@link Node}
     * @return The previous {@link Node}
     */
    @Override
    public final Node set(final int index, final Node value) {
        // Validation runs before any change, so a rejected node leaves the collection and
        // listeners untouched. The name is checked while the old node is still listed, so the new
        // node's name must also differ from the one it replaces.
        validateNewNode(value);

        Node oldNode = nodes.get(index);

        notifyBeforeChange(index, value, oldNode, CollectionAction.REPLACE);

        // The old node is detached first so that its variables leave the network before the new
        // node's variables are inserted at the same position.
        detachNode(oldNode);

        attachToNetwork(value);

        nodes.set(index, value);
        // The index must be set before addNodeVariables, which throws on -1 and places variables
        // after those of the preceding nodes. No other node moves, so no renumbering is needed.
        value.setIndex(index);

        addNodeVariables(value);

        // Add to collections
        nodesByName.put(value.getName(), value);

        // notify any listeners
        notifyAfterChange(index, value, oldNode, CollectionAction.REPLACE);

        return oldNode;
    }

    /**
     * Returns the {@link Network} that this collection belongs to.
     *
     * @return The {@link Network}.
     */
    public final Network getNetwork() {
        return this.network;
    }

    /**
     * Return the named node.
     *
     * @param name The required node name.
     * @return The node, or null if not found.
     */
    public final Node get(final String name) {
        return this.nodesByName.get(name);
    }

    /**
     * Return the named node.
     *
     * @param name            The required node name.
     * @param throwIfNotFound If true, throws an error if the node is not found.
     * @return The node, or null if not found and throwIfNotFound is false.
     */
    public final Node get(final String name, final boolean throwIfNotFound) {
        Node n = this.nodesByName.get(name);
        if (throwIfNotFound && n == null) {
            throw new IllegalArgumentException(String.format("Node [%s] not found", name));
        }
        return n;
    }

    /**
     * Returns True if the node appears in the collection.
     *
     * @param node The node for which to search.
     * @return True if the specified node appears in the collection.
     */
    public final boolean contains(final Object node) {
        // Membership is decided by the node's network reference, not by scanning the list.
        if (!(node instanceof Node)) {
            return false;
        }
        Node x;
        if ((x = ((Node) node)) == null) {
            return false;
        }
        if (x.getNetwork() == this.getNetwork()) {
            return true;
        }
        return false;
    }

    /**
     * Removes all nodes from the collection.
     */
    public final void clear() {
        int nodeCount = this.nodes.size();
        if (nodeCount == 0) {
            // nothing to do
            return;
        }

        // notify listeners before the change
        notifyBeforeChange(-1, null, null, CollectionAction.CLEAR);

        // Each node is detached while the list is still intact. This also empties the name lookup
        // and removes the node's links and network variables.
        for (int i = 0; i < nodeCount; i++) {
            Node node = this.nodes.get(i);
            detachNode(node);
            node.setIndex(-1);
        }

        this.nodes.clear();

        // notify any listeners what we did
        notifyAfterChange(-1, null, null, CollectionAction.CLEAR);

    }

    private void notifyBeforeChange(int index, Node newNode, Node oldNode, CollectionAction action) {
        this.network.notifyCollectionChanged(index, newNode, oldNode, action, false);
    }

    private void notifyAfterChange(int index, Node newNode, Node oldNode, CollectionAction action) {
        this.network.notifyCollectionChanged(index, newNode, oldNode, action, true);
    }

    final void checkNameAvailable(final String newName) { this.nodesByName.checkAvailable(newName); }

    final void renameNode(final Node node, final String newName, final String oldName) { this.nodesByName.rename(node, newName, oldName); }

    /**
     * Adds the specified {@link Node} to the collection at a specified position.
     * The {@link Node} must have a name that is unique within this collection.
     * Any links or variables associated with the {@link Node} being added will become part of this collection.
     *
     * @param index The location to insert the {@link Node}.
     * @param node  The {@link Node} to insert.
     */
    @Override
    public final void add(final int index, final Node node) {
        validateNewNode(node);

        // The variable limit is checked before any change. For example, 98 existing variables plus
        // a node with 3 gives 101 to check.
        int currentVariableCount = this.network.getVariables().size();
        int newVariableCount = currentVariableCount + node.getVariables().size();
        NetworkSerializer.checkExpressLimit(newVariableCount, this.network.getIsInternal());

        // notify listeners before the change
        notifyBeforeChange(index, node, null, CollectionAction.INSERT);

        // Add to networks node list.
        nodes.add(index, node);
        // Every position from index onward has shifted by one. Inserting at 2 into 5 nodes
        // renumbers positions 2 to 5.
        attachToNetwork(node);

        // Fix up index on all nodes
        int nodeCount = nodes.size();
        for (int i = index; i < nodeCount; i++) {
            nodes.get(i).setIndex(i);
        }

        // insert node variables into network
        addNodeVariables(node);

        // Add to collections
        nodesByName.put(node.getName(), node);

        // notify any listeners what we did
        notifyAfterChange(index, node, null, CollectionAction.INSERT);

    }

    private void attachToNetwork(Node node) {
        node.setNetwork(this.network);
    }

    private void addNodeVariables(Node node) {
        this.network.getVariables().insertNodeVariables(node);
    }

    private void validateNewNode(Node node) {
        if (node == null) {
            throw new NullPointerException();
        }

        // This is checked before the other-network test so that an existing member gets the more
        // specific message.
        if (node.getNetwork() == this.network) {
            throw new IllegalStateException("Item already in the collection");
        }

        if (node.getNetwork() != null) {
            throw new IllegalStateException("Item already a member of another network");
        }

        nodesByName.checkAvailable(node.getName());

        // check variables
        NodeVariableCollection vars = node.getVariables();

        for (Variable v : vars) {
            // Variable names must be unique across the whole network, not just within the node.
            network.getVariables().checkNameAvailable(v.getName());
        }

        // check groups
        for (String g : node.getGroups()) {
            // Every group name the node carries must already exist in this network's node groups.
            NodeGroup group = this.network.getNodeGroups().get(g);
            if (group == null) {
                throw new IllegalStateException(String.format("Node group [%s] does not belong to this network's NodeGroup collection.", g));
            }
        }
    }

    private void detachNode(Node node) {
        // Remove distributions
        if (node.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
            NodeDistributions distributions = node.getDistributions();
            distributions.reset(0);
        } else {
            node.setDistribution(null);
        }

        // Clear probabilities of children
        for (Link link : node.getLinksOut()) {
            Node child = link.getTo();
            if (child.getDistributionOptions().getNoisyType() != NoisyType.NONE) {
                NodeDistributions distributions = child.getDistributions();
                distributions.reset(0);
            } else {
                child.setDistribution(null);
            }
        }

        // remove all our links last
        for (int i = node.getLinks().size() - 1; i >= 0; i--) {
            // The loop walks from the end so that positions not yet visited stay valid if each
            // removal also shrinks node.getLinks().
            Link x = node.getLinks().get(i);
            this.network.getLinks().remove(x);
        }

        // remove node variables from network
        this.network.getVariables().removeNodeVariables(node);

        // An index of -1 and a null network mark the node as outside any collection. contains and
        // indexOf depend on the network reference.
        node.setIndex(-1);
        node.setNetwork(null);

        // Remove from collections
        nodesByName.remove(node.getName());

    }

    /**
     * Returns the index of the specified node if it is in the collection, otherwise -1.
     *
     * @param node The {@link Node} to search for.
     * @return The index if the node was found, otherwise -1.
     */
    @Override
    public final int indexOf(final Object node) {
        if (!(node instanceof Node)) {
            return -1;
        }
        Node x;
        if ((x = ((Node) node)) == null) {
            return -1;
        }

        if (x.getNetwork() == this.network) {
            // This is constant time, and it relies on every insert and remove renumbering the
            // nodes after the changed position.
            return x.getIndex();
        }
        return -1;
    }

    /**
     * Removes the specified {@link Node} from the collection.
     * The {@link Link} and {@link Variable} associated with the {@link Node} will also be removed from
     * the collection.
     *
     * @param node The node to remove.
     * @return True if the node was found and removed.
     */
    public final boolean remove(final Node node) {
        if (node == null) {
            // Null is rejected rather than reported as absent. A node belonging to another network
            // returns false.
            throw new NullPointerException("item");
        }
        if (node.getNetwork() != this.network) {
            return false;
        }

        remove(node.getIndex());

        return true;

    }

    /**
     * Removes the {@link Node} at a specified index from the collection.
     * The {@link Link} and {@link Variable} associated with the {@link Node} will also be removed from
     * the collection.
     *
     * @param index The node index to remove.
     * @return The node being removed.
     */
    @Override
    public final Node remove(final int index) {
        Node node = nodes.get(index);

        // notify listeners before the change
        notifyBeforeChange(index, null, node, CollectionAction.REMOVE);

        detachNode(node);

        // Finally remove from node list
        nodes.remove(index);

        // Fix up index
        int nodeCount = nodes.size();
        // Removing index 1 of 4 nodes shifts the former 2 and 3 down to 1 and 2.
        for (int i = index; i < nodeCount; i++) {
            nodes.get(i).setIndex(i);
        }

        // notify any listeners what we did
        notifyAfterChange(index, null, node, CollectionAction.REMOVE);

        return node;

    }

    /**
     * Returns the number of nodes in the collection.
     *
     * @return The count.
     */
    @Override
    public final int size() {
        return nodes.size();
    }

    /**
     * Returns the {@link Node} at a specified zero based index.
     *
     * @param index The zero based node index.
     * @return The node at the specified index.
     */
    @Override
    public final Node get(final int index) {
        return nodes.get(index);
    }

}
