/*
 * Bounded edge candidate built from a family plus its lower and upper bounds.
 */
package com.selreto.learning.structure;

final class PcResult extends BoundedEdgeCandidate
{
    public PcResult(Family edge, double p, double lowerBound, Double upperBound)
    {
        super(edge,lowerBound,upperBound);
    }
}
