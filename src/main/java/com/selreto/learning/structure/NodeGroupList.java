/*
 * Keeps node groups in insertion order, with a node-to-group map for lookup by node. Only adding
 * and inserting are supported: clear, remove and set throw UnsupportedOperationException, so the
 * list and the map never have to be reconciled after a removal.
 */
package com.selreto.learning.structure;

import com.selreto.Node;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class NodeGroupList extends AbstractList<NodeGroup2> {

    private List<NodeGroup2> items = new ArrayList<NodeGroup2>();
    private Map<Node, NodeGroup2> index = new HashMap<Node, NodeGroup2>();

    // wrap AbstractList
    @Override
    public final NodeGroup2 get(int index)
    {
        // get and getItem are the same positional lookup; AbstractList's iterator and equality
        // both go through get.
        return getItem(index);
    }

    public final NodeGroup2 getItem(int index)
    {
        return this.items.get(index);
    }

    @Override
    public final int size()
    {
        return this.items.size();
    }

    public final NodeGroup2 findByNode(Node node)
    {
        // Null when no group for this node was ever added.
        NodeGroup2 result = this.index.get(node);
        if (result != null)
        {
            return result;
        }
        else
        {
            return null;
        }
    }

    @Override
    public final void clear()
    {
        throw new UnsupportedOperationException();
    }
            
    @Override
    public final NodeGroup2 remove(int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(int index, NodeGroup2 element)
    {
        // AbstractList's add also ends here, and a later group for the same node replaces the map
        // entry.
        this.items.add(index, element);
        this.index.put(element.getNode(), element);
    }

    @Override
    public final NodeGroup2 set(int index, NodeGroup2 ng)
    {

        throw new UnsupportedOperationException();
    }
}
