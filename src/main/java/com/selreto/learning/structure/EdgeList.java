/*
 * Holds the edges that touch one parent NodeGroup2, as a list that only grows, since clear, remove
 * and set throw UnsupportedOperationException. Every insertion goes through add(int, Edge), which
 * AbstractList's add(E) also uses. It checks that the edge touches the parent and meets the
 * temporal rule, then records the far end in nodeMap, so getEdgeTo and hasEdgeTo answer with a map
 * lookup.
 */
package com.selreto.learning.structure;

import com.selreto.TemporalType;

import java.util.AbstractList;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class EdgeList extends AbstractList<Edge>
{
    private List<Edge> list = new ArrayList<Edge>();
    private final NodeGroup2 parent;
    /**
     * Maps the far end of an edge to that edge. Only edges whose order is null or zero are
     * entered, and a later such edge to the same node replaces the earlier one.
     */
    private Map<NodeGroup2,Edge> nodeMap = new HashMap<NodeGroup2,Edge>();
    
    public EdgeList(NodeGroup2 nodeDef)
    {
        if (nodeDef==null)
        {
            throw new NullPointerException("nodeDef");
        }
        this.parent = nodeDef;
    }

    /**
     * Returns null when no null-order or zero-order edge to node was added, even if the list holds
     * an edge to it with another order.
     */
    public final Edge getEdgeTo(NodeGroup2 node)
    {
        Edge result = this.nodeMap.get(node);
        return result;
    }
    
    @Override
    public final void clear()
    {
        throw new UnsupportedOperationException();
    }

    
    final boolean hasEdgeTo(NodeGroup2 node)
    {
        Edge edge = getEdgeTo(node);
        if (edge != null) return true;
        else return false;
    }
    
    @Override
    public final int size()
    {
        return list.size();
    }

    @Override
    public final Edge remove(int index)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final void add(int index, Edge element)
    {
        // Every edge must reference this list's parent at one end.
        if (element.x != this.parent && element.y != this.parent)
        {
            throw new IllegalStateException();
        }
        
        // if both temporal NodeDef then undirected must 0 or negative (no edge)
        boolean bothTemporal = element.x.getNode().getTemporalType() == TemporalType.TEMPORAL &&
                               element.y.getNode().getTemporalType() == TemporalType.TEMPORAL;
        
        // An undirected edge between two temporal nodes is rejected only when its order is
        // positive. A null, zero or negative order passes.
        if (bothTemporal 
            && element.type == EdgeType.UNDIRECTED
            && element.order != null
            && element.order > 0 )
        {
            throw new IllegalStateException();
        }

        list.add(index, element);
        
        // update map
        if (element.order==null || element.order==0)
        {
            nodeMap.put((element.x == this.parent) ? element.y : element.x, element);
        }      
    }

    @Override
    public final Edge set(int index, Edge edge)
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public final Edge get(int index)
    {
        return list.get(index);
    }

}
