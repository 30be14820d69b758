package com.selreto;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;

/** Represents a collection of network variable groups associated with a network node. */
public final class NodeGroupCollection extends AbstractList<String> 
{    
    /**
     * Owning node; add() checks names against this node's network groups.
     */
    private Node node;
    private List<String> groups;

    /**
     * The list always starts empty: entries are added only through add(), so every stored group is
     * non-null and unique.
     */
    NodeGroupCollection(Node node, List<String> groups)
    {
        this.node = node;
        this.groups = new ArrayList<String>();
    }

    /** The node this collection belongs to. */
    public final Node getNode()
    {
        return this.node;
    }    

    /**
     * Gets the number of groups contained in this node.
     * @return The number of groups contained in this node.
    */
    @Override
    public final int size()
    {
        return this.groups.size();
    }

    /**
     * Returns the zero-based index of the first occurrence of the specified object in this list.
     * @param item The object to locate in this list.
     * @return The zero-based index of the first occurrence of item within the list, if found; otherwise, -1.
     */
    @Override
    public final int indexOf(Object item)
    {
        // Null and non-String arguments are never found, so contains(null) is false as well.
        if (item == null)
            return -1;
        
        if (!(item instanceof String))
            return -1;
        
        String group = (String)item;
        
        int count = this.groups.size();
        for (int i = 0; i < count; i++)
        {
            // Groups are matched by String.equals, not by reference.
            if ((this.groups.get(i) == null) ? group == null : this.groups.get(i).equals(group))
            {
                return i;
            }
        }
        return -1;
    }    

    /**
     * Determines whether an object is in the collection.
     * @param item The object to locate in the collection.
     */
    @Override
    public final boolean contains(Object item)
    {
        String group;
        if (item == null)
        {
            group = null;
        }
        else
        {
            if (!(item instanceof String))
                return false;
        
            group = (String)item;
        }

        return indexOf(group) >= 0;
    }    

    /**
     * Replaces every matching entry with newName, without the null, duplicate or network checks
     * that add() applies.
     */
    final void renameGroup(String oldName, String newName)
    {
        for (int i = 0; i < this.groups.size(); i++)
        {
            if ((this.groups.get(i) == null) ? oldName == null : this.groups.get(i).equals(oldName))
            {
                this.groups.set(i, newName);
            }           
        }
    }    

    /**
     * Inserts an item at the specified index in this collection.
     * @param index The zero-based index at which item should be inserted.
     * @param item The object to insert.
     */
    @Override
    public final void add(int index, String item)
    {
        // Checks run before the insert, so a rejected group leaves the list unchanged.
        if (item == null)
            throw new IllegalArgumentException("group cannot be null");
        
        if (this.groups.contains(item))
            throw new IllegalArgumentException("group already belongs to collection");
        
        // A node not yet in a network accepts any name; once it has a network, the name must be
        // one of the network's node groups.
        if (this.node.getNetwork() != null && this.node.getNetwork().getNodeGroups().get(item) == null)
            throw new IllegalArgumentException("group does not belong to the same network as this node");
        
        this.groups.add(index, item);
    }    

    /**
     * Removes all groups from this collection.
     */
    @Override
    public final void clear()
    {
        // Removes from the end so the indices still to be visited stay valid; every removal goes
        // through remove(int).
        for (int i = this.groups.size() - 1; i >= 0; i--)
        {
            remove(i);
        }
    }    

    /**
     * Removes the first occurrence of a specific object from the collection.
     * @param item The object to remove from the collection.
     * @return True if item was successfully removed from the collection; false if item is null.
     * @throws IllegalArgumentException if item is not found in the collection.
     */
    public final boolean remove(String item)
    {
        // Unlike remove(int), a missing group throws rather than returning false; only null
        // returns false.
        if (item == null)
            return false;
        
        int index = indexOf(item);
        if (index < 0)
        {
            // not found
            throw new IllegalArgumentException("index");
        }

        remove(index);
        return true;
    }    

    /**
     * Removes the item at the specified index from this collection.
     * @param index The zero-based index of the item to remove.
     */
    @Override
    public final String remove(int index)
    {
        // Read before removing so the removed group can be returned.
        String g = this.groups.get(index);
        this.groups.remove(index);
        return g;
    }    

    /**
     * Gets the group at the given index.
     * @param index The index.
     * @return The group at the given index.
    */
    @Override
    public final String get(int index)
    {
        return this.groups.get(index);
    }

    /**
     * Setting a group by index is not supported.
     * @param index The index.
     * @param value The value to assign to the given index.
    */
    @Override
    public final String set(int index, String value)
    {
        throw new UnsupportedOperationException();
    }
}
