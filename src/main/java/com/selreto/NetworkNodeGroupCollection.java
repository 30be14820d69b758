package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/**
 *
 * Collection of node groups for a Network.
 *
 */
public final class NetworkNodeGroupCollection extends AbstractList<NodeGroup> {

    /**
     * The name map and the list hold the same groups. A group's parent is non-null exactly while
     * it is a member.
     */
    private NamedItemMap<NodeGroup> nodeGroupsByName = new NamedItemMap<NodeGroup>();
    private List<NodeGroup> nodeGroups;
    private Network network;

    NetworkNodeGroupCollection(final Network network) {
        if (network == null) {
            throw new NullPointerException();
        }

        this.network = network;
        this.nodeGroups = new ArrayList<NodeGroup>();

    }

    /**
     * Returns the {@link Network} that this collection belongs to.
     *
     * @return The {@link Network} .
     */
    public final Network getNetwork() {
        return this.network;
    }

    /**
     * Returns the named node group.
     *
     * @param name The required node group name.
     * @return The NodeGroup or null if not found.
     */
    public final NodeGroup get(final String name) {
        return this.nodeGroupsByName.get(name);
    }

    /**
     * Removes all NodeGroups from the collection.
     */
    public final void clear() {
        // The loop leaves both containers untouched; they are emptied only after every group has
        // been unlinked.
        for (NodeGroup r : this) {
            r.setParent(null);
            removeGroupFromNodes(r);
        }

        this.nodeGroupsByName.clear();
        this.nodeGroups.clear();
    }

    /**
     * Removes the NodeGroup at a specified position from the collection.
     *
     * @param index The index of the group.
     * @return The {@link NodeGroup} removed.
     */
    public final NodeGroup remove(final int index) {
        NodeGroup nodeGroup = nodeGroups.get(index);
        nodeGroupsByName.remove(nodeGroup.getName());
        nodeGroup.setParent(null);
        nodeGroups.remove(index);

        removeGroupFromNodes(nodeGroup);

        return nodeGroup;
    }

    /**
     * Nodes hold group names rather than group objects, so a removed group is stripped by name
     * from every node in the network.
     */
    private void removeGroupFromNodes(NodeGroup nodeGroup) {
        // We need to remove this group from any nodes
        for (Node node : this.network.getNodes()) {
            if (node.getGroups().contains(nodeGroup.getName())) {
                node.getGroups().remove(nodeGroup.getName());
            }
        }

    }

    /**
     * Inserts an {@link NodeGroup} to the collection at a specified position.
     *
     * @param index         The index.
     * @param nodeGroup     The NodeGroup to insert.
     */
    public final void add(final int index, final NodeGroup nodeGroup) {
        // Both checks come before any change, so a rejected group is never partly added.
        if (nodeGroup.getParent() != null) {
            throw new IllegalStateException("Item already a member of another collection");
        }
        checkNameAvailable(nodeGroup.getName());

        this.nodeGroupsByName.put(nodeGroup.getName(), nodeGroup);
        nodeGroup.setParent(NetworkNodeGroupCollection.this);
        nodeGroups.add(index, nodeGroup);
    }

    final void checkNameAvailable(String name) { this.nodeGroupsByName.checkAvailable(name); }

    final void renameGroup(final NodeGroup nodeGroup, final String newName, final String oldName) { this.nodeGroupsByName.rename(nodeGroup, newName, oldName); }

    /**
     * Sets the {@link NodeGroup} at a specified position in the collection.
     * The new {@link NodeGroup} must have a name that is unique within this collection.
     *
     * @param index     The index to set
     * @param nodeGroup The group to set.
     * @return The previous {@link NodeGroup}
     */
    public final NodeGroup set(final int index, final NodeGroup nodeGroup) {
        if (nodeGroup.getParent() != null) {
            throw new IllegalStateException("Item already a member of another collection");
        }

        NodeGroup item = nodeGroups.get(index);

        // Null names compare equal. When the new group keeps the replaced group's name, the
        // availability check is skipped because that entry is removed just below.
        boolean sameName = (item.getName() == null ? nodeGroup.getName() == null : item.getName().equals(nodeGroup.getName()));

        if (!sameName) {
            checkNameAvailable(nodeGroup.getName());
        }

        item.setParent(null);
        this.nodeGroupsByName.remove(item.getName());
        if (!sameName) {
            removeGroupFromNodes(item);
        }

        nodeGroup.setParent(this);
        this.nodeGroupsByName.put(nodeGroup.getName(), nodeGroup);
        nodeGroups.set(index, nodeGroup);
        return item;
    }

    /**
     * Returns the {@link NodeGroup} at a specified zero based index.
     *
     * @param index The zero based group index.
     * @return The NodeGroup at the specified index.
     */
    public final NodeGroup get(final int index) {
        return nodeGroups.get(index);
    }

    /**
     * Returns the number of NodeGroups in the collection.
     *
     * @return The count.
     */
    @Override
    public final int size() {
        return this.nodeGroups.size();
    }

}
