/*
 * Growable array of nodes exposed through nodes and count; add doubles a full array, or allocates
 * four slots from zero capacity, and clear empties it for reuse.
 */
package com.selreto.inference;

import com.selreto.Node;

final class NodeList
{
    public Node[] nodes;
    public int count;

    public NodeList(int capacity)
    {
        nodes = new Node[capacity];
    }

    public final void add(Node node)
    {
        if(count == nodes.length)
        {
            final Node[] tmp = new Node[count == 0 ? 4 : count << 1];
            for(int i = 0; i < count; i++)
            {
                tmp[i] = nodes[i];
            }
            nodes = tmp;
        }

        nodes[count] = node;
        count++;
    }

    public final void clear()
    {
        // Nulling the used slots releases the node references while the array keeps its grown
        // capacity.
        for(int i = 0; i < count; i++)
        {
            nodes[i] = null;
        }
        count = 0;

    }
}
