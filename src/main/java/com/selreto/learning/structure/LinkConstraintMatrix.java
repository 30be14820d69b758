/*
 * Stores link constraints in a PairMap sized by the network's node count and keyed by both nodes'
 * indexes and times; add always stores with null times, while find looks up with the times the
 * caller gives.
 */
package com.selreto.learning.structure;

import com.selreto.Node;
import com.selreto.TemporalType;

final class LinkConstraintMatrix
{
    private final PairMap<LinkConstraint> matrix;

    public LinkConstraintMatrix(int size)
    {
        this.matrix = new PairMap<>(size);
    }

    public final void add(LinkConstraint c)
    {
        // Only contemporal nodes are accepted; a temporal end throws before anything is stored.
        if(c.getA().getTemporalType() != TemporalType.CONTEMPORAL ||
            c.getB().getTemporalType() != TemporalType.CONTEMPORAL)
            throw new UnsupportedOperationException("Temporal link constraints not yet supported.");

        matrix.put(c.getA().getIndex(), null, c.getB().getIndex(), null, c);
    }

    public final LinkConstraint find(Node x, Integer xTime, Node y, Integer yTime)
    {
        return matrix.get(x.getIndex(), xTime, y.getIndex(), yTime);
    }
}
