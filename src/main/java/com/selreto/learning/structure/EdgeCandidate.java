/*
 * Passes nodeScore on as the lower bound and bound as the upper bound.
 */
package com.selreto.learning.structure;

class EdgeCandidate extends BoundedEdgeCandidate {
    public EdgeCandidate(Family edge, double worthiness, double pValue, double nodeScore, Double bound) {
        super(edge, nodeScore, bound);
    }
}
