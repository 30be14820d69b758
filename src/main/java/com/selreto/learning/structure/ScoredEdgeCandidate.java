/*
 * Passes possibleBitGain on as the lower bound and nodeBound as the upper bound.
 */
package com.selreto.learning.structure;

final class ScoredEdgeCandidate extends EdgeCandidate {
    public ScoredEdgeCandidate(Family edge, double worthiness, double pValue, double possibleBitGain, double likelyBitGain, Double nodeBound) {
        super(edge, worthiness, pValue, possibleBitGain, nodeBound);
    }
}
