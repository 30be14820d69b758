/*
 * Links two NodeGroup2 ends, x and y, with a direction given by EdgeType and an optional order.
 * getOther finds the opposite end by reference, and toString prints the edge using each end's node
 * name.
 */
package com.selreto.learning.structure;

final class Edge
{
    public NodeGroup2 x = null;
    public NodeGroup2 y = null;
    public EdgeType type = EdgeType.UNDIRECTED;
    public Integer order = null;
    
    public Edge(NodeGroup2 x,NodeGroup2 y,Integer order)
    {
        this.x = x;
        this.y = y;
        this.order = order;
    }    
    
    /**
     * Compares ends by reference, not equals, and throws IllegalStateException when self is
     * neither end. If x and y are the same object, the x match returns y.
     */
    public final NodeGroup2 getOther(NodeGroup2 self)
    {
        if (this.x == self)
        {
            return this.y;
        }
        else if (this.y == self)
        {
            return this.x;
        }
        else
        {
            throw new IllegalStateException();
        }
    }
    
    @Override
    public final String toString()
    {        
        String symbol = symbolOf(this.type);
        // A non-null order is appended to the text. For example, an undirected edge from A to B
        // with order 1 prints as "A - B Order 1".
        if (this.order!=null)
        {
            return String.format("%s %s %s Order %d",this.x.getNode().getName(),symbol,this.y.getNode().getName(),this.order);
        }
        else
        {
            return String.format("%s %s %s", this.x.getNode().getName(),symbol,this.y.getNode().getName());
        }
    }
    
    private static String symbolOf(EdgeType type)
    {
        switch (type)
        {
            case UNDIRECTED:
                return "-";
            case X_TO_Y:
                return "->";
            case Y_TO_X:
                return "<-";
            default:
                throw new UnsupportedOperationException();        
        }
    }    
}
