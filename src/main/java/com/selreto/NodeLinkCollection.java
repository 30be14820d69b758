package com.selreto;

import java.util.AbstractList;
import java.util.List;

/**
 * Represents a collection of links associated with a network node.  A node can have multiple parent and child nodes.
 */
public final class NodeLinkCollection extends AbstractList<Link> 
{
    private List<Link> links;
    private Node node;
    
    /**
     * Keeps the given list itself rather than a copy, so addLink and removeLink change the
     * caller's list too.
     */
    NodeLinkCollection(Node node, List<Link> items)
    {        
        this.links = items;
        this.node = node;
    }

    /** The node this collection belongs to. */
    public final Node getNode()
    {
        return this.node;
    }

    /**
     * Package-private; the public list view has no add or set, so callers outside the package
     * cannot change it.
     */
    final void addLink(Link link)
    {
        this.links.add(link);
    }

    final void removeLink(Link link)
    {
        // The link must be present: indexOf gives -1 otherwise and remove(-1) throws
        // IndexOutOfBoundsException.
        int i = this.links.indexOf(link);

        this.links.remove(i);
    }

    /**
     * Gets the link at the given index.
     * @param index The index.
     * @return The link at the given index.
    */
    @Override
    public final Link get(int index)
    {
        return this.links.get(index);
    }

    /**
     * Gets the number of links contained in this node.
     * @return The number of links contained in this node.
    */
    @Override
    public final int size()
    {
        return this.links.size();
    }

}
